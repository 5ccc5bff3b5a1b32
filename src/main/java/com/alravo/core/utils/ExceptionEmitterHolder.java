package com.alravo.core.utils;

import kotlin.jvm.functions.Function0;

public final class ExceptionEmitterHolder {

    /**
     * Shared lazy holder. The emitter field below is per instance and separate from it.
     */
    public static final ExceptionEmitterLazy emitterLazy = new ExceptionEmitterLazy();
    public static final Function0 emitterCreator = EngineExceptionEmitter$Companion$creator$1.INSTANCE;

    public ExceptionEmitterTarget emitter;
}
