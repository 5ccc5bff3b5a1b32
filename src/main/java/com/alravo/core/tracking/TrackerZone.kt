/*
 * Lists the four tracker zones, in a fixed declaration order.
 */
package com.alravo.core.tracking

enum class TrackerZone {
    USA,
    Europe,
    HongKong,
    China,
}
