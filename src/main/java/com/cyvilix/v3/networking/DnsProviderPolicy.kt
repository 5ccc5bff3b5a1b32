/*
 * Turns a stored DNS choice into one of five canonical labels, then derives a resolver fallback
 * order and a lowercase telemetry tag from that label. orderFor and telemetryName both normalize
 * first, so null, blank or unknown text acts like PROTECTED_AUTO.
 */
package com.cyvilix.v3.networking

internal object DnsProviderPolicy {
    const val PROTECTED_AUTO = "Automático protegido"
    const val CLOUDFLARE = "Cloudflare (1.1.1.1)"
    const val GOOGLE = "Google (8.8.8.8)"
    const val QUAD9 = "Quad9 (9.9.9.9)"
    const val SYSTEM = "DNS do sistema"

    fun normalize(value: String?): String {
        val trimmed = value?.trim()
        return when (trimmed) {
            CLOUDFLARE, GOOGLE, QUAD9, SYSTEM, PROTECTED_AUTO ->
                trimmed
            "", "Automático (sistema)",
            "Automático protegido",
            null ->
                PROTECTED_AUTO
            else -> PROTECTED_AUTO
        }
    }

    fun orderFor(value: String?): List<String> {
        return when (normalize(value)) {
            CLOUDFLARE -> listOf(CLOUDFLARE, GOOGLE, QUAD9)
            GOOGLE -> listOf(GOOGLE, CLOUDFLARE, QUAD9)
            QUAD9 -> listOf(QUAD9, CLOUDFLARE, GOOGLE)
            // Only SYSTEM gets an empty order; every other label yields three resolvers.
            SYSTEM -> emptyList()
            else -> listOf(CLOUDFLARE, GOOGLE, QUAD9)
        }
    }

    fun telemetryName(value: String?): String = when (normalize(value)) {
        CLOUDFLARE -> "cloudflare"
        GOOGLE -> "google"
        QUAD9 -> "quad9"
        SYSTEM -> "system"
        else -> "protected_auto"
    }
}
