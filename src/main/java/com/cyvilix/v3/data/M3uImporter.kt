package com.cyvilix.v3.data

import androidx.room.withTransaction
import com.cyvilix.v3.data.local.AppDatabase
import com.cyvilix.v3.data.local.M3uChannelEntity
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.networking.ParsedM3UChannel
import java.security.MessageDigest

class M3uImporter(
    private val database: AppDatabase,
    private val playlistRepository: PlaylistRepository
) {
    suspend fun replace(
        playlist: Playlist,
        channels: List<ParsedM3UChannel>,
        epgUrl: String,
        clearServerUrl: Boolean = false
    ) {
        // Only serverUrl and epgUrl change; every other playlist field is kept as passed in.
        val updatedPlaylist = playlist.copy(
            serverUrl = if (clearServerUrl) "" else playlist.serverUrl,
            m3uEpgUrl = epgUrl
        )

        // Use a stable content-based id so the same channel keeps its id
        // across re-imports. Position is the fallback for entries without a url, and for a url
        // that an earlier entry already has, so both entries are kept.
        val ids = HashSet<String>()
        val channelEntities = channels.mapIndexed { index, channel ->
            M3uChannelEntity(
                id = stableChannelId(playlist.id, channel.url, index).takeIf(ids::add) ?: stableChannelId(playlist.id, "", index),
                playlistId = playlist.id,
                name = channel.name,
                url = channel.url,
                tvgId = channel.tvgId,
                tvgName = channel.tvgName,
                tvgLogo = channel.tvgLogo,
                tvgCountry = channel.tvgCountry,
                groupTitle = channel.groupTitle,
                userAgent = channel.userAgent,
                position = index
            )
        }

        // Playlist update, delete and insert commit together, so a failure part-way leaves the
        // previous playlist row and channel list in place instead of an empty or half-written
        // list.
        database.withTransaction {
            playlistRepository.update(updatedPlaylist)
            database.m3uChannelDao().deleteByPlaylist(playlist.id)
            database.m3uChannelDao().upsertAll(channelEntities)
        }
    }

    companion object {
        /**
         * SHA-256(playlistId:url) as hex, or SHA-256(playlistId:__idx:fallbackIndex)
         * when the url is blank. Deterministic across re-imports —
         * the same channel always gets the same id.
         */
        fun stableChannelId(playlistId: String, url: String, fallbackIndex: Int = 0): String {
            // Two entries with the same trimmed url in one playlist produce the same id, so
            // replace gives the later one its position instead. Blank urls fall back to their list
            // position, so such an entry's id changes if entries above it are added or removed.
            val key = if (url.isBlank()) "$playlistId:__idx:$fallbackIndex"
                      else "$playlistId:${url.trim()}"
            val bytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
            // Each byte becomes two lowercase hex digits, so the id is always 64 characters.
            return bytes.joinToString(separator = "") { "%02x".format(it) }
        }
    }
}
