/*
 * Supplies ByteCounterCreator.INSTANCE as the factory LazyValue runs on first getValue.
 */
package com.alravo.core.utils;

import kotlin.jvm.functions.Function0;

public final class ByteCounterLazy extends LazyValue {
    @Override
    public final Function0 createFactory() {
        return ByteCounterCreator.INSTANCE;
    }
}
