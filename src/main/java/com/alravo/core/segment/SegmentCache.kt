/*
 * Keeps segments in a count-limited memory cache, optionally backed by a disk LRU cache that
 * stores each segment Java-serialized under the MD5 of its id. put stores to memory, trims one
 * entry when tracked bytes would reach 35 MiB, then writes to disk and records the segment's sn,
 * segId and level in diskEntries under the hashed key. getSegment looks in memory first; on a miss
 * it deserializes from disk and promotes the result into memory. When the disk cache evicts an
 * entry, onEntryRemoved drops its record and tells the observer. clear detaches the observer and
 * listener, empties both maps and deletes the cache directory on a background executor.
 */
package com.alravo.core.segment

import com.alravo.core.download.md5
import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger
import com.alravo.core.utils.CacheFiles
import com.alravo.core.utils.ExecutorHolder
import com.alravo.core.utils.libcore.io.DiskLruCache
import com.alravo.core.utils.libcore.io.DiskLruCacheListener
import com.alravo.core.utils.libcore.io.Editor
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class SegmentCache(
    memoryCountLimit: Int,
    diskSize: Long,
    val cacheDir: File?,
) : DiskLruCacheListener {
    /**
     * Running total of bufLength for segments placed in memory; put and disk hits add to it, and
     * clear sets it to zero.
     */
    val memorySize = AtomicInteger(0)
    /**
     * Maps a hashed disk key to (sn, segId, level), so an eviction can name the segment that left
     * the disk without reading it.
     */
    val diskEntries = ConcurrentHashMap<String, Triple<Long, String, Int>>()
    lateinit var memoryCache: SegmentMemoryCache
    val diskEnabled: Boolean
    @Volatile
    var diskCache: DiskLruCache? = null
    var diskChanged = false
    var observer: SegmentManager.Observer? = null

    init {
        // Throws IllegalStateException when both limits are zero.
        check(memoryCountLimit != 0 || diskSize != 0L) { "Disable memoryCache and diskCache at the same time!" }
        Logger.info("initMemoryCache, limit is $memoryCountLimit")
        memoryCache = SegmentMemoryCache(memoryCountLimit, this)
        diskEnabled = diskSize != 0L
        if (diskEnabled) {
            // The version passed to the disk cache is the current time in seconds, so each
            // construction passes a different value.
            val appVersion = (Date().time / 1000).toInt()
            // cacheDir must be non-null whenever diskSize is non-zero, or this throws
            // NullPointerException.
            val dir = cacheDir!!
            Logger.info("initDiskLruCache, limit is $diskSize")
            if (diskCache == null || diskCache!!.isClosed) {
                try {
                    diskCache = DiskLruCache.open(dir, appVersion, diskSize)
                    diskCache!!.listener = this
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    operator fun contains(segId: String): Boolean {
        return if (diskEnabled && diskCache != null && !diskCache!!.isClosed) {
            val cacheKey = segId.md5()
            // Disk presence comes from diskEntries, so only segments written by put on this
            // instance count, not files already in the directory.
            if (diskEntries.containsKey(cacheKey) || memoryCache[segId] != null) {
                return true
            }
            false
        } else {
            memoryCache[segId] != null
        }
    }

    fun getSegment(segId: String): SegmentBase? {
        val cacheKey = segId.md5()
        if (diskEnabled && diskCache != null && !diskCache!!.isClosed) {
            var segment = memoryCache[segId]
            if (segment == null) {
                if (P2PLogger.isDebugEnabled()) {
                    Logger.debug("getSegment $segId from diskCache")
                }
                var inputStream: ObjectInputStream? = null
                var fileStream: InputStream? = null
                try {
                    val snapshot = diskCache!!.get(cacheKey)
                    if (snapshot != null) {
                        fileStream = snapshot.inputStreams[0]
                        inputStream = ObjectInputStream(fileStream)
                        segment = inputStream.readObject() as SegmentBase?
                        if (segment != null) {
                            // The bytes of a segment loaded back from disk are counted in
                            // memorySize when it is promoted.
                            memorySize.addAndGet(segment.bufLength)
                            memoryCache.put(segId, segment)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: ClassNotFoundException) {
                    e.printStackTrace()
                } finally {
                    CacheFiles.closeQuietly(inputStream)
                    CacheFiles.closeQuietly(fileStream)
                }
                // An IO or class-loading error leaves segment null, so it is reported as a miss.
                if (segment == null) return null
                // A stored segment whose own id differs from the requested one is returned as a
                // miss.
                if (segment.segId != segId) {
                    Logger.error("diskCache segId ${segment.segId} not match $segId")
                    return null
                }
                // fromDisk is true only for a disk read and false for a memory hit.
                segment.fromDisk = true
                return segment
            } else {
                segment.fromDisk = false
                return segment
            }
        } else {
            if (P2PLogger.isDebugEnabled()) {
                Logger.debug("getSegment $segId from memoryCache")
            }
            val segment = memoryCache[segId]
            segment?.fromDisk = false
            return segment
        }
    }

    override fun onEntryRemoved(key: String) {
        Logger.info("onEntryRemoved $key")
        // diskChanged is set on the first eviction and never reset in this class.
        if (!diskChanged) {
            diskChanged = true
        }
        val segmentInfo = diskEntries[key]
        if (segmentInfo != null) {
            diskEntries.remove(key)
            observer?.onDiskSegmentRemoved(segmentInfo.first, segmentInfo.second, segmentInfo.third)
        }
    }

    fun put(key: String, seg: SegmentBase) {
        // Empty segments are not cached, and the observer is not told about them.
        if (seg.bufLength == 0) return
        if (P2PLogger.isDebugEnabled()) {
            Logger.debug("memoryCache put segId $key, currentMemorySize ${memorySize.get()}")
        }
        // With 34 MiB tracked and a 2 MiB segment, 36 MiB reaches the 35 MiB limit, so one entry
        // is trimmed before the put; a single trim can leave the total above the limit, which
        // maybeClean handles. newMaxSize only feeds the log line.
        if (memorySize.get() + seg.bufLength >= 35 * 1024 * 1024) {
            var size: Int
            synchronized(memoryCache) { size = memoryCache.map.size }
            val newMaxSize = size - 1
            Logger.warn("trim memory seg count to $newMaxSize")
            memoryCache.trimToSize(memoryCache.size - 1)
        }
        memoryCache.put(key, seg)
        memorySize.addAndGet(seg.bufLength)
        if (diskEnabled && diskCache != null && !diskCache!!.isClosed) {
            val cacheKey = key.md5()
            var editor: Editor? = null
            var editStream: ObjectOutputStream? = null
            var outputStream: OutputStream? = null
            try {
                editor = diskCache!!.edit(cacheKey)
                // With a null editor the disk write is skipped, but the segment stays in memory
                // and the observer is still told.
                if (editor != null) {
                    if (P2PLogger.isDebugEnabled()) {
                        Logger.debug("diskCache save segment $cacheKey length ${seg.bufLength}")
                    }
                    outputStream = editor.newOutputStream()
                    editStream = ObjectOutputStream(outputStream)
                    editStream.writeObject(seg)
                    editor.commit()
                    diskCache!!.flush()
                    // diskEntries is updated only after commit and flush succeed, so it lists just
                    // the segments that were written.
                    diskEntries[cacheKey] = Triple(seg.sn, seg.segId, seg.level)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } finally {
                CacheFiles.closeQuietly(editStream)
                CacheFiles.closeQuietly(outputStream)
                // A write that failed before commit releases the key; after a commit this does
                // nothing.
                editor?.abort()
            }
        }
        // This runs whether or not the disk write succeeded.
        observer?.onSegmentAdded(seg.segId, seg)
    }

    /** The memory cache holds as many segments as it may, so prefetching would only evict. */
    val ready: Boolean
        get() = memoryCache.size >= memoryCache.maxSize

    /** Run periodically: brings tracked memory back under 35 MiB and flushes the disk journal. */
    fun maybeClean() {
        // Unlike put, this keeps trimming one entry at a time until the total is below the limit
        // or the cache is empty.
        while (memorySize.get() >= 35 * 1024 * 1024 && memoryCache.size > 0) {
            memoryCache.trimToSize(memoryCache.size - 1)
        }
        if (diskEnabled && diskCache != null && !diskCache!!.isClosed) {
            try {
                diskCache!!.flush()
            } catch (e: Exception) {
                // A flush failure is logged and ignored, so the periodic caller keeps running.
                Logger.warn("diskCache flush failed ${e.message}")
            }
        }
    }

    fun clear() {
        // The observer is cleared first, so evictions caused by the trimming and closing below
        // notify no one.
        observer = null
        diskEntries.clear()
        synchronized(memoryCache) { memoryCache.trimToSize(-1) }
        memorySize.set(0)
        if (diskEnabled) {
            diskCache?.listener = null
            diskCache?.close()
            // The directory is deleted on the executor after the cache is closed, so clear does
            // not wait for file I/O; afterwards the isClosed checks send every call down the
            // memory-only path.
            ExecutorHolder.getInstance().execute { deleteCacheDir(this) }
        }
    }

    companion object {
        private fun deleteCacheDir(cache: SegmentCache) {
            // This runs on the executor, so an exception is logged with the directory path instead
            // of being thrown.
            try {
                cache.cacheDir?.deleteRecursively()
            } catch (e: Exception) {
                Logger.error("delete cacheDir ${cache.cacheDir?.absolutePath} failed")
            }
        }
    }
}
