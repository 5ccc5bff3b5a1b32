package com.alravo.core.utils.libcore.io

/**
 * Told when the cache drops an entry to stay within its size.
 */
interface DiskLruCacheListener {
    /**
     * Called inside the cache lock after the file is deleted. It is not called for remove().
     */
    fun onEntryRemoved(key: String)
}
