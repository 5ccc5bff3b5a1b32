/*
 * Holds a host's resolved addresses together with their expireTime value.
 */
package com.alravo.core.utils

import java.net.InetAddress

data class CacheEntry(val addresses: List<InetAddress>, val expireTime: Long)
