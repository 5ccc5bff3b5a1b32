/*
 * Selects which colour, border and focus-ring set IzButton uses.
 */
package com.cyvilix.v3.ui.design.components

enum class IzButtonStyle {
    Primary,
    Secondary,
}
