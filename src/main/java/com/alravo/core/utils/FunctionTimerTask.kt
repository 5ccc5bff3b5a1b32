/*
 * Wraps a lambda as a TimerTask, invoking it on every run.
 */
package com.alravo.core.utils

import java.util.TimerTask

class FunctionTimerTask(private val function: () -> Unit) : TimerTask() {
    override fun run() {
        function()
    }
}
