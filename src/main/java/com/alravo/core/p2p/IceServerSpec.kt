/*
 * Value describing an ICE server; the full constructor is private, so outside callers can set only
 * the url.
 */
package com.alravo.core.p2p

data class IceServerSpec private constructor(
    val url: String?,
    val hostname: String?,
    val port: Short?,
    val username: String?,
    val password: String?
) {
    /**
     * Port becomes 0 rather than null; the other fields stay null.
     */
    constructor(url: String?) : this(url, null, 0, null, null)

    override fun toString(): String =
        "IceServer(url=$url, hostname=$hostname, port=$port, username=$username, password=$password)"
}
