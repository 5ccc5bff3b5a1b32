package com.cyvilix.v3.player

/**
 * Supplies the current loopback rearm generation of [receiver].
 */
internal class LoopbackRearmGenerationFunction(
    private val receiver: SwarmCloudManager
) : () -> Int {
    /**
     * Reads the generation on every call, so a holder of this function always sees the current
     * value rather than one captured at creation.
     */
    override fun invoke(): Int = receiver.loopbackRearmGeneration()
}
