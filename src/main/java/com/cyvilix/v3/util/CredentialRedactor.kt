package com.cyvilix.v3.util

/** Masks Xtream credentials in text meant for logs: URL paths and username/password queries. */
object CredentialRedactor {
    private const val MASK = "***"
    private val path = Regex("""/(live|movie|series|timeshift)/[^/\s]+/[^/\s]+/""")
    private val query = Regex("""(?i)\b(username|password)=[^&\s]*""")

    fun redact(text: String): String = text
        .replace(path) { "/${it.groupValues[1]}/$MASK/$MASK/" }
        .replace(query) { "${it.groupValues[1]}=$MASK" }
}
