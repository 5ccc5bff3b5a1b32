/*
 * Holds two mutable long byte tallies and a shared lazy holder.
 */
package com.alravo.core.utils;

public final class ByteCounter {
    public static final ByteCounterLazy predictorLazy = new ByteCounterLazy();
    public long pendingBytes;
    public long totalBytes;
}
