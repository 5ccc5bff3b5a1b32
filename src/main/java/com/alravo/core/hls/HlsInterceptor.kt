package com.alravo.core.hls

import com.alravo.core.abs.PlaylistInterceptor

/**
 * Interceptor for HLS playlists; by default playlists pass unchanged and no segment bypasses the
 * engine.
 */
open class HlsInterceptor : PlaylistInterceptor()
