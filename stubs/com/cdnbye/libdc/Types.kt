/*
 * Stand-in for the native libdc WebRTC data channel library (com.cdnbye.libdc), which is not
 * served by any registry: the enums, ICE server and configuration types the P2P engine names.
 * Only the members the engine calls are here.
 */
package com.cdnbye.libdc

enum class IceState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

enum class SignalingState { STABLE, HAVELOCALOFFER, HAVEREMOTEOFFER, HAVELOCALPRANSWER, HAVEREMOTEPRANSWER }

enum class GatheringState { NEW, INPROGRESS, COMPLETE }

enum class DescriptionType { OFFER, ANSWER }

enum class IceServerType { STUN, TURN }

enum class IceServerRelayType { TURNUDP, TURNTCP, TURNTLS }

class IceServer(
    val url: String?,
    val hostname: String?,
    val port: Short,
    val type: IceServerType,
    val username: String?,
    val password: String?,
    val relayType: IceServerRelayType,
)

/** ICE servers are kept but not used: peers on this stand-in meet over loopback sockets. */
class Configuration(val iceServers: List<IceServer>)

class Description(val type: DescriptionType, val sdp: String)

interface DcMessageCallback {
    fun onBinary(msg: ByteArray)
    fun onText(msg: String)
}

object LibDC {
    fun rtcConfiguration(iceServers: List<IceServer>): Configuration = Configuration(iceServers)

    fun rtcIceServer(url: String): IceServer =
        IceServer(url, null, 0, IceServerType.STUN, null, null, IceServerRelayType.TURNUDP)

    fun version(): String = "loopback-standin"
}

/** Opens the (single) data channel of [this] connection, which starts negotiation. */
fun PeerConnection.createDataChannel(label: String): DataChannel = openDataChannel(label)
