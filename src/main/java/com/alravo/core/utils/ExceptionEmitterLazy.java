package com.alravo.core.utils;

import kotlin.jvm.functions.Function0;

public final class ExceptionEmitterLazy extends LazyValue {

    /**
     * Returns the factory that creates the exception emitter instance.
     */
    @Override
    public final Function0 createFactory() {
        // The factory comes from ExceptionEmitterHolder, so the emitter is created on the first
        // getValue().
        return ExceptionEmitterHolder.emitterCreator;
    }
}
