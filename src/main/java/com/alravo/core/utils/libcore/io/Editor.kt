package com.alravo.core.utils.libcore.io

import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Writes the value of one entry; the value replaces the old one on [commit].
 */
class Editor internal constructor(private val cache: DiskLruCache, val key: String) {
    private var done = false

    /**
     * Each call truncates the temp file. The old value stays readable until commit.
     */
    fun newOutputStream(): OutputStream = FileOutputStream(cache.tempFile(key))

    fun commit() {
        // A second commit throws. An abort after a commit does nothing.
        check(!done) { "edit already completed" }
        done = true
        cache.completeEdit(key, true)
    }

    fun abort() {
        if (done) return
        done = true
        cache.completeEdit(key, false)
    }
}
