package com.alravo.core.utils

import java.net.InetAddress

/**
 * Represents a stale entry from the cache that may be used when resolution fails.
 */
internal data class StaleCacheEntry(
    val addresses: List<InetAddress>,
    val lastUpdatedTime: Long
)
