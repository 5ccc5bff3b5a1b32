package com.alravo.core.utils

import com.alravo.core.utils.CachingFallbackDns.DoHProvider

/**
 * The result of asking one DoH provider.
 */
interface QueryOutcome {
    /**
     * The DoH provider that was asked, so results from several providers can be told apart.
     */
    val provider: DoHProvider
}
