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
import com.cyvilix.v3.networking.AppDns
import com.cyvilix.v3.networking.HttpsImageUrlMapper
import com.cyvilix.v3.security.AccountCredentialCipher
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
    lateinit var appDatabaseForDownloads: AppDatabase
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
        AppDns.initialize(this)
        appDatabaseForDownloads = Room.databaseBuilder(this, AppDatabase::class.java, "cyvilix.db").build()
        playlistRepository = PlaylistRepository(appDatabaseForDownloads.playlistDao(), AccountCredentialCipher(this))
        lastPlaylistStore = LastPlaylistStore(this, playlistRepository)
        playlistContentStore = PlaylistContentStore(this, appDatabaseForDownloads)
        favoriteRepository = FavoriteRepository(appDatabaseForDownloads.favoriteDao(), playlistContentStore)
        m3uImporter = M3uImporter(appDatabaseForDownloads, playlistRepository)
        m3uFavoriteStore = M3uFavoriteStore(this)
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .components { add(HttpsImageUrlMapper()) }
                .okHttpClient(OkHttpClient.Builder().dns(AppDns.dynamic).build())
                .build(),
        )
        // Rows saved by older versions still hold plaintext credentials.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { playlistRepository.migrateLegacyCredentials() }
        }
    }
}
