package com.cyvilix.v3.data.telemetry

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** What is playing now, kept in memory: one session per content id from start until stop. */
object PlaybackTelemetryState {
    data class Session(val type: String, val contentId: String, val title: String, val startedAt: Long)

    private val _sessions = MutableStateFlow<Map<String, Session>>(emptyMap())
    val sessions: StateFlow<Map<String, Session>> = _sessions.asStateFlow()

    fun start(type: String, contentId: String, title: String) {
        /**
         * Starting the same contentId again replaces its session and resets startedAt. update()
         * retries, so concurrent calls don't lose entries.
         */
        _sessions.update { it + (contentId to Session(type, contentId, title, System.currentTimeMillis())) }
    }

    fun stop(contentId: String) {
        // Stopping an id with no session leaves the map unchanged.
        _sessions.update { it - contentId }
    }
}
