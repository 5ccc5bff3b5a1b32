/*
 * Builds, once at class load, a table from CachingFallbackDns.DoHFormat ordinal to case number:
 * JSON 1, WIRE 2, and 0 otherwise.
 */
package com.alravo.core.utils;

// Maps CachingFallbackDns.DoHFormat ordinals to switch case indices.
public abstract class DoHFormatCaseTable {

    public static final int[] BY_ORDINAL;

    static {
        int[] mapping = new int[CachingFallbackDns.DoHFormat.values().length];
        // A constant missing at run time throws NoSuchFieldError, which is caught, leaving that
        // slot 0.
        try {
            mapping[CachingFallbackDns.DoHFormat.JSON.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[CachingFallbackDns.DoHFormat.WIRE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        BY_ORDINAL = mapping;
    }
}
