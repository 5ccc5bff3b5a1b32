// Stand-in for androidx.activity.compose (setContent, BackHandler, rememberLauncherForActivityResult;
// Compose for Android is not served here). setContent composes with desktop Compose into the
// activity's ActivityComposeScene, providing LocalContext, LocalConfiguration, the lifecycle owner
// and the back dispatcher; BackHandler hands on to desktop Compose's back handler.
package androidx.activity.compose

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.LocalContext

/**
 * The parent argument is ignored in this stub, unlike androidx, where setContent uses it as the
 * parent composition context and reuses an existing content view. Here a second call closes the
 * old scene and composes from scratch.
 */
fun ComponentActivity.setContent(
    parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    composeScene?.close()
    composeScene = ActivityComposeScene(this, content)
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    androidx.compose.ui.backhandler.BackHandler(enabled, onBack)
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: ActivityResultContract<I, O>,
) {
    internal var requestCode = -1

    fun launch(input: I) {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val currentOnResult by rememberUpdatedState(onResult)
    val launcher = remember(activity, contract) { ManagedActivityResultLauncher(activity, contract) }
    DisposableEffect(launcher) {
        launcher.requestCode = activity.registerForResult { resultCode: Int, data: Intent? ->
            currentOnResult(contract.parseResult(resultCode, data))
        }
        onDispose { activity.unregisterForResult(launcher.requestCode) }
    }
    return launcher
}
