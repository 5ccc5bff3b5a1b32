/*
 * Lists the badge styles that IzBadge maps to color pairs.
 */
package com.cyvilix.v3.ui.design.components

enum class IzBadgeKind { Live, Info, Warning }
