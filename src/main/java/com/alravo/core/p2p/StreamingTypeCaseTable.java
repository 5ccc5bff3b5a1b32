/*
 * Builds, once at class load, a table from StreamingType ordinal to case number: HLS 1, DASH 2,
 * and 0 for any other type.
 */
package com.alravo.core.p2p;

import com.alravo.core.tracking.StreamingType;

// Maps StreamingType ordinals to switch case indices.
public abstract class StreamingTypeCaseTable {

    public static final int[] BY_ORDINAL;

    static {
        int[] mapping = new int[StreamingType.values().length];
        // A NoSuchFieldError for a missing constant is caught, leaving that slot 0.
        try {
            mapping[StreamingType.HLS.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[StreamingType.DASH.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        BY_ORDINAL = mapping;
    }
}
