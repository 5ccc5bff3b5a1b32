/*
 * Holds each endpoint's minimum signature version in a map that lasts only as long as this
 * instance.
 */
package com.cyvilix.v3.networking

/** Non-persistent SignatureStore kept in memory. */
class InMemorySignatureStore : SignatureStore {
    private val versions = HashMap<String, Long>()

    /**
     * An endpoint that was never set reports 0.
     */
    override suspend fun minVersion(endpoint: String): Long = versions[endpoint] ?: 0L

    override suspend fun setMinVersion(endpoint: String, value: Long) {
        versions[endpoint] = value
    }
}
