/*
 * Query outcome that holds only a DoH provider and prints with a Cancelled tag.
 */
package com.alravo.core.utils

import com.alravo.core.utils.CachingFallbackDns.DoHProvider

internal data class CancelledOutcome(
    override val provider: DoHProvider
) : AbstractQueryOutcome() {
    override fun toString(): String = "Cancelled(provider=$provider)"
}
