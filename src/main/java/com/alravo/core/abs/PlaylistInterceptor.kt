/*
 * Hook base class whose defaults return playlists unchanged and bypass no segments.
 */
package com.alravo.core.abs

abstract class PlaylistInterceptor {
  open fun interceptPlaylist(text: ByteArray, url: String): ByteArray = text

  open fun shouldBypassSegment(url: String): Boolean = false
}
