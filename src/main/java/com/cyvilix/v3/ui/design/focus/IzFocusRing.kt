package com.cyvilix.v3.ui.design.focus

/**
 * Semantic focused-element ring colour, chosen by the surface the element sits on.
 */
enum class IzFocusRing { OnDark, OnPrimary }
