/*
 * A LinkedHashMap that, after each put, drops its eldest entry once size exceeds owner.maxSize and
 * reports it through entryEvicted; with maxSize 2, a third key evicts the first.
 */
package com.alravo.core.utils

class InsertionOrderCacheMap(private val owner: InsertionOrderCache<Any, Any>) : LinkedHashMap<Any, Any>() {
    override fun removeEldestEntry(eldest: Map.Entry<Any, Any>?): Boolean {
        val shouldRemove = size > owner.maxSize

        if (shouldRemove && eldest != null) {
            owner.entryEvicted(eldest.key, eldest.value)
        }

        return shouldRemove
    }
}
