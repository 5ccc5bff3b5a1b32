package com.cyvilix.v3.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.cyvilix.v3.model.Playlist

@Database(
    entities = [Playlist::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun playlistDao(): PlaylistDao
}
