/*
 * Builds the app-wide services once per process when Android starts the application: the DNS and
 * proxy settings, the P2P engine, the Room database, the repositories and stores that wrap it, and
 * the global Coil image loader. The fields are lateinit with private setters, so only onCreate
 * assigns them, and reading one before it has run throws. onCreate keeps a fixed order. Each store
 * is built after the objects it takes, and the two background jobs start last, once the repository
 * they use exists.
 */
package com.cyvilix.v3

import android.app.Application
import androidx.room.Room
import coil.Coil
import coil.ImageLoader
import com.cyvilix.v3.data.FavoriteRepository
import com.cyvilix.v3.data.LastPlaylistStore
import com.cyvilix.v3.data.M3uFavoriteStore
import com.cyvilix.v3.data.M3uImporter
import com.cyvilix.v3.data.PlaylistContentStore
import com.cyvilix.v3.data.PlaylistRepository
import com.cyvilix.v3.data.local.AppDatabase
import com.alravo.core.p2p.P2pConfig
import com.alravo.sdk.AlraVo
import com.cyvilix.v3.networking.AppDns
import com.cyvilix.v3.networking.HttpsImageUrlMapper
import com.cyvilix.v3.player.MediaRouteManager
import com.cyvilix.v3.player.P2pPilotConfigClient
import com.cyvilix.v3.security.AccountCredentialCipher
import com.cyvilix.v3.ui.profile.NETWORK_PREFS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Owns the database and the repositories and stores built on it, created once per process and
 * handed to the screens by MainActivity.
 */
class CyviLixApp : Application() {
    lateinit var database: AppDatabase
        private set
    lateinit var playlistRepository: PlaylistRepository
        private set
    lateinit var lastPlaylistStore: LastPlaylistStore
        private set
    lateinit var playlistContentStore: PlaylistContentStore
        private set
    lateinit var favoriteRepository: FavoriteRepository
        private set
    lateinit var m3uImporter: M3uImporter
        private set
    lateinit var m3uFavoriteStore: M3uFavoriteStore
        private set

    override fun onCreate() {
        super.onCreate()
        // AppDns has to be initialized before the image loader below is built, because that loader
        // resolves hosts through AppDns.dynamic.
        AppDns.initialize(this)
        // The saved proxy flag defaults to true when the preference has never been written.
        MediaRouteManager.setProxyEnabled(getSharedPreferences(NETWORK_PREFS, MODE_PRIVATE).getBoolean("proxy", true))
        // The tracker and signaling addresses are settings, so a start can point the engine at its own servers.
        AlraVo.init(
            this,
            BuildConfig.SWARMCLOUD_TOKEN,
            P2pConfig.Builder()
                .announce(System.getProperty(PROPERTY_TRACKER).orEmpty())
                .signalConfig(System.getProperty(PROPERTY_SIGNAL), null)
                .build(),
        )
        // Room opens cyvilix.db on first use, not at this build call.
        database = Room.databaseBuilder(this, AppDatabase::class.java, "cyvilix.db").build()
        playlistRepository = PlaylistRepository(database.playlistDao(), AccountCredentialCipher(this))
        // From here on, order matters: LastPlaylistStore and M3uImporter take playlistRepository,
        // and FavoriteRepository takes playlistContentStore, so each of those must already be
        // assigned.
        lastPlaylistStore = LastPlaylistStore(this, playlistRepository)
        playlistContentStore = PlaylistContentStore(this, database)
        favoriteRepository = FavoriteRepository(database.favoriteDao(), playlistContentStore)
        m3uImporter = M3uImporter(database, playlistRepository)
        m3uFavoriteStore = M3uFavoriteStore(this)
        // Sets the process-wide Coil loader, so every Coil image request goes through
        // HttpsImageUrlMapper and the AppDns resolver.
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .components { add(HttpsImageUrlMapper()) }
                .okHttpClient(OkHttpClient.Builder().dns(AppDns.dynamic).build())
                .build(),
        )
        // SupervisorJob keeps a failure in one launched job from cancelling the other. The scope
        // is held only in this local and lives as long as the process.
        val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Rows saved by older versions still hold plaintext credentials.
        background.launch {
            // runCatching swallows any failure, so a migration error cannot crash startup.
            // onCreate runs on every process start, so the call is made again at the next launch.
            runCatching { playlistRepository.migrateLegacyCredentials() }
        }
        // Enrolls, fetches the signed P2P configuration and acks it; anything unsigned leaves P2P off.
        background.launch {
            P2pPilotConfigClient(this@CyviLixApp).refresh()
        }
    }

    /**
     * System property keys read in onCreate. A missing tracker property becomes an empty announce
     * string through orEmpty, and a missing signal property passes null.
     */
    companion object {
        const val PROPERTY_TRACKER = "cyvilix.p2p.tracker"
        const val PROPERTY_SIGNAL = "cyvilix.p2p.signal"
    }
}
