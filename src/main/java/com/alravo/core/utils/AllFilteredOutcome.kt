/*
 * Query outcome that pairs a DoH provider with a DnsResult and prints with an AllFiltered tag.
 */
package com.alravo.core.utils

import com.alravo.core.utils.CachingFallbackDns.DoHProvider

internal data class AllFilteredOutcome(
    override val provider: DoHProvider,
    val result: DnsResult
) : AbstractQueryOutcome() {
    override fun toString(): String = "AllFiltered(provider=$provider, result=$result)"
}
