/*
 * Query outcome that pairs a DoH provider with an exception and prints with a Failure tag.
 */
package com.alravo.core.utils

import com.alravo.core.utils.CachingFallbackDns.DoHProvider

internal data class FailureOutcome(
    override val provider: DoHProvider,
    val error: Exception
) : AbstractQueryOutcome() {
    override fun toString(): String = "Failure(provider=$provider, error=$error)"
}
