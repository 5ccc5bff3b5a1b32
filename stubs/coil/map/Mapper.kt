// Stand-in for Coil 2's coil.map.Mapper: the Android Coil can't run on desktop Compose (see README).
package coil.map

import coil.request.Options

/** Converts a request's data before it is fetched; null keeps the data as it is. */
fun interface Mapper<T : Any, V : Any> {
    fun map(data: T, options: Options): V?
}
