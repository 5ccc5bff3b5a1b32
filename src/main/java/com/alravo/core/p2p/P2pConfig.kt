package com.alravo.core.p2p

import com.alravo.core.segment.DashSegmentIdGenerator
import com.alravo.core.signaling.AddressGroup
import com.alravo.core.tracking.TrackerZone
import com.alravo.core.utils.LogLevel
import okhttp3.OkHttpClient

/**
 * Settings of the P2P engine, made with [Builder]. The tracker ([announce]) and signaling
 * addresses have no usable default: the app points them at its servers.
 */
class P2pConfig private constructor(builder: Builder) {
    /** Main and backup signaling server addresses. */
    class SignalConfig(val main: String?, val backup: String?)

    val iceServers: ArrayList<IceServer2> = ArrayList(builder.iceServers)
    val isSharePlaylist = builder.sharePlaylist
    val isSetTopBox = builder.setTopBox
    val isICEPreflight = builder.iCEPreflight
    val isWifiOnly = builder.wifiOnly
    val isLogPersistent = builder.logPersistent
    val isDebug = builder.debug
    val prefetchOnly = builder.prefetchOnly
    val downloadOnly = builder.downloadOnly
    val playerInteractor: PlayerInteractor = builder.playerInteractor
    val diskCacheLimit: Long = builder.diskCacheLimit
    val memoryCacheCountLimit: Int = builder.memoryCacheCountLimit
    val okHttpClient: OkHttpClient? = builder.okHttpClient
    val dcDownloadTimeout: Long = builder.dcDownloadTimeout
    val downloadTimeout: Long = builder.downloadTimeout
    val dashSegmentIdGenerator: DashSegmentIdGenerator = builder.dashSegmentIdGenerator
    val announce: String = builder.announce
    val allAnnounces: List<String>? = builder.allAnnounces
    val maxPeerConns: Int = builder.maxPeerConns
    val customTag: String? = builder.customTag
    val signalConfig = SignalConfig(builder.signalMain, builder.signalBackup)
    val signalConfigArray = AddressGroup(builder.signalMainList, builder.signalBackupList)
    val trackerZone: TrackerZone = builder.trackerZone
    val logLevel: LogLevel = builder.logLevel

    class Builder {
        internal var iceServers = listOf<IceServer2>()
        internal var sharePlaylist = false
        internal var setTopBox = false
        internal var iCEPreflight = false
        internal var wifiOnly = false
        internal var logPersistent = false
        internal var debug = false
        internal var prefetchOnly = false
        internal var downloadOnly = false
        internal var playerInteractor: PlayerInteractor = P2pPlayerInteractor()
        internal var diskCacheLimit = 1500L * 1024 * 1024
        internal var memoryCacheCountLimit = 30
        internal var okHttpClient: OkHttpClient? = null
        internal var dcDownloadTimeout = 6000L
        internal var downloadTimeout = 15000L
        internal var dashSegmentIdGenerator = DashSegmentIdGenerator { url, range ->
            val id = url.substringBefore('?').replaceFirst(Regex("^(http|https)://"), "")
            if (range != null) "$id|$range" else id
        }
        internal var announce = ""
        internal var allAnnounces: List<String>? = null
        internal var maxPeerConns = 20
        internal var customTag: String? = null
        internal var signalMain: String? = null
        internal var signalBackup: String? = null
        internal var signalMainList = listOf<String>()
        internal var signalBackupList: List<String>? = null
        internal var trackerZone = TrackerZone.Europe
        internal var logLevel = LogLevel.WARN

        fun iceServers(urls: List<String>) = apply { iceServers = urls.map { IceServer2(it) } }
        fun sharePlaylist(enable: Boolean) = apply { sharePlaylist = enable }
        fun setTopBox(enable: Boolean) = apply { setTopBox = enable }
        fun iCEPreflight(enable: Boolean) = apply { iCEPreflight = enable }
        fun wifiOnly(enable: Boolean) = apply { wifiOnly = enable }
        fun logPersistent(enable: Boolean) = apply { logPersistent = enable }
        fun logEnabled(enable: Boolean) = apply { debug = enable }
        fun logLevel(level: LogLevel) = apply { logLevel = level }
        fun prefetchOnly(enable: Boolean) = apply { prefetchOnly = enable }
        fun downloadOnly(enable: Boolean) = apply { downloadOnly = enable }
        fun playerInteractor(interactor: PlayerInteractor) = apply { playerInteractor = interactor }
        fun diskCacheLimit(bytes: Long) = apply { diskCacheLimit = bytes }
        fun memoryCacheCountLimit(count: Int) = apply { memoryCacheCountLimit = count }
        fun okHttpClient(client: OkHttpClient) = apply { okHttpClient = client }
        fun dcDownloadTimeout(millis: Long) = apply { dcDownloadTimeout = millis }
        fun downloadTimeout(millis: Long) = apply { downloadTimeout = millis }
        fun dashSegmentIdGenerator(generator: DashSegmentIdGenerator) = apply { dashSegmentIdGenerator = generator }
        fun announce(url: String) = apply { announce = url.trimEnd('/') }
        fun allAnnounces(urls: List<String>?) = apply { allAnnounces = urls }
        fun maxPeerConnections(count: Int) = apply { maxPeerConns = count }
        fun customTag(tag: String?) = apply { customTag = tag }
        fun signalConfig(main: String?, backup: String?) = apply { signalMain = main; signalBackup = backup }
        fun signalConfig(mainList: List<String>, backupList: List<String>?) = apply {
            signalMainList = mainList
            signalBackupList = backupList
        }
        fun trackerZone(zone: TrackerZone) = apply { trackerZone = zone }

        fun build() = P2pConfig(this)
    }
}
