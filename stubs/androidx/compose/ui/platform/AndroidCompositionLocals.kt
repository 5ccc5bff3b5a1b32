// Stand-in for Compose for Android's LocalContext and LocalConfiguration (Compose for Android is
// not served here; the desktop Compose jars lack both). androidx.activity.compose.setContent
// provides them from the activity that hosts the composition.
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

val LocalConfiguration = compositionLocalOf<Configuration> { error("CompositionLocal LocalConfiguration not present") }
