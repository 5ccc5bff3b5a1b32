// Stand-in for androidx.activity's ComponentActivity (Google's registry is not reachable here, and
// Compose for Android is not served): an android.app.Activity (Robolectric's android-all) that is
// also the LifecycleOwner of the composition that setContent hosts, sends
// Back to that composition's back handlers first, and routes activity results to the launchers
// that rememberLauncherForActivityResult registered.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.ActivityComposeScene
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    /** The scene that setContent composes into: the window's content, as the device draws it. */
    var composeScene: ActivityComposeScene? = null
        internal set

    private val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    private var nextRequestCode = 0x10000

    internal fun registerForResult(callback: (Int, Intent?) -> Unit): Int {
        val requestCode = nextRequestCode++ and 0xFFFF
        resultCallbacks[requestCode] = callback
        return requestCode
    }

    internal fun unregisterForResult(requestCode: Int) {
        resultCallbacks.remove(requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        composeScene?.close()
        composeScene = null
        super.onDestroy()
    }

    /**
     * androidx sends Back through its OnBackPressedDispatcher. This stub asks the compose scene
     * first, then falls back to Activity.
     */
    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        // A composition's back handler (NavHost's pop, a screen's BackHandler) takes Back first.
        if (composeScene?.dispatchBack() == true) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks[requestCode]
        if (callback != null) callback(resultCode, data)
        else @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
    }
}
