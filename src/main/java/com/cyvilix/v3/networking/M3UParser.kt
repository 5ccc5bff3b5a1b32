package com.cyvilix.v3.networking

/** A parsed playlist: its channels in file order and the EPG url of its header ("" when none). */
data class ParsedM3U(val channels: List<ParsedM3UChannel>, val epgUrl: String)

/**
 * Reads extended M3U text: the `#EXTM3U` header (`url-tvg` or `x-tvg-url` for the EPG), each
 * `#EXTINF:<duration> key="value"…,<name>` line, `#EXTVLCOPT:http-user-agent=` lines, and the url
 * line that ends an entry. A url with no #EXTINF before it becomes a channel named by its url.
 */
object M3UParser {
    /**
     * Only double-quoted values match. key=value without quotes is ignored, and keys may hold
     * letters, digits, '_' and '-'.
     */
    private val ATTRIBUTE = Regex("""([A-Za-z0-9_-]+)\s*=\s*"([^"]*)"""")
    private const val USER_AGENT_OPTION = "#EXTVLCOPT:http-user-agent="

    fun parse(text: String): ParsedM3U {
        val channels = mutableListOf<ParsedM3UChannel>()
        var epgUrl = ""
        var pending: ParsedM3UChannel? = null
        var pendingUserAgent: String? = null
        // An #EXTVLCOPT user agent overrides the entry's own user-agent attribute.
        fun add(entry: ParsedM3UChannel, url: String) {
            channels += entry.copy(url = url, userAgent = pendingUserAgent ?: entry.userAgent)
        }

        // Drops a leading byte-order mark so the first line can still match #EXTM3U. Trimming also
        // removes indentation.
        text.removePrefix("\uFEFF").lineSequence().map(String::trim).forEach { line ->
            when {
                line.isEmpty() -> Unit
                line.startsWith("#EXTM3U", ignoreCase = true) -> {
                    val header = attributes(line)
                    // url-tvg wins over x-tvg-url. A later header without either keeps the url
                    // found earlier.
                    epgUrl = header["url-tvg"] ?: header["x-tvg-url"] ?: epgUrl
                }
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    // An #EXTINF still waiting for its url is kept with a blank one.
                    pending?.let { add(it, "") }
                    pending = extinf(line)
                    // Clearing it here means an #EXTVLCOPT counts only when it comes after its
                    // #EXTINF and before the url line.
                    pendingUserAgent = null
                }
                line.startsWith(USER_AGENT_OPTION, ignoreCase = true) ->
                    pendingUserAgent = line.substring(USER_AGENT_OPTION.length).trim().ifEmpty { null }
                // Other directives and comment lines are skipped.
                line.startsWith("#") -> Unit
                else -> {
                    add(pending ?: ParsedM3UChannel(name = line, url = ""), line)
                    pending = null
                    pendingUserAgent = null
                }
            }
        }
        // Keeps a final #EXTINF that no url line followed, with a blank url.
        pending?.let { add(it, "") }
        return ParsedM3U(channels, epgUrl)
    }

    private fun extinf(line: String): ParsedM3UChannel {
        val attrs = attributes(line)
        // The name follows the first comma outside a quoted attribute value.
        var quoted = false
        // With no unquoted comma the name is empty and falls back to tvg-name, then to "".
        var nameStart = line.length
        // For #EXTINF:-1 group-title="A, B",News the comma inside the quotes is skipped, so the
        // name is "News".
        for (i in line.indices) {
            when (line[i]) {
                '"' -> quoted = !quoted
                ',' -> if (!quoted) { nameStart = i + 1; break }
            }
        }
        val name = line.substring(nameStart).trim()
        return ParsedM3UChannel(
            name = name.ifEmpty { attrs["tvg-name"].orEmpty() },
            url = "",
            tvgId = attrs["tvg-id"],
            tvgName = attrs["tvg-name"],
            tvgLogo = attrs["tvg-logo"],
            tvgCountry = attrs["tvg-country"],
            groupTitle = attrs["group-title"],
            userAgent = attrs["user-agent"] ?: attrs["http-user-agent"],
        )
    }

    /** Quoted key="value" pairs, keys lower-cased; empty values are left out. */
    private fun attributes(line: String): Map<String, String> =
        ATTRIBUTE.findAll(line)
            .map { it.groupValues[1].lowercase() to it.groupValues[2].trim() }
            .filter { it.second.isNotEmpty() }
            .toMap()
}
