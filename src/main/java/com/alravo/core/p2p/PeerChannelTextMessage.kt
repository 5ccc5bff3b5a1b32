/*
 * Task that parses a received text message as a JSON object and hands it to the listener, using an
 * empty object when parsing yields null.
 */
package com.alravo.core.p2p

import com.google.gson.JsonObject
import com.alravo.core.utils.GsonHelper

internal class PeerChannelTextMessage(private val peer: PeerChannel, private val msg: String) : () -> Unit {

    override fun invoke() {
        peer.listener?.didReceiveJSONMessage(
            JsonObject::class.java.let {
                GsonHelper.fromJson(msg, it) ?: JsonObject()
            }
        )
    }
}
