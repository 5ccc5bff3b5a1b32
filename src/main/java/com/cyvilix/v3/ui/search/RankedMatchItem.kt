package com.cyvilix.v3.ui.search

@Suppress("KotlinConstantConditions", "UNCHECKED_CAST", "ktlint:standard:backing-property-naming")
internal object RankedMatchItem : (RankedMatch<Any>) -> Any{
    override fun invoke(p1: RankedMatch<Any>): Any = p1.item
}
