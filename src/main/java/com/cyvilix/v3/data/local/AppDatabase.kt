/*
 * Declares the app's Room database: the eleven entity classes that become its tables, and the DAO
 * accessors. CyviLixApp builds it with Room, and AppDatabase_Impl supplies the SQL schema and the
 * cached DAO instances.
 */
package com.cyvilix.v3.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.cyvilix.v3.model.Playlist

/**
 * With exportSchema set to false, Room writes no schema file, and version 1 is the only version
 * declared.
 */
@Database(
    entities = [
        Playlist::class,
        CategoryEntity::class,
        LiveCategoryEntity::class,
        LiveStreamEntity::class,
        VodStreamEntity::class,
        SeriesEntity::class,
        SeasonEntity::class,
        EpisodeEntity::class,
        M3uChannelEntity::class,
        WatchHistoryEntity::class,
        FavoriteEntity::class,
    ],
    version = 1,
    exportSchema = false
)
/**
 * Each accessor returns the DAO for its tables. The implementation creates each DAO on its first
 * call and returns that same instance afterwards.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun playlistDao(): PlaylistDao
    abstract fun categoryDao(): CategoryDao
    abstract fun liveStreamDao(): LiveStreamDao
    abstract fun vodStreamDao(): VodStreamDao
    abstract fun seriesDao(): SeriesDao
    abstract fun seasonDao(): SeasonDao
    abstract fun episodeDao(): EpisodeDao
    abstract fun m3uChannelDao(): M3uChannelDao
    abstract fun watchHistoryDao(): WatchHistoryDao
    abstract fun favoriteDao(): FavoriteDao
}
