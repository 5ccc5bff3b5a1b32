/*
 * Query outcome that holds only a DoH provider and prints with an Empty tag.
 */
package com.alravo.core.utils

import com.alravo.core.utils.CachingFallbackDns.DoHProvider

internal data class EmptyOutcome(
    override val provider: DoHProvider
) : AbstractQueryOutcome() {
    override fun toString(): String = "Empty(provider=$provider)"
}
