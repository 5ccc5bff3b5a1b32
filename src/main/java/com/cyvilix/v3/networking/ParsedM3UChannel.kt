package com.cyvilix.v3.networking

/**
 * One entry of an M3U playlist: the #EXTINF attributes, the user agent its stream asks for, and
 * its stream url (blank when the #EXTINF had no url line after it). Missing or empty attributes
 * are null.
 */
data class ParsedM3UChannel(
    val name: String,
    val url: String,
    val tvgId: String? = null,
    val tvgName: String? = null,
    val tvgLogo: String? = null,
    val tvgCountry: String? = null,
    val groupTitle: String? = null,
    val userAgent: String? = null,
)
