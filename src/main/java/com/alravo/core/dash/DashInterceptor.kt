package com.alravo.core.dash

import com.alravo.core.abs.PlaylistInterceptor

/**
 * Interceptor for DASH manifests; by default manifests pass unchanged and no segment bypasses the
 * engine.
 */
open class DashInterceptor : PlaylistInterceptor()
