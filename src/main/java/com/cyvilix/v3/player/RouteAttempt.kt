/*
 * Records one playback attempt on a MediaRoute with its timing, result and optional error or
 * fallback details. toLogLine prints it as key=value pairs, with "-" for null fields.
 */
package com.cyvilix.v3.player

data class RouteAttempt(
    val route: MediaRoute,
    val contentId: String,
    val startedAtMs: Long,
    val durationMs: Long,
    val result: String,
    val errorCode: String? = null,
    val fallbackReason: String? = null,
    val timedOut: Boolean = false,
) {
    fun toLogLine(): String =
        "route=$route content=$contentId dur=${durationMs}ms result=$result " +
            "code=${errorCode ?: "-"} fallback=${fallbackReason ?: "-"} timeout=$timedOut"
}
