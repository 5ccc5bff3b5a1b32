// Stand-in for Coil 2's ImageLoader (see README): fetches an image over OkHttp and decodes it with Skia,
// applying the registered string mappers first.
package coil

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import coil.map.Mapper
import coil.request.Options
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jetbrains.skia.Image

class ImageLoader private constructor(
    private val context: Context?,
    private val mappers: List<Mapper<String, String>>,
    private val client: OkHttpClient,
) {
    /** Loads [data] (a URL string) as a bitmap; null when it can't be fetched or decoded. */
    fun load(data: Any?): ImageBitmap? {
        // Only String data loads, uncached; real Coil also takes Uri, File and resource ids.
        var url = data as? String ?: return null
        mappers.forEach { mapper -> mapper.map(url, Options(context))?.let { url = it } }
        return runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return null
                Image.makeFromEncoded(response.body.bytes()).toComposeImageBitmap()
            }
        }.getOrNull()
    }

    class Builder(private val context: Context?) {
        private val mappers = mutableListOf<Mapper<String, String>>()
        private var client: OkHttpClient? = null

        fun components(block: ComponentRegistry.() -> Unit) = apply { ComponentRegistry(mappers).block() }

        fun okHttpClient(client: OkHttpClient) = apply { this.client = client }

        fun build() = ImageLoader(context, mappers.toList(), client ?: OkHttpClient())
    }

    class ComponentRegistry internal constructor(private val mappers: MutableList<Mapper<String, String>>) {
        fun add(mapper: Mapper<String, String>) {
            mappers += mapper
        }
    }
}

/** The app-wide loader that AsyncImage and rememberAsyncImagePainter use. */
object Coil {
    @Volatile
    private var loader: ImageLoader? = null

    fun setImageLoader(imageLoader: ImageLoader) {
        loader = imageLoader
    }

    fun imageLoader(): ImageLoader = loader ?: ImageLoader.Builder(null).build().also { loader = it }
}
