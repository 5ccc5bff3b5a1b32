/*
 * Builds, once at class load, a table from IceState ordinal to case number: CONNECTED 1, CLOSED 2,
 * DISCONNECTED 3, FAILED 4, and 0 for any other state.
 */
package com.alravo.core.p2p;

import com.cdnbye.libdc.IceState;

// Maps IceState ordinals to switch case indices.
public abstract class IceStateCaseTable {

    public static final int[] BY_ORDINAL;

    static {
        int[] mapping = new int[IceState.values().length];
        // Each entry has its own try, so a constant missing at run time leaves its slot 0 and does
        // not stop the others.
        try {
            mapping[IceState.CONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[IceState.CLOSED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[IceState.DISCONNECTED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[IceState.FAILED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        BY_ORDINAL = mapping;
    }
}
