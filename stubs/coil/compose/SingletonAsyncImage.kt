// Stand-in for Coil 2's coil.compose.AsyncImage (see README).
package coil.compose

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

/**
 * No placeholder or error painters here, unlike Coil's AsyncImage.
 */
@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
) {
    Image(rememberAsyncImagePainter(model), contentDescription, modifier, alignment, contentScale)
}
