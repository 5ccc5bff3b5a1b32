package com.alravo.core.utils;

public final class ByteCounter {
    /**
     * Shared by all ByteCounter instances; the predictor is created on first getValue().
     */
    public static final BufferedPredictorLazy predictorLazy = new BufferedPredictorLazy();
    public long pendingBytes;
    public long totalBytes;
}
