/*
 * Creates a cached thread pool of daemon threads named DoH-Resolver, which won't keep the JVM
 * alive.
 */
package com.alravo.core.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object DohExecutorFactory : () -> ExecutorService {
    override fun invoke() = Executors.newCachedThreadPool {
        Thread(it, "DoH-Resolver").apply {
            isDaemon = true
        }
    }
}
