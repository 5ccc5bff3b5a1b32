// Stand-in for the window that Compose for Android draws an activity's content into (Compose for
// Android is not served here): a desktop Compose scene the size of the activity's display, drawn
// with Skia off screen. It provides what the Android host would (LocalContext, LocalConfiguration,
// the lifecycle owner, the back dispatcher) and lets the device stand-in draw a
// frame, read the semantics of what is on screen, tap, and press Back.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.backhandler.BackGestureDispatcher
import androidx.compose.ui.backhandler.LocalBackGestureDispatcher
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface

@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
class ActivityComposeScene internal constructor(activity: ComponentActivity, content: @Composable () -> Unit) {
    private val metrics = activity.resources.displayMetrics
    val width: Int = metrics.widthPixels
    val height: Int = metrics.heightPixels
    private val semanticsOwners = mutableListOf<SemanticsOwner>()

    private val backDispatcher = object : BackGestureDispatcher() {
        fun back(): Boolean {
            val listener = activeListener ?: return false
            listener.onStarted()
            listener.onCompleted()
            return true
        }
    }

    private val platformContext = object : PlatformContext by PlatformContext.Empty {
        override val windowInfo: WindowInfo = object : WindowInfo {
            override val isWindowFocused = true
            override val containerSize = IntSize(width, height)
        }
        override val semanticsOwnerListener = object : PlatformContext.SemanticsOwnerListener {
            override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) { semanticsOwners += semanticsOwner }
            override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) { semanticsOwners -= semanticsOwner }
            override fun onSemanticsChange(semanticsOwner: SemanticsOwner) = Unit
            override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) = Unit
        }
    }

    // Effects and recompositions run on the activity's main looper, as on a device.
    private val scene = CanvasLayersComposeScene(
        density = Density(metrics.density),
        size = IntSize(width, height),
        coroutineContext = Dispatchers.Main,
        platformContext = platformContext,
    )
    private val surface = Surface.makeRasterN32Premul(width, height)

    init {
        scene.setContent {
            // The configuration is taken once here, whereas on Android LocalConfiguration follows
            // each configuration change.
            CompositionLocalProvider(
                LocalContext provides activity,
                LocalConfiguration provides activity.resources.configuration,
                LocalLifecycleOwner provides activity,
                LocalBackGestureDispatcher provides backDispatcher,
                content = content,
            )
        }
    }

    /** Draws the frame at [nanoTime] (the time animations see) and returns the screen. */
    fun render(nanoTime: Long): Image {
        surface.canvas.clear(0xFF000000.toInt())
        scene.render(surface.canvas.asComposeCanvas(), nanoTime)
        return surface.makeImageSnapshot()
    }

    /** The semantics nodes on screen, each layer's tree in drawing order. */
    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
        return out
    }

    /** A finger press and release at [position], in pixels. */
    fun tap(position: Offset) {
        scene.sendPointerEvent(PointerEventType.Press, position)
        scene.sendPointerEvent(PointerEventType.Release, position)
    }

    /** Hands Back to the innermost enabled back handler; false when none takes it. */
    fun dispatchBack(): Boolean = backDispatcher.back()

    fun close() {
        scene.close()
        surface.close()
    }
}
