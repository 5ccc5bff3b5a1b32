// Stand-in for androidx.core's WindowCompat, WindowInsetsCompat and WindowInsetsControllerCompat
// (Google's registry is not reachable here). They hand on to the platform's WindowInsetsController,
// which every SDK this app runs on (Robolectric's android-all 35) has.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsets

object WindowCompat {
    @JvmStatic
    fun getInsetsController(window: Window, view: View): WindowInsetsControllerCompat =
        WindowInsetsControllerCompat(window, view)
}

class WindowInsetsControllerCompat(private val window: Window, private val view: View) {
    fun show(types: Int) {
        window.insetsController?.show(types)
    }

    fun hide(types: Int) {
        window.insetsController?.hide(types)
    }
}

class WindowInsetsCompat {
    object Type {
        @JvmStatic
        fun systemBars(): Int = WindowInsets.Type.systemBars()
    }
}
