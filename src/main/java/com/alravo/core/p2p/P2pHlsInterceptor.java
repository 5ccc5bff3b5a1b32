/*
 * A final HlsInterceptor subclass that adds nothing of its own.
 */
package com.alravo.core.p2p;

import com.alravo.core.hls.HlsInterceptor;

public final class P2pHlsInterceptor extends HlsInterceptor {
}
