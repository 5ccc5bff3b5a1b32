/*
 * Rebuilds the player's video, audio and subtitle track lists from mpv's track-list properties on
 * the mpv queue. It then publishes these lists together with the selected track ids. Each track is
 * read by index, given labels and placed in a list according to its type string.
 */
package com.cyvilix.v3.player

import android.util.Log
import com.cyvilix.v3.R
import com.cyvilix.v3.player.MPVPlayer.TrackInfo

/** Refreshes the exposed track lists from the current mpv track-list properties. */
internal class MPVPlayerReloadTrackListRunnable(private val player: MPVPlayer) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            // A missing or negative count becomes 0, which still gives a subtitle list holding
            // only the off entry.
            val count = (MPVLib.getPropertyLong(player.handle, "track-list/count")?.toInt() ?: 0).coerceAtLeast(0)
            val videos = ArrayList<TrackInfo>(count)
            val audios = ArrayList<TrackInfo>(count)
            val subs = ArrayList<TrackInfo>(count + 1)
            val offLabel = player.appContext.getString(R.string.track_off)
            // The id -1 entry stands for subtitles off and matches the -1 published below when sid
            // is unset.
            subs.add(TrackInfo(-1, offLabel))
            for (i in 0 until count) {
                // Tracks lacking a type or id are skipped; any other type than video, audio or sub
                // is read but not listed.
                val type = MPVLib.getPropertyString(player.handle, "track-list/$i/type") ?: continue
                val id = MPVLib.getPropertyLong(player.handle, "track-list/$i/id")?.toInt() ?: continue
                val title = MPVLib.getPropertyString(player.handle, "track-list/$i/title")?.takeIf { it.isNotBlank() }
                val lang = MPVLib.getPropertyString(player.handle, "track-list/$i/lang")
                val codec = MPVLib.getPropertyString(player.handle, "track-list/$i/codec")?.takeIf { it.isNotBlank() }
                // Title and language are joined, e.g. "Director" and "en" give "Director — en";
                // with neither, the track_index string with the id is used.
                val primary = listOfNotNull(title, lang?.takeIf { it.isNotBlank() }).joinToString(" — ").ifBlank { player.appContext.getString(R.string.track_index, id) }
                val secondary = listOfNotNull(lang?.takeIf { it.isNotBlank() }, codec).joinToString(" · ").ifBlank { null }
                val info = TrackInfo(id, primary, secondary, lang = lang)
                when (type) {
                    "video" -> videos.add(info)
                    "audio" -> audios.add(info)
                    "sub" -> subs.add(info)
                }
            }
            player._videoTracks.value = videos
            player._audioTracks.value = audios
            player._subtitleTracks.value = subs
            player._currentVideoTrackId.value = MPVLib.getPropertyLong(player.handle, "vid")?.toInt() ?: -1
            player._currentAudioTrackId.value = MPVLib.getPropertyLong(player.handle, "aid")?.toInt() ?: -1
            player._currentSubtitleTrackId.value = MPVLib.getPropertyLong(player.handle, "sid")?.toInt() ?: -1
        } catch (t: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", t)
        }
    }
}
