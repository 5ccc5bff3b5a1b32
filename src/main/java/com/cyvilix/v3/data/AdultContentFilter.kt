package com.cyvilix.v3.data

/** Recognises adult categories and titles by the words panels use for them. */
object AdultContentFilter {
    /**
     * Case-insensitive: words starting with adult, porn or erotic/erótic, whole-word xxx, and 18+
     * or +18.
     */
    private val words = Regex("""(?i)(\badult|\bxxx\b|\bporn|\ber[oó]tic|\+\s?18\b|\b18\s?\+)""")

    /**
     * A null name is never adult.
     */
    fun isAdultCategoryName(name: String?): Boolean = name != null && words.containsMatchIn(name)
}
