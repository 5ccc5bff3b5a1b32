/*
 * Builds a key as level, dash, id: level 2, id 15 gives "2-15".
 */
package com.alravo.core.segment;

public abstract class SegmentKeys {
    public static final String formatKey(long segId, int level) {
        return level + "-" + segId;
    }
}
