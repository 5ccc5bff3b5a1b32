package com.alravo.core.utils

import java.util.concurrent.ConcurrentHashMap

/**
 * A concurrent map that holds at most [maxSize] entries, dropping one entry for each one added
 * beyond that.
 */
class LimitedConcurrentHashMap<K : Any, V : Any>(private val maxSize: Int) : ConcurrentHashMap<K, V>() {
    /**
     * The key just put is never evicted. Other keys go in iteration order, not by insertion age.
     */
    override fun put(key: K, value: V): V? {
        val previous = super.put(key, value)
        while (size > maxSize) {
            // The break ends the loop when only the new key remains, for example with maxSize 0.
            val eldest = keys.firstOrNull { it != key } ?: break
            remove(eldest)
        }
        return previous
    }
}
