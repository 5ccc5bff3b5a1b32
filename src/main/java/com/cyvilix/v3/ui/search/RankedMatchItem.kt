/*
 * Function object that unwraps a RankedMatch, returning just its item as Any.
 */
package com.cyvilix.v3.ui.search

@Suppress("KotlinConstantConditions", "UNCHECKED_CAST", "ktlint:standard:backing-property-naming")
internal object RankedMatchItem : (RankedMatch<Any>) -> Any{
    override fun invoke(match: RankedMatch<Any>): Any = match.item
}
