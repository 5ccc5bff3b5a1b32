package com.cyvilix.v3.ui.design.tokens

/**
 * Focus/hover scale targets (dimensionless multipliers, for `Modifier.scale`).
 */
object IzFocusScale {
    const val Rest = 1f
    /**
     * Card and Sidebar are both 1.08f, so focused cards and rail items grow 8%.
     */
    const val Card = 1.08f      // dynamic cards
    const val Sidebar = 1.08f   // left rail nav
    const val Button = 1.03f    // buttons & tabs
}
