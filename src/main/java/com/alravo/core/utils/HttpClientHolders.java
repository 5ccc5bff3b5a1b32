package com.alravo.core.utils;

import kotlin.jvm.functions.Function0;

public abstract class HttpClientHolders {
    /**
     * The lazy holder pulls httpClientCreator from this class, so the client is built on first
     * use, not when the class loads.
     */
    public static final HttpClientLazy httpClientLazy = new HttpClientLazy();
    public static final Function0 httpClientCreator = HttpClientCreator.INSTANCE;

    /** The one OkHttp client the engine shares, built on first use. */
    public static okhttp3.OkHttpClient getHttpClient() {
        return (okhttp3.OkHttpClient) httpClientLazy.getValue();
    }
}
