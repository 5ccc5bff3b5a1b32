/*
 * Size-bounded map that drops the oldest inserted entries first and reports each one through
 * entryEvicted. A maxSize of -1 means no limit. Every access locks on the cache instance.
 */
package com.alravo.core.utils

@Suppress("unused")
abstract class InsertionOrderCache<K : Any, V : Any>(
    val maxSize: Int
) {
    /**
     * With accessOrder false, a get never moves an entry, and putting an existing key again keeps
     * its place.
     */
    internal val map = object : LinkedHashMap<K, V>(16, 0.75f, false) {
        override fun removeEldestEntry(eldest: Map.Entry<K, V>): Boolean {
            if (maxSize == -1) return false
            // This runs inside put's lock after each insert, so with maxSize 2 the third distinct
            // key evicts the first one.
            val shouldRemove = size > maxSize
            if (shouldRemove) entryEvicted(eldest.key, eldest.value)
            return shouldRemove
        }
    }

    abstract fun entryEvicted(key: K, value: V)

    val size: Int
        get() = synchronized(this) {
            map.size
        }

    operator fun get(key: K): V? =
        synchronized(this) {
            map[key]
        }

    fun put(key: K, value: V): V? =
        synchronized(this) {
            map.put(key, value)
        }

    /**
     * The argument shadows the field and does not change it. Any negative value, including -1,
     * empties the cache.
     */
    fun trimToSize(maxSize: Int) {
        synchronized(this) {
            while (true) {
                if ((maxSize == -1 && map.isEmpty()) || (maxSize >= 0 && map.size <= maxSize)) {
                    break
                }

                val toEvict = map.entries.firstOrNull() ?: break
                val k = toEvict.key
                val v = toEvict.value
                map.remove(k)
                entryEvicted(k, v)
            }
        }
    }

    override fun toString(): String =
        synchronized(this) {
            "InsertionOrderCache(size=$size, maxSize=$maxSize, entries=$map)"
        }
}
