/*
 * A LazyValue whose one-time value comes from HttpClientHolders.httpClientCreator.
 */
package com.alravo.core.utils;

import kotlin.jvm.functions.Function0;

public final class HttpClientLazy extends LazyValue {
    @Override
    public final Function0 createFactory() {
        return HttpClientHolders.httpClientCreator;
    }
}
