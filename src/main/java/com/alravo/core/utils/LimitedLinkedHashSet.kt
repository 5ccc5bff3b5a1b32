package com.alravo.core.utils

import java.util.LinkedHashSet

class LimitedLinkedHashSet<T>(private val maxSize: Int) : LinkedHashSet<T>() {
    @Synchronized
    override fun add(element: T): Boolean {
        // An element already there takes no room, so nothing is evicted for it.
        if (contains(element)) return false
        // evict the oldest entries to make room
        while (size >= maxSize) {
            remove(iterator().next())
        }
        return super.add(element)
    }

    @Synchronized
    override fun addAll(elements: Collection<T>): Boolean {
        var modified = false
        for (e in elements) {
            // Each element goes through add, so the limit applies one element at a time.
            if (add(e)) {
                modified = true
            }
        }
        return modified
    }

    @Synchronized
    override fun clear() {
        super.clear()
    }

    @Synchronized
    override fun remove(element: T): Boolean {
        val removed = super.remove(element)
        // After a removal the set is already below maxSize, so this loop only runs if maxSize is 0
        // or less.
        while (size >= maxSize) {
            remove(iterator().next())
        }
        return removed
    }
}
