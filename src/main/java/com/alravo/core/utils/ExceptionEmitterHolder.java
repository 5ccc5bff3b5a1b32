package com.alravo.core.utils;

import kotlin.jvm.functions.Function0;

public final class ExceptionEmitterHolder {

    /**
     * Shared lazy holder. The emitter field below is per instance and separate from it.
     */
    public static final ExceptionEmitterLazy emitterLazy = new ExceptionEmitterLazy();
    public static final Function0 emitterCreator = ExceptionEmitterCreator.INSTANCE;

    public ExceptionEmitterTarget emitter;

    /** The shared holder, created on first use. */
    public static ExceptionEmitterHolder getInstance() {
        return (ExceptionEmitterHolder) emitterLazy.getValue();
    }

    /** Hands the failure to the target the app set, if any. */
    public void emit(EngineException e) {
        ExceptionEmitterTarget target = emitter;
        if (target != null) {
            target.emit(e);
        }
    }
}
