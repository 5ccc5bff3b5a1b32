/*
 * Describes one gesture's feedback value, which is a brightness level, a volume level or a
 * playback speed rate.
 */
package com.cyvilix.v3.ui.player

sealed class GestureFeedback {
    data class Brightness(val value: Float) : GestureFeedback()
    data class Volume(val value: Float) : GestureFeedback()
    data class Speed(val rate: Double) : GestureFeedback()
}
