/*
 * Links waiters to deliveries by key. register appends a SegmentWaiter to the shared list under
 * SegmentWaiter.lock, and deliver wakes every waiter on that key.
 */
package com.alravo.core.download

import com.alravo.core.segment.SegmentBase
import kotlin.concurrent.withLock

internal object SegmentWaitRegistry {
  fun register(key: String): SegmentWaiter {
    val waiter = SegmentWaiter(key)
    synchronized(SegmentWaiter.lock) {
      val list = SegmentWaiter.waiters.getOrPut(key) { mutableListOf() }
      list.add(waiter)
    }
    return waiter
  }

  fun deliver(key: String, obj: SegmentBase) {
    // The list is removed before anyone is signalled, so a later register for the key starts a new
    // list.
    val list = synchronized(SegmentWaiter.lock) { SegmentWaiter.waiters.remove(key) } ?: return
    for (waiter in list) {
      waiter.mutex.withLock {
        waiter.segment = obj
        waiter.condition.signalAll()
      }
    }
  }
}
