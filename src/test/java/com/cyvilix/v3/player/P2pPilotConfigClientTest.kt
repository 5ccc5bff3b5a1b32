package com.cyvilix.v3.player

import android.app.Application
import com.cyvilix.v3.networking.HomeRankingClient
import com.cyvilix.v3.networking.ServiceDiscoveryManager
import com.cyvilix.v3.networking.ServiceId
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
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
 * A config server that answers everything, but unsigned: the pilot config, its discovery block and
 * the home ranking are refused and the defaults stay.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class P2pPilotConfigClientTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val requests = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        val now = Instant.now()
        val config = """{"p2pEnabled":true,"allowedLiveChannelIds":["7"],"emergencyDisable":false,
            "configurationVersion":5,"updatedAt":"$now","expiresAt":"${now.plusSeconds(3600)}",
            "allowedPlatforms":["android_mobile"],"serviceDiscovery":{"version":1,
            "issuedAt":${now.epochSecond},"expiresAt":${now.epochSecond + 3600},
            "services":{"homeApi":{"hosts":["home.example.com"]}}}}"""
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(path)
            val body = when (path) {
                "/api/client/devices/enroll" -> """{"deviceId":"d1","deviceToken":"t1"}"""
                "/api/client/p2p-config" -> config
                "/api/client/home" -> """{"movies":[{"contentId":"42"}]}"""
                else -> "{}"
            }.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        System.setProperty(ServiceDiscoveryManager.BOOTSTRAP_PROPERTY, base)
    }

    @After
    fun tearDown() {
        System.clearProperty(ServiceDiscoveryManager.BOOTSTRAP_PROPERTY)
        server.stop(0)
    }

    @Test
    fun unsignedPilotConfigIsRefusedAndDefaultsStay() {
        val refreshed = P2pPilotConfigClient(RuntimeEnvironment.getApplication()).refresh()
        assertFalse(refreshed)
        assertEquals(listOf("/api/client/devices/enroll", "/api/client/p2p-config"), requests)
        assertEquals(P2pDecisionReason.CONFIG_MISSING, MediaRouteManager.decide("live", "7").reason)
        assertEquals(base, ServiceDiscoveryManager.baseUrl(ServiceId.HOME_API))
    }

    @Test
    fun unsignedHomeRankingIsRefused() {
        assertNull(runBlocking { HomeRankingClient.mostWatchedMovieId() })
        assertEquals(listOf("/api/client/home"), requests)
    }
}
