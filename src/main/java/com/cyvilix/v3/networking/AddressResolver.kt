package com.cyvilix.v3.networking

import java.io.IOException
import java.net.InetAddress

/**
 * Resolves a host name to its addresses.
 */
fun interface AddressResolver {
    /**
     * Implementations report a failed lookup by throwing IOException.
     */
    @Throws(IOException::class)
    fun resolve(host: String): List<InetAddress>
}
