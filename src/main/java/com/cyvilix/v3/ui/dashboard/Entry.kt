package com.cyvilix.v3.ui.dashboard

/**
 * Private to this file, so only code in Entry.kt can build or read it; equality compares id, name
 * and count.
 */
private data class Entry(val id: String, val name: String, val count: Int)
