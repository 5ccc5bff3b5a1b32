/*
 * Results a proxy health probe can report, including an open circuit.
 */
package com.cyvilix.v3.player

enum class ProxyHealth {
    AVAILABLE, UNAVAILABLE, TIMEOUT, TLS_ERROR, HTTP_ERROR, CIRCUIT_OPEN
}
