package com.cyvilix.v3.ui.design.tokens

/**
 * Motion durations in ms; easings are applied at the animation call-site.
 */
object IzMotion {
    const val Fast = 150
    const val Normal = 200
    const val Sidebar = 180
    const val SidebarFocus = 130
    /**
     * Max 300 ms caps durations; Sidebar 180 lies between Fast 150 and Normal 200.
     */
    const val Max = 300
}
