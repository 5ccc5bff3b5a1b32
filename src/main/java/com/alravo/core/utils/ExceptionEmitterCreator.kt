/*
 * Supplies a new ExceptionEmitterHolder each time it is invoked.
 */
package com.alravo.core.utils

internal object ExceptionEmitterCreator : () -> ExceptionEmitterHolder {
    override fun invoke() = ExceptionEmitterHolder()
}
