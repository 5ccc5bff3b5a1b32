package com.alravo.core.utils

/**
 * Receives the engine's failures.
 */
fun interface ExceptionEmitterTarget {
    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun emit(e: EngineException)
}
