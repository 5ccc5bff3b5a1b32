package com.cyvilix.v3.ui.design.tokens

/**
 * Opacity steps.
 *  - SkeletonLow/High: loading-placeholder breathing range.
 *  - ScrimHero: hero gradient scrim opacity.
 *  - Disabled: disabled surfaces/text.
 *  - Pressed: press-state overlay opacity for interactive controls.
 */
object IzOpacity {
    /**
     * Skeleton alpha breathes between 0.3 and 1; High must stay above Low.
     */
    const val SkeletonLow = 0.3f
    const val SkeletonHigh = 1f
    const val ScrimHero = 0.85f
    const val Disabled = 0.38f
    /**
     * Pressed 0.12 is an overlay alpha, far lighter than the 0.38 Disabled level.
     */
    const val Pressed = 0.12f
}
