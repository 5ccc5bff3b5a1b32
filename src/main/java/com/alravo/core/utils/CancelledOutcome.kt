package com.alravo.core.utils

import com.alravo.core.utils.CachingFallbackDns.DoHProvider

internal data class CancelledOutcome(
    override val provider: DoHProvider
) : AbstractUtils() {
    override fun toString(): String = "Cancelled(provider=$provider)"
}
