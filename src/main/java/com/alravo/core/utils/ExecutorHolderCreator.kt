/*
 * Supplies a new ExecutorHolder each time it is invoked.
 */
package com.alravo.core.utils

internal object ExecutorHolderCreator : () -> ExecutorHolder {
    override fun invoke() = ExecutorHolder()
}
