package com.alravo.core.p2p

/**
 * Traffic and connection statistics, reported on the main thread. Amounts are in KB and speeds in
 * bytes per millisecond.
 */
interface P2pStatisticsListener {
    /**
     * HTTP traffic reports an amount only, with no speed.
     */
    fun onHttpDownloaded(value: Int)
    fun onP2pDownloaded(value: Int, speed: Int)
    fun onP2pUploaded(value: Int, speed: Int)
    fun onPeers(peers: List<String>)
    fun onServerConnected(isServerConnected: Boolean)
}
