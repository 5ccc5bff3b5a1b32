package com.cyvilix.v3.networking

import coil.map.Mapper
import coil.request.Options

/**
 * Coil mapper that upgrades image URLs to HTTPS at load time. http:// URLs on
 * approved hosts are left unchanged; a null result means the data is kept as is.
 */
class HttpsImageUrlMapper : Mapper<String, String> {
    override fun map(data: String, options: Options): String? = upgrade(data)

    companion object {
        fun upgrade(data: String): String? {
            val trimmed = data.trim()
            // Scheme-relative URLs are completed as HTTPS before any host check.
            if (trimmed.startsWith("//")) {
                return "https:$trimmed"
            }
            // The Globo channel logo from this source is replaced by the tv-logos copy.
            val oldLogoUri = runCatching { java.net.URI(trimmed) }.getOrNull()
            // A URL that fails to parse gives a null host and skips this replacement.
            if (oldLogoUri?.host?.lowercase() in setOf(
                    "fontedecanais.dev",
                    "www.fontedecanais.dev"
                ) &&
                oldLogoUri?.path.equals("/logos/canais/globo.png", ignoreCase = true)
            ) {
                return "https://raw.githubusercontent.com/tv-logo/tv-logos/main/countries/brazil/globo-br.png"
            }
            if (!trimmed.startsWith("http://", ignoreCase = true)) {
                return if (trimmed == data) null else trimmed
            }
            val host = runCatching { java.net.URI(trimmed).host }
                .getOrNull()
                ?.lowercase()
            // Suffix matching on ".site" accepts subdomains but not lookalikes such as
            // "evilcdn-one.example".
            if (host != null && approvedHttpHosts.any { site -> host == site || host.endsWith(".$site") }) {
                return if (trimmed == data) null else trimmed
            }
            // Any other http:// URL is rewritten to https://.
            return "https://" + trimmed.substring("http://".length)
        }

        /** Hosts (and their subdomains) whose http:// image URLs are kept as is. */
        private val approvedHttpHosts = setOf(
            "cdn-one.example",
            "cdn-two.example",
            "cdn-three.example",
            "cdn-four.example",
            "cdn-five.example",
            "cdn-six.example",
            "cdn-seven.example",
        )
    }
}
