/*
 * Runs XtreamApiClient against a local XtreamPanelServer that serves the sample catalogue. It
 * checks that loosely typed panel fields decode into typed values or null. It also checks that
 * failures surface as XtreamApiException carrying a string resource id. The panel starts with each
 * test instance on a free port and is stopped after each test.
 */
package com.cyvilix.v3.networking

import com.cyvilix.v3.R
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xtream.XtreamPanelServer

@RunWith(RobolectricTestRunner::class)
class XtreamApiClientTest {
    /**
     * Port 0 lets the system pick a free port, and panel.address reports the one it chose.
     */
    private val panel = XtreamPanelServer.start(0, File(XtreamPanelServer.SAMPLE_CATALOG))

    @After
    fun stop() = panel.stop()

    /**
     * Defaults to the demo account, with a trailing slash after the panel address.
     */
    private fun client(password: String = "demo", server: String = panel.address + "/") =
        XtreamApiClient(Playlist("p1", "Demo", PlaylistKind.XTREAM, server, "demo", password))

    /**
     * Runs the block and returns the message resource of the XtreamApiException it throws. A block
     * that succeeds fails the test through error(), and any other exception propagates.
     */
    private fun failure(block: suspend () -> Unit): Int = try {
        runBlocking { block() }
        error("no failure")
    } catch (e: XtreamApiException) {
        e.messageRes
    }

    @Test
    fun readsNumbersSentAsStringsAndNulls() = runBlocking {
        val api = client()
        assertEquals(2, api.login().userInfo?.maxConnections)

        val live = api.getLiveStreams().associateBy { it.streamId }
        assertEquals("Mundo News", live.getValue(102).name)
        assertNull(live.getValue(102).epgChannelId)
        assertNull(live.getValue(103).streamIcon)
        assertEquals("2", live.getValue(103).categoryId)
        // Of the three live categories, two parent ids read as 0 and the third is null.
        assertEquals(listOf(0, 0, null), api.getLiveCategories().map { it.parentId })

        val vod = api.getVODStreams().associateBy { it.streamId }
        assertEquals("6", vod.getValue(202).rating)
        // rating stays a string while rating5Based decodes to a double, compared with zero
        // tolerance.
        assertEquals(3.0, vod.getValue(202).rating5Based!!, 0.0)
        assertNull(vod.getValue(203).rating)
        assertNull(vod.getValue(203).rating5Based)

        val series = api.getSeries().associateBy { it.seriesId }
        assertNull(series.getValue(301).backdropPath)
        assertNull(series.getValue(302).plot)

        val info = api.getSeriesInfo(301)
        assertEquals(listOf(1, 2), info.seasons.map { it.seasonNumber })
        // Episodes are keyed by season number as a string, and index 1 is the second episode of
        // season 1.
        val second = info.episodes.getValue("1")[1]
        assertEquals(2, second.episodeNum)
        assertEquals("7.5", second.rating)
        assertNull(second.movieImage)
        // An episode whose info is [] instead of an object.
        assertNull(info.episodes.getValue("2").single().duration)
    }

    @Test
    fun refusesAWrongPasswordAndReportsOtherFailures() {
        assertEquals(R.string.add_xtream_auth_failed, failure { client(password = "wrong").login() })
        // A catalogue call with bad credentials maps to the same auth message as login does.
        assertEquals(R.string.add_xtream_auth_failed, failure { client(password = "wrong").getVODStreams() })
        // A blank server address is reported as an invalid URL.
        assertEquals(R.string.xtream_error_invalid_url, failure { client(server = " ").login() })
        // The address is kept before stopping, so the next login targets a port where nothing
        // listens and yields the network message.
        val closed = panel.address
        panel.stop()
        assertEquals(R.string.xtream_error_network, failure { client(server = closed).login() })
    }
}
