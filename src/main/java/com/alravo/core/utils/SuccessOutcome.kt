package com.alravo.core.utils

import com.alravo.core.utils.CachingFallbackDns.DoHProvider

internal data class SuccessOutcome(
    override val provider: DoHProvider,
    val result: DnsResult
) : AbstractQueryOutcome() {
    override fun toString(): String = "Success(provider=$provider, result=$result)"
}
