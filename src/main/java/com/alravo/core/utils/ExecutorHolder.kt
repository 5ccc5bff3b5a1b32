/*
 * Runs background jobs on a pool of four daemon threads named p2p-worker. execute hands each job
 * straight to that pool, so while four jobs run, any further job waits in the pool's queue. The
 * threads never keep the process alive on their own.
 */
package com.alravo.core.utils

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The shared worker pool for background jobs (cache deletion, peer checks, reports).
 */
class ExecutorHolder : Executor {
    private val pool: ExecutorService = Executors.newFixedThreadPool(4) { r ->
        Thread(r, "p2p-worker").apply { isDaemon = true }
    }

    override fun execute(command: Runnable) = pool.execute(command)

    companion object {
        @JvmField
        val creator: () -> ExecutorHolder = ExecutorHolderCreator
        private val lazyInstance = ExecutorHolderLazy()

        @JvmStatic
        fun getInstance(): ExecutorHolder = lazyInstance.value as ExecutorHolder
    }
}
