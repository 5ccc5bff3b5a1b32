/*
 * A LazyValue whose one-time value comes from the factory in ExecutorHolder.creator.
 */
package com.alravo.core.utils;

import kotlin.jvm.functions.Function0;

public final class ExecutorHolderLazy extends LazyValue {

    @Override
    public final Function0 createFactory() {
        return ExecutorHolder.creator;
    }
}
