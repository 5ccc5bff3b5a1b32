package com.alravo.core.tracking

/**
 * Traffic of one scheduler in KB, and the counters of the peers request.
 */
class TrafficStats {
    /**
     * Volatile makes each write visible to other threads. It does not make a read-modify-write
     * such as += atomic.
     */
    @Volatile var p2pUploaded = 0
    @Volatile var p2pDownloaded = 0
    @Volatile var httpDownloaded = 0
    @Volatile var requestCount = 0
    @Volatile var failureCount = 0
    @Volatile var retryCount = 0
}
