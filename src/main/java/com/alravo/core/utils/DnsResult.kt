package com.alravo.core.utils

import java.net.InetAddress

/**
 * Result of a DNS resolution.
 */
internal data class DnsResult(
    val addresses: List<InetAddress>,
    val ttl: Long?
)
