/*
 * Stores each key's value as a file named by the key in one directory, with a journal of CLEAN and
 * REMOVE lines that open replays. Writes go through an Editor into key.tmp. completeEdit renames
 * that file over the value, records its length, writes CLEAN and trims the least recently read
 * entries until size fits maxSize. remove, and so also trimming, writes REMOVE. The journal writer
 * is buffered, so its lines reach disk on flush and close.
 */
package com.alravo.core.utils.libcore.io

import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.Writer

/**
 * A bounded cache of one file per key in a directory, dropping the least recently used entries
 * once their total size passes [maxSize]. A journal in the directory lists the clean entries; a
 * journal written for another app version is discarded along with the files.
 */
class DiskLruCache private constructor(
    val directory: File,
    private val appVersion: Int,
    val maxSize: Long,
) {
    private val journalFile = File(directory, JOURNAL)
    /**
     * Access order makes get and put move a key to the end, so the first key is the least recently
     * used one, and it is trimmed first.
     */
    private val entries = LinkedHashMap<String, Long>(0, 0.75f, true)
    /**
     * The sum, in bytes, of the recorded file lengths of all entries.
     */
    private var size = 0L
    private var journal: Writer? = null
    /**
     * Keys with an open Editor. A second edit of the same key is refused with null until the first
     * commits or aborts.
     */
    private val editing = HashSet<String>()

    var listener: DiskLruCacheListener? = null

    val isClosed: Boolean
        /**
         * True once close has dropped the journal writer; get, edit and flush then throw
         * IllegalStateException.
         */
        @Synchronized get() = journal == null

    /** The value of one entry: [inputStreams] holds its single stream. */
    class Snapshot(val key: String, val inputStreams: Array<InputStream>)

    @Synchronized
    fun size(): Long = size

    @Synchronized
    fun get(key: String): Snapshot? {
        checkOpen()
        // Reading the entry marks it as the most recently used.
        if (entries[key] == null) return null
        val file = valueFile(key)
        // A value file missing from disk drops the entry and reads as a miss.
        if (!file.exists()) {
            entries.remove(key)
            return null
        }
        // The caller owns the opened stream and has to close it.
        return Snapshot(key, arrayOf(FileInputStream(file)))
    }

    @Synchronized
    fun edit(key: String): Editor? {
        checkOpen()
        if (!editing.add(key)) return null
        return Editor(this, key)
    }

    @Synchronized
    internal fun completeEdit(key: String, success: Boolean) {
        editing.remove(key)
        val tmp = tempFile(key)
        // An aborted edit, or one that never opened its stream so that no temp file exists, leaves
        // the old value as it was.
        if (!success || !tmp.exists()) {
            tmp.delete()
            return
        }
        val target = valueFile(key)
        // The old value is deleted before the rename, so a failed rename leaves the key without a
        // value file.
        target.delete()
        if (!tmp.renameTo(target)) throw IOException("cannot commit $key")
        val newSize = target.length()
        // Example: a key stored at 300 bytes and rewritten at 500 adds 200 to size. A new key adds
        // its full length.
        size += newSize - (entries.put(key, newSize) ?: 0L)
        journal?.write("CLEAN $key $newSize\n")
        trimToSize()
    }

    @Synchronized
    fun remove(key: String): Boolean {
        val length = entries.remove(key) ?: return false
        valueFile(key).delete()
        size -= length
        journal?.write("REMOVE $key\n")
        return true
    }

    @Synchronized
    fun flush() {
        checkOpen()
        trimToSize()
        journal?.flush()
    }

    @Synchronized
    fun close() {
        val writer = journal ?: return
        trimToSize()
        writer.close()
        journal = null
    }

    internal fun tempFile(key: String) = File(directory, "$key.tmp")

    private fun valueFile(key: String) = File(directory, key)

    private fun trimToSize() {
        // Removes entries from the least recently used end until the total fits. The entry just
        // committed is removed too if it alone exceeds maxSize. The listener hears each key
        // dropped this way.
        while (size > maxSize) {
            val eldest = entries.keys.firstOrNull() ?: break
            remove(eldest)
            listener?.onEntryRemoved(eldest)
        }
    }

    private fun checkOpen() {
        check(journal != null) { "cache is closed" }
    }

    private fun readJournal(): Boolean {
        if (!journalFile.exists()) return false
        val lines = journalFile.readLines()
        // The first two lines have to be the magic text and this app version; anything else makes
        // open wipe the directory.
        if (lines.size < 2 || lines[0] != MAGIC || lines[1] != appVersion.toString()) return false
        for (line in lines.drop(2)) {
            val parts = line.split(" ")
            when {
                parts.size == 3 && parts[0] == "CLEAN" -> {
                    // A CLEAN line whose length does not parse rejects the whole journal.
                    val length = parts[2].toLongOrNull() ?: return false
                    size += length - (entries.put(parts[1], length) ?: 0L)
                }
                // Lines of any other form are skipped.
                parts.size == 2 && parts[0] == "REMOVE" -> entries.remove(parts[1])?.let { size -= it }
            }
        }
        return true
    }

    private fun openJournal(append: Boolean) {
        // Appending keeps the replayed lines. A new journal starts with the header, which is
        // flushed at once so the file is valid before any entry is written.
        journal = BufferedWriter(OutputStreamWriter(FileOutputStream(journalFile, append), Charsets.UTF_8))
        if (!append) {
            journal!!.write("$MAGIC\n$appVersion\n")
            journal!!.flush()
        }
    }

    companion object {
        const val JOURNAL = "journal"
        private const val MAGIC = "libcore.io.DiskLruCache"

        @JvmStatic
        @Throws(IOException::class)
        fun open(directory: File, appVersion: Int, maxSize: Long): DiskLruCache {
            // A maxSize of zero or less is refused with IllegalArgumentException.
            require(maxSize > 0) { "maxSize <= 0" }
            directory.mkdirs()
            val cache = DiskLruCache(directory, appVersion, maxSize)
            if (cache.readJournal()) {
                cache.openJournal(true)
            } else {
                // A journal of another version (or none) leaves nothing usable behind.
                cache.entries.clear()
                cache.size = 0
                // Deletes every file and folder in the directory, the old journal included, before
                // a fresh journal is written.
                directory.listFiles()?.forEach { it.deleteRecursively() }
                cache.openJournal(false)
            }
            return cache
        }
    }
}
