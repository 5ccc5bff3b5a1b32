package com.cyvilix.v3.networking

/** A single candidate host for a logical service, with its priority and port. */
data class ServiceHost(
    val host: String,
    val priority: Int = 0,
    val port: Int = 443,
)
