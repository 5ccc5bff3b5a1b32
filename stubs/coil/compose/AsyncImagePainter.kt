// Stand-in for Coil 2's coil.compose.rememberAsyncImagePainter (see README): loads off the main thread
// through the app-wide coil.Coil loader and paints nothing until the image arrives.
package coil.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import coil.Coil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberAsyncImagePainter(model: Any?): Painter {
    val bitmap by produceState<ImageBitmap?>(null, model) {
        value = withContext(Dispatchers.IO) { Coil.imageLoader().load(model) }
    }
    // Failed loads also paint transparent; Coil's AsyncImagePainter reports an Error state
    // instead.
    return remember(bitmap) { bitmap?.let(::BitmapPainter) ?: ColorPainter(Color.Transparent) }
}
