/*
 * Holds the engine's settings, built through Builder. Only the player interactor, OkHttp client,
 * announce address and signaling addresses can be set; every other value is fixed in the class.
 * The announce address defaults to an empty string and the signaling addresses to null.
 * dashSegmentIdGenerator derives the id under which a DASH segment is shared.
 */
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

    val iceServers: ArrayList<IceServerSpec> = ArrayList()
    /**
     * These flags are always false; Builder offers no way to set them.
     */
    val isSharePlaylist = false
    val isSetTopBox = false
    val isICEPreflight = false
    val isWifiOnly = false
    val isLogPersistent = false
    val isDebug = false
    val prefetchOnly = false
    val downloadOnly = false
    val playerInteractor: PlayerInteractor = builder.playerInteractor
    val diskCacheLimit: Long = 1500L * 1024 * 1024
    val memoryCacheCountLimit: Int = 30
    val okHttpClient: OkHttpClient? = builder.okHttpClient
    /**
     * DashScheduler passes this to the synthesizer timeouts, while downloadTimeout bounds
     * findSegment's wait.
     */
    val dcDownloadTimeout: Long = 6000L
    val downloadTimeout: Long = 15000L
    val dashSegmentIdGenerator = DashSegmentIdGenerator { url, range ->
        val id = url.substringBefore('?').replaceFirst(Regex("^(http|https)://"), "")
        if (range != null) "$id|$range" else id
    }
    val announce: String = builder.announce
    val allAnnounces: List<String>? = null
    val maxPeerConns: Int = 20
    val customTag: String? = null
    val signalConfig = SignalConfig(builder.signalMain, builder.signalBackup)
    val signalConfigArray = AddressGroup(listOf(), null)
    val trackerZone: TrackerZone = TrackerZone.Europe
    val logLevel: LogLevel = LogLevel.WARN

    class Builder {
        internal var playerInteractor: PlayerInteractor = P2pPlayerInteractor()
        internal var okHttpClient: OkHttpClient? = null
        internal var announce = ""
        internal var signalMain: String? = null
        internal var signalBackup: String? = null

        fun playerInteractor(interactor: PlayerInteractor) = apply { playerInteractor = interactor }
        fun okHttpClient(client: OkHttpClient) = apply { okHttpClient = client }
        fun announce(url: String) = apply { announce = url.trimEnd('/') }
        fun signalConfig(main: String?, backup: String?) = apply { signalMain = main; signalBackup = backup }

        fun build() = P2pConfig(this)
    }
}
