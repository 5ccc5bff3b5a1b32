package com.cyvilix.v3.player

/**
 * Supplies the current loopback rearm generation of [manager].
 */
internal class CurrentLoopbackRearmGeneration(
    private val manager: SwarmCloudManager
) : () -> Int {
    /**
     * Reads the generation on every call, so a holder of this function always sees the current
     * value rather than one captured at creation.
     */
    override fun invoke(): Int = manager.loopbackRearmGeneration()
}
