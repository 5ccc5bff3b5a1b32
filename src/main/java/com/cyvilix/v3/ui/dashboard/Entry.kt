package com.cyvilix.v3.ui.dashboard

/**
 * One row of the category picker; equality compares id, name and count.
 */
internal data class Entry(val id: String, val name: String, val count: Int)
