/*
 * Points service discovery at a local ConfigApiServer through a system property, then runs the
 * pilot config client and the home ranking client. Neither may change state. The property is set
 * before each test and cleared after it, so the bootstrap address only applies while that server
 * runs. Each test checks the exact list of paths the server received.
 */
package com.cyvilix.v3.player

import android.app.Application
import com.cyvilix.v3.networking.HomeRankingClient
import com.cyvilix.v3.networking.ServiceDiscoveryManager
import com.cyvilix.v3.networking.ServiceId
import configapi.ConfigApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The config API stand-in answers everything, but unsigned: the pilot config and the home ranking
 * are refused and the defaults stay.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class P2pPilotConfigClientTest {
    /**
     * Offers live channel 7 and movie 42 as most watched, which would show up if its answers were
     * accepted.
     */
    private val server = ConfigApiServer(allowedLiveChannelIds = setOf("7"), mostWatchedMovieIds = listOf(42))

    @Before
    fun setUp() {
        System.setProperty(ServiceDiscoveryManager.BOOTSTRAP_PROPERTY, server.start().address)
    }

    @After
    fun tearDown() {
        System.clearProperty(ServiceDiscoveryManager.BOOTSTRAP_PROPERTY)
        server.stop()
    }

    @Test
    fun unsignedPilotConfigIsRefusedAndDefaultsStay() {
        val refreshed = P2pPilotConfigClient(RuntimeEnvironment.getApplication()).refresh()
        // refresh returns false when the config is refused.
        assertFalse(refreshed)
        // The client enrolls the device first, then asks for the pilot config, and makes no other
        // request.
        assertEquals(listOf("/api/client/devices/enroll", "/api/client/p2p-config"), server.requests)
        // Channel 7 is still refused for P2P because no config was stored.
        assertEquals(P2pDecisionReason.CONFIG_MISSING, MediaRouteManager.decide("live", "7").reason)
        // HOME_API still resolves to the bootstrap address.
        assertEquals(server.address, ServiceDiscoveryManager.baseUrl(ServiceId.HOME_API))
    }

    @Test
    fun unsignedHomeRankingIsRefused() {
        assertNull(runBlocking { HomeRankingClient.mostWatchedMovieId() })
        // Only the home endpoint is requested, and it yields no movie id.
        assertEquals(listOf("/api/client/home"), server.requests)
    }
}
