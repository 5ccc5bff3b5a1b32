/*
 * Requests and releases media audio focus, turning focus changes into the pause and resume
 * callbacks. It uses the request-object API on Android 8.0 and later and the older listener API
 * below that, and release takes the same branch as request.
 */
package com.cyvilix.v3.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

class PlayerAudioFocus(private val context: Context, private val onPause: () -> Unit, private val onResume: () -> Unit) {
    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var request: AudioFocusRequest? = null
    /**
     * Every kind of focus loss pauses, including the duckable kind; only a gain resumes.
     */
    private val listener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_GAIN -> onResume()
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> onPause()
        }
    }

    @Suppress("DEPRECATION")
    fun request(): Boolean = if (Build.VERSION.SDK_INT >= 26) {
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()
        // The built request is kept because abandoning focus on API 26 and later needs that same
        // object.
        request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs).setOnAudioFocusChangeListener(listener).setAcceptsDelayedFocusGain(true).build()
        audioManager.requestAudioFocus(request!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    } else {
        audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    @Suppress("DEPRECATION")
    fun release() {
        // Clearing the stored request makes a second release a no-op.
        if (Build.VERSION.SDK_INT >= 26) { request?.let(audioManager::abandonAudioFocusRequest); request = null }
        else { audioManager.abandonAudioFocus(listener) }
    }
}
