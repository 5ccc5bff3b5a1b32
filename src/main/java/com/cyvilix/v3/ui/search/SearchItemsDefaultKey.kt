/*
 * Key function that returns null for every item, whatever it receives.
 */
package com.cyvilix.v3.ui.search

@Suppress("ktlint:standard:backing-property-naming", "KotlinConstantConditions")
internal object SearchItemsDefaultKey : (Any?) -> Any?{
    override fun invoke(item: Any?): Any? = null
}
