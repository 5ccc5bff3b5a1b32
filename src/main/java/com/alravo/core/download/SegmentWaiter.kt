/*
 * Blocks a caller until a segment is delivered for its key or a timeout passes. Waiters sit in the
 * shared map guarded by lock, and the registry sets segment and signals condition while holding
 * mutex.
 */
package com.alravo.core.download

import com.alravo.core.segment.SegmentBase
import java.util.HashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class SegmentWaiter(private val key: String) {
  var segment: SegmentBase? = null
  val mutex = ReentrantLock()
  val condition: Condition = mutex.newCondition()

  fun await(timeoutMs: Long): SegmentBase? =
      mutex.withLock {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (segment == null) {
          val remaining = deadline - System.currentTimeMillis()
          // A false await means time ran out. A spurious wakeup loops back with a recomputed
          // remainder: a 500 ms wait woken at 200 ms waits 300 more.
          if (remaining <= 0 || !condition.await(remaining, TimeUnit.MILLISECONDS)) {
            break
          }
        }
        // A waiter that timed out leaves the map, which no delivery for its key will now empty.
        if (segment == null) synchronized(lock) {
          waiters[key]?.let { if (it.remove(this) && it.isEmpty()) waiters.remove(key) }
        }
        segment
      }

  companion object {
    val lock = Any()
    val waiters: MutableMap<String, MutableList<SegmentWaiter>> = HashMap()
  }
}
