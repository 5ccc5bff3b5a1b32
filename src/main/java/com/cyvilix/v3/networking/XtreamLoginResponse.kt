/*
 * Models the panel's answer to a request that has no action. Every field is nullable with a null
 * default, so a panel that leaves out a field or a whole block still decodes.
 * XtreamApiClient.login rejects the account unless userInfo.auth is 1.
 */
package com.cyvilix.v3.networking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** player_api.php without an action: the account and the server it is on. */
@Serializable
data class XtreamLoginResponse(
    @SerialName("user_info") val userInfo: XtreamUserInfo? = null,
    @SerialName("server_info") val serverInfo: XtreamServerInfo? = null,
)

/**
 * The account block under user_info. auth must be 1 for login to accept the account; expDate and
 * createdAt stay as strings and are not parsed into dates here.
 */
@Serializable
data class XtreamUserInfo(
    @Serializable(with = FlexibleString::class) val username: String? = null,
    @Serializable(with = FlexibleInt::class) val auth: Int? = null,
    @Serializable(with = FlexibleString::class) val status: String? = null,
    @SerialName("exp_date") @Serializable(with = FlexibleString::class) val expDate: String? = null,
    @SerialName("is_trial") @Serializable(with = FlexibleInt::class) val isTrial: Int? = null,
    @SerialName("active_cons") @Serializable(with = FlexibleInt::class) val activeCons: Int? = null,
    @SerialName("max_connections") @Serializable(with = FlexibleInt::class) val maxConnections: Int? = null,
    @SerialName("created_at") @Serializable(with = FlexibleString::class) val createdAt: String? = null,
    @Serializable(with = FlexibleString::class) val message: String? = null,
)

/**
 * The server block under server_info. port, httpsPort and timestampNow are held as strings, so any
 * conversion to numbers is left to the code that reads them.
 */
@Serializable
data class XtreamServerInfo(
    @Serializable(with = FlexibleString::class) val url: String? = null,
    @Serializable(with = FlexibleString::class) val port: String? = null,
    @SerialName("https_port") @Serializable(with = FlexibleString::class) val httpsPort: String? = null,
    @SerialName("server_protocol") @Serializable(with = FlexibleString::class) val serverProtocol: String? = null,
    @Serializable(with = FlexibleString::class) val timezone: String? = null,
    @SerialName("timestamp_now") @Serializable(with = FlexibleString::class) val timestampNow: String? = null,
)
