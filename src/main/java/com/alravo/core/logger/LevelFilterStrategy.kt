package com.alravo.core.logger

import android.util.Log
import com.orhanobut.logger.LogStrategy

/**
 * Prints logs whose level is at least [minLevel] and at least [Log.WARN].
 */
class LevelFilterStrategy(private val minLevel: Int) : LogStrategy {
    override fun log(level: Int, tag: String?, message: String) {
        val ntag = tag ?: "P2P"
        // Both bounds apply: with minLevel 2, DEBUG and INFO are still dropped and only WARN and
        // above print.
        if (level >= minLevel && level >= Log.WARN) {
            Log.println(level, ntag, message)
        }
    }

}
