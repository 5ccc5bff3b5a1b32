/*
 * Holds one immutable sample of transfer figures: a speed, a time, and HTTP and peer byte counts.
 * Two samples are equal only when all four fields match, and hashCode folds the same four fields,
 * so equal samples hash alike as map keys or set members.
 */
package com.alravo.core.p2p;

public final class TransferStats {
    public final int speed;
    public final long time;
    public final int httpBytes;
    public final int p2pBytes;

    public TransferStats(int speed, long time, int httpBytes, int p2pBytes) {
        this.speed = speed;
        this.time = time;
        this.httpBytes = httpBytes;
        this.p2pBytes = p2pBytes;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TransferStats)) {
            return false;
        }
        TransferStats transferStats = (TransferStats) other;
        if (this.speed != transferStats.speed) {
            return false;
        }
        if (this.time != transferStats.time) {
            return false;
        }
        if (this.httpBytes != transferStats.httpBytes) {
            return false;
        }
        return this.p2pBytes == transferStats.p2pBytes;
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier fold over speed, time, httpBytes, then p2pBytes; for example speed 1
        // with the rest 0 gives ((1*31+0)*31+0)*31+0 = 29791.
        return Integer.hashCode(this.p2pBytes) + ((Integer.hashCode(this.httpBytes) + ((Long.hashCode(this.time) + (Integer.hashCode(this.speed) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "SynthesizerInfo(speed=" + this.speed + ", time=" + this.time + ", http=" + this.httpBytes + ", p2p=" + this.p2pBytes + ")";
    }
}
