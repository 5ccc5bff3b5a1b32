package com.alravo.core.utils.decompact

/**
 * The token tables of the compact SDP form read by [CompactSdpCodec]: each code stands for the
 * SDP text it expands to.
 */
object SdpMappings {
    /** First character of a compact part: the SDP line it starts. */
    val lineTypes = mapOf(
        "v" to "v=",
        "o" to "o=",
        "s" to "s=",
        "t" to "t=",
        "m" to "m=",
        "c" to "c=",
        "a" to "a=",
        "b" to "b=",
    )

    /** Second character of an attribute part: the attribute's name. */
    val attributeNames = mapOf(
        "c" to "candidate:",
        "f" to "fingerprint:",
        "u" to "ice-ufrag:",
        "p" to "ice-pwd:",
        "s" to "sctp-port:",
        "x" to "max-message-size:",
        "m" to "mid:",
        "e" to "setup:",
        "g" to "group:",
        "w" to "msid-semantic:",
        "o" to "ice-options:",
    )

    /** Codes inside an m= line. */
    val mediaTokens = mapOf(
        "APP" to "application",
        "UDS" to "UDP/DTLS/SCTP",
        "WDC" to "webrtc-datachannel",
    )

    /**
     * Digit codes for the fingerprint hash. Each key must stay unique and must match what the
     * sending side encodes.
     */
    val hashFunctions = mapOf(
        "1" to "sha-1",
        "2" to "sha-256",
        "3" to "sha-384",
        "5" to "sha-512",
    )

    /**
     * Address types for the o= and c= lines.
     */
    val addressTypes = mapOf(
        "4" to "IP4",
        "6" to "IP6",
    )

    /**
     * Shorthands for three fixed addresses: the IPv4 wildcard, IPv4 loopback and the IPv6
     * wildcard.
     */
    val connectionAddresses = mapOf(
        "0" to "0.0.0.0",
        "L" to "127.0.0.1",
        "Z" to "::",
    )

    /** Codes standing for whole words of a candidate line. */
    val candidateTokens = mapOf(
        "U" to "udp",
        "T" to "tcp",
        "y" to "typ",
        "H" to "host",
        "S" to "srflx",
        "P" to "prflx",
        "R" to "relay",
        "ra" to "raddr",
        "rp" to "rport",
        "tt" to "tcptype",
        "ac" to "active",
        "pa" to "passive",
        "g" to "generation",
    )
}
