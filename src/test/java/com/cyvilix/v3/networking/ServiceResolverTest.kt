/*
 * Checks that ServiceResolver picks a base URL for HOME_API from an installed DiscoveryConfig. The
 * resolver uses a fixed host-to-address table and a frozen clock. The config is installed three
 * times in a row, so each step depends on which version was accepted before it.
 */
package com.cyvilix.v3.networking

import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class ServiceResolverTest {
    private val now = 1_000_000L
    /**
     * Two public addresses and one in the private 10.x range. A host not in the map makes getValue
     * throw.
     */
    private val addresses = mapOf(
        "api.example.com" to "93.184.216.34",
        "alt.example.com" to "93.184.216.35",
        "private.example.com" to "10.0.0.5",
    )
    private val resolver = ServiceResolver(
        resolver = { host -> listOf(InetAddress.getByName(addresses.getValue(host))) },
        clock = { now },
    )

    private fun config(version: Long, vararg hosts: ServiceHost) = DiscoveryConfig(
        version, now, now + 600,
        mapOf(ServiceId.HOME_API to ServiceDefinition(true, hosts.toList(), true, setOf(443, 8443), 300)),
    )

    @Test
    fun onlyAPublicFqdnOnPort443IsUsed() {
        // Of the four hosts, the loopback literal, the 8443 host and the private address are
        // passed over, which leaves api.example.com on port 443.
        resolver.install(config(2, ServiceHost("127.0.0.1", 0), ServiceHost("alt.example.com", 1, 8443),
            ServiceHost("private.example.com", 2), ServiceHost("api.example.com", 3)))
        assertEquals("https://api.example.com", resolver.resolve(ServiceId.HOME_API)?.baseUrl)
        // A lower version is a downgrade and is refused.
        assertFalse(resolver.install(config(1, ServiceHost("localhost", 0))))
        // Installing the same version 2 again is accepted. Had it been refused, api.example.com
        // would still resolve, so the null below shows that neither localhost nor the 8443 host
        // qualifies.
        resolver.install(config(2, ServiceHost("localhost", 0), ServiceHost("alt.example.com", 1, 8443)))
        assertNull(resolver.resolve(ServiceId.HOME_API))
    }
}
