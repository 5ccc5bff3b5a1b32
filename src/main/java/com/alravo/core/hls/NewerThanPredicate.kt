/*
 * Function object that returns true for values strictly greater than sn.
 */
package com.alravo.core.hls

internal class NewerThanPredicate(private val sn: Long) : (Long) -> Boolean {
  override fun invoke(value: Long): Boolean = value > sn
}
