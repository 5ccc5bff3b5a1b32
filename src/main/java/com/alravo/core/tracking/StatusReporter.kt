/*
 * Schedules a single HeartbeatTask run on a daemon Timer after intervalMillis. start, restart and
 * stop run under one lock, and running blocks a second start. restart replaces any pending task,
 * which pushes the next run a full interval out. stop cancels and drops the timer, and schedule
 * creates a new one lazily.
 */
package com.alravo.core.tracking

import java.util.Timer
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class StatusReporter(val intervalMillis: Long, @JvmField val onReport: () -> Unit) {
    @JvmField
    @Volatile
    var running: Boolean = false
    var timer: Timer? = null
    var task: HeartbeatTask? = null
    @JvmField
    val lock = ReentrantLock()

    fun start() {
        lock.withLock {
            if (running) {
                return
            }
            running = true
            schedule()
        }
    }

    fun restart() {
        lock.withLock {
            if (!running) {
                return
            }
            task?.cancel()
            task = null
            schedule()
        }
    }

    /**
     * Takes no lock itself, but start and restart call it while holding the lock.
     */
    fun schedule() {
        if (timer == null) {
            timer = Timer("StatusReporterTimer", true)
        }
        val newTask = HeartbeatTask(this)
        task = newTask
        try {
            // Any exception from scheduling, such as from a cancelled timer, is printed and
            // swallowed, so task stays set even though it was never scheduled.
            timer?.schedule(newTask, intervalMillis)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stop() {
        lock.withLock {
            if (!running) {
                return
            }
            running = false
            task?.cancel()
            task = null
            timer?.cancel()
            timer = null
        }
    }
}
