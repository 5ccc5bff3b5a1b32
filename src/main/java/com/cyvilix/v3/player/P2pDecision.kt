/*
 * Pairs the P2P allow/deny outcome with the reason that produced it.
 */
package com.cyvilix.v3.player

data class P2pDecision(val allowed: Boolean, val reason: P2pDecisionReason)
