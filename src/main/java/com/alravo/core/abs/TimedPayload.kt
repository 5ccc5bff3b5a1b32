/*
 * Holds a string payload alongside a long timestamp, both read-only.
 */
package com.alravo.core.abs

class TimedPayload constructor(val timestamp: Long, val data: String)
