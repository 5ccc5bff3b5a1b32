/*
 * Builds, once at class load, a table from TrackerZone ordinal to case number for the signaling
 * code: USA 1, Europe 2, HongKong 3, China 4, and 0 for any other zone.
 */
package com.alravo.core.signaling;

import com.alravo.core.tracking.TrackerZone;

// Maps TrackerZone ordinals to switch case indices.
public abstract class SignalingTrackerZoneCaseTable {

    public static final int[] BY_ORDINAL;

    static {
        int[] mapping = new int[TrackerZone.values().length];
        // Each entry has its own try, so a zone missing at run time leaves its slot 0 and the
        // class still loads.
        try {
            mapping[TrackerZone.USA.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[TrackerZone.Europe.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[TrackerZone.HongKong.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[TrackerZone.China.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        BY_ORDINAL = mapping;
    }
}
