package com.alravo.core.utils

/**
 * A failure of the engine reported to the app through [ExceptionEmitterHolder].
 */
class EngineException : Exception {
    /**
     * message may be null. The cause form takes cause.toString() as its message.
     */
    constructor(message: String?) : super(message)
    constructor(cause: Throwable) : super(cause)
}
