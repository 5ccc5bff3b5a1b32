/*
 * Peer record read from tracker JSON. The intermediator field is mutable and, lacking an
 * annotation, maps by its field name.
 */
package com.alravo.core.tracking

import com.google.gson.annotations.SerializedName

data class Peer(
    @SerializedName("id") val id: String? = null,
    var intermediator: String? = null,
    @SerializedName("asn") val asn: String? = null,
    @SerializedName("country") val country: String? = null
)
