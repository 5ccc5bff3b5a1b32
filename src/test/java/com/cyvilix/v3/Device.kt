package com.cyvilix.v3

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.toSize
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import xtream.XtreamPanelServer

/**
 * The device stand-in: launches MainActivity under Robolectric on a phone-sized screen (`tv` as the
 * argument: a TV-sized one) and reads commands on standard input (`tap TEXT`, `tap X Y`,
 * `type TEXT`, `pick PATH`, `back`, `restart`, `wait MS`, `quit`). After each command it writes the
 * screen to a PNG and prints its path and the texts on screen.
 * Start: `mvn -q test-compile exec:java [-Dexec.args=tv]`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class Device {
    @Test
    fun run() {
        // Port 0 lets the system pick a free port.
        val panel = XtreamPanelServer.start(0, File(XtreamPanelServer.SAMPLE_CATALOG))
        println("Xtream panel stand-in: ${panel.address} (sample account demo / demo)")
        // Falls back to the phone size when the test runs without main.
        RuntimeEnvironment.setQualifiers(System.getProperty(QUALIFIERS_PROPERTY, PHONE))
        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var activity = controller.get()
        var screen = DeviceScreen(activity)
        screen.advance(400)
        screen.show()
        // Ends at the end of input, when readLine returns null.
        for (line in generateSequence(::readLine)) {
            val command = line.substringBefore(' ').trim()
            // Empty when the line has no space.
            val argument = line.substringAfter(' ', "").trim()
            // "tap 100 200" parses to two numbers and taps that point; "tap OK" parses to [null]
            // and taps by text.
            val point = argument.split(' ').map { it.toFloatOrNull() }
            when (command) {
                "tap" -> if (point.size == 2 && null !in point) activity.composeScene!!.tap(Offset(point[0]!!, point[1]!!))
                    else if (!screen.tap(argument)) println("no \"$argument\" on screen")
                "type" -> if (!screen.type(argument)) println("no focused text field")
                "pick" -> if (!pick(activity, File(argument).absoluteFile)) println("no file picker open")
                "back" -> activity.onBackPressed()
                "restart" -> {
                    // Same application, so the saved playlists and the last-playlist choice stay.
                    activity.finish()
                    // The old activity goes through its whole lifecycle before the new one is
                    // built in the same application.
                    controller.pause().stop().destroy()
                    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                    activity = controller.get()
                    screen = DeviceScreen(activity)
                    screen.advance(400)
                }
                "wait" -> screen.advance(argument.toLongOrNull() ?: 0)
                "quit" -> return
                "" -> continue
                else -> { println("commands: tap TEXT, tap X Y, type TEXT, pick PATH, back, restart, wait MS, quit"); continue }
            }
            // Every command except wait gets a second of frames to settle; wait has already
            // advanced its own time.
            if (command != "wait") screen.advance(SETTLE_MS)
            // Going back on the last screen finishes the activity, and that ends the run.
            if (activity.isFinishing) { println("activity finished"); return }
            screen.show()
        }
    }

    /** Answers the pending document picker with [file], as the system picker would. */
    private fun pick(activity: Activity, file: File): Boolean {
        // Returns false when no activity was started for a result.
        val request = shadowOf(activity).nextStartedActivityForResult ?: return false
        if (request.intent.action != Intent.ACTION_OPEN_DOCUMENT) return false
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return true
    }

    companion object {
        /** The screen size, set from main: the test runs in Robolectric's sandbox, not beside main. */
        private const val QUALIFIERS_PROPERTY = "cyvilix.device.qualifiers"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(QUALIFIERS_PROPERTY, if (args.firstOrNull() == "tv") TV else PHONE)
            // These are set before the test runs, so the application sees them when it starts.
            val tracker = com.alravo.standin.TrackerStandIn().start() // the app's P2P engine announces here
            System.setProperty(CyviLixApp.PROPERTY_TRACKER, tracker.announceUrl); System.setProperty(CyviLixApp.PROPERTY_SIGNAL, tracker.signalUrl)
            val config = configapi.ConfigApiServer().start() // unsigned: the app refuses it and keeps P2P off
            System.setProperty(com.cyvilix.v3.networking.ServiceDiscoveryManager.BOOTSTRAP_PROPERTY, config.address)
            println("Config API stand-in: ${config.address}")
            // Runs through JUnit, so Robolectric's runner builds the sandbox.
            val result = JUnitCore.runClasses(Device::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** Phone size: 360 x 780 dp at 2x. */
const val PHONE = "w360dp-h780dp-xhdpi"

/** TV size: 1280 x 720 dp at 1x. */
const val TV = "w1280dp-h720dp-mdpi"
private const val SETTLE_MS = 1000L
/**
 * About one frame at 60 fps.
 */
private const val FRAME_MS = 16L

/** The number of the next screen's PNG, counted across restarts. */
private var shots = 0

/** Drives the activity's compose scene: frames in step with the main looper's clock, taps, text. */
class DeviceScreen(private val activity: ComponentActivity) {
    /**
     * Frame time in nanoseconds, starting at 0 and only moving forward with advance.
     */
    private var nanoTime = 0L

    /** Runs [millis] of frames; the main looper's clock and the animation clock move together. */
    fun advance(millis: Long) {
        var left = millis
        while (left > 0) {
            // The last step can be shorter: advance(50) runs steps of 16, 16, 16 and 2 ms.
            val step = minOf(FRAME_MS, left)
            // Room answers on its own threads; give them a moment before the looper runs the replies.
            Thread.sleep(2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            // Milliseconds become nanoseconds: 16 ms is 16 000 000 ns.
            nanoTime += step * 1_000_000
            scene().render(nanoTime)
            left -= step
        }
    }

    fun nodes(): List<SemanticsNode> = scene().nodes()

    /** The texts on screen, in drawing order. */
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }.filter { it.isNotBlank() }

    fun has(text: String): Boolean = texts().any { it == text }

    fun hasDescription(description: String): Boolean =
        nodes().any { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /**
     * Taps the middle of the first node showing [text] (a whole text first, else a part of one),
     * on screen first, else scrolled into view as a user scrolls to it.
     */
    fun tap(text: String): Boolean {
        val labels = nodes().map { node ->
            node to (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
        }
        // Nodes on screen are tried first, and within each pass an exact match beats a partial
        // one; so a partial match on screen wins over an exact match off screen.
        val node = listOf(labels.filter { !it.first.boundsInWindow.isEmpty }, labels).firstNotNullOfOrNull { candidates ->
            candidates.firstOrNull { (_, l) -> l.any { it == text } }?.first
                ?: candidates.firstOrNull { (_, l) -> l.any { it.contains(text, ignoreCase = true) } }?.first
        } ?: return false
        if (node.boundsInWindow.isEmpty) scrollIntoView(node)
        // Still off screen after scrolling: the tap fails.
        if (node.boundsInWindow.isEmpty) return false
        scene().tap(node.boundsInWindow.center)
        return true
    }

    /**
     * Scrolls each scrollable parent of [node], innermost first, until the node lies in the part of
     * it that shows. The scroll is animated: it runs its frames before the next parent is measured.
     */
    private fun scrollIntoView(node: SemanticsNode) {
        // Parents that can't scroll are skipped.
        generateSequence(node.parent) { it.parent }.forEach { parent ->
            val scrollBy = parent.config.getOrNull(SemanticsActions.ScrollBy)?.action ?: return@forEach
            // Read again for every parent, because an inner scroll has already moved the node.
            val item = Rect(node.positionInRoot, node.size.toSize())
            val view = parent.boundsInRoot
            scrollBy(offset(item.left, item.right, view.left, view.right), offset(item.top, item.bottom, view.top, view.bottom))
            advance(SETTLE_MS)
        }
    }

    /** How far to scroll so that [start]..[end] lies in [viewStart]..[viewEnd], its start first. */
    private fun offset(start: Float, end: Float, viewStart: Float, viewEnd: Float): Float = when {
        start < viewStart -> start - viewStart
        // Item 900..1000 in view 0..780 scrolls by min(220, 900) = 220; an item taller than the
        // view, 100..1000, scrolls by 100, so its start lines up with the view's start.
        end > viewEnd -> minOf(end - viewEnd, start - viewStart)
        else -> 0f
    }

    /** Types [text] at the cursor of the focused text field. */
    fun type(text: String): Boolean {
        val field = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: return false
        // Inserting at the cursor is preferred; without that action, the text is appended through
        // SetText.
        field.config.getOrNull(SemanticsActions.InsertTextAtCursor)?.action?.let { return it(AnnotatedString(text)) }
        val current = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        return field.config.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(current + text)) ?: false
    }

    /** Writes the screen to a PNG and prints its path and the texts on screen. */
    fun show() {
        val file = File("target/device/screen-${shots++}.png").absoluteFile
        file.parentFile.mkdirs()
        // Renders at the same frame time, so taking a screenshot doesn't move any animation
        // forward.
        file.writeBytes(scene().render(nanoTime).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        println("screen: $file")
        texts().forEach { println("  $it") }
        // Flushed so a process driving standard input sees the output right away.
        System.out.flush()
    }

    private fun scene() = checkNotNull(activity.composeScene) { "the activity has no content" }
}
