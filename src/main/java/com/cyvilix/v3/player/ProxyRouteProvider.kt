/*
 * Builds and checks HTTPS URLs for a media proxy described by a ProxyEndpointConfig; nothing is
 * stored between calls. Each public function first passes the base URL through validatedHttpsBase,
 * which returns a trimmed base with no trailing slash, or null. playbackUrl and healthUrl append a
 * checked path to that base. isMediaUrlFor tests whether a given URL points at the media path of
 * the same host and port.
 */
package com.cyvilix.v3.player

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object ProxyRouteProvider {
    private val contentPattern = Regex("^[A-Za-z0-9._:-]{1,128}$")
    private val typePattern = Regex("^[a-z0-9_-]{1,32}$")

    fun playbackUrl(
        endpoint: ProxyEndpointConfig,
        platform: String,
        contentType: String,
        contentId: String,
    ): String? {
        // "vod" is renamed to "movie" before the type check, so the pattern is checked against the
        // renamed value.
        val normalizedType = when (contentType) {
            "vod" -> "movie"
            else -> contentType
        }
        // Any failed check gives null rather than an exception; for example, contentId "a/b" is
        // rejected because "/" is not an allowed character.
        if (!endpoint.enabled) return null
        if (!contentPattern.matches(contentId)) return null
        if (!typePattern.matches(normalizedType)) return null

        val base = validatedHttpsBase(endpoint.baseUrl) ?: return null
        // The platform value has no pattern check, so encoding is what keeps a "/" in it (sent as
        // %2F) from adding path segments.
        return "$base/v1/media/${encode(platform)}/${encode(normalizedType)}/${encode(contentId)}"
    }

    fun healthUrl(endpoint: ProxyEndpointConfig): String? {
        val base = validatedHttpsBase(endpoint.baseUrl) ?: return null
        val path = endpoint.healthPath.trim()
        // For example, "health" or "/a/../b" gives null, while " /health " is trimmed and gives
        // base + "/health".
        if (!path.startsWith('/') || path.contains("..") || path.contains('?') || path.contains('#')) {
            return null
        }
        return base + path
    }

    fun isMediaUrlFor(endpoint: ProxyEndpointConfig, value: String): Boolean {
        val base = validatedHttpsBase(endpoint.baseUrl) ?: return false
        // A value that cannot be parsed as a URI yields false instead of throwing.
        return runCatching {
            val baseUri = URI(base)
            val mediaUri = URI(value)
            mediaUri.scheme == "https" &&
                mediaUri.host.equals(baseUri.host, ignoreCase = true) &&
                (mediaUri.port.takeIf { it >= 0 } ?: 443) == (baseUri.port.takeIf { it >= 0 } ?: 443) &&
                mediaUri.path.startsWith("/v1/media/")
        }.getOrDefault(false)
    }

    // Accepts only plain https bases without credentials, query, fragment or a loopback host.
    private fun validatedHttpsBase(value: String): String? = runCatching {
        val uri = URI(value.trim())
        val host = uri.host
        val valid = uri.scheme == "https" &&
            !host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null &&
            !host.equals("localhost", ignoreCase = true) &&
            host != "127.0.0.1" &&
            host != "::1" &&
            host != "[::1]"
        // Trailing slashes are removed so the paths appended by callers, which start with "/",
        // never produce "//".
        if (valid) value.trim().trimEnd('/') else null
    }.getOrNull()

    /**
     * URLEncoder uses form encoding and turns spaces into "+", which a path does not read as a
     * space, so "+" is replaced with "%20".
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")
}
