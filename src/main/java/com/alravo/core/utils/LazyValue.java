/*
 * Subclasses supply only the factory; getValue caches its first non-null result and returns it to
 * every later caller.
 */
package com.alravo.core.utils;

import kotlin.jvm.functions.Function0;

/**
 * Holds a value created once from {@link #createFactory()}, using double-checked locking.
 */
public abstract class LazyValue {
    /**
     * Volatile, so a thread skipping the lock sees a fully set value.
     */
    public volatile Object _instance;

    public abstract Function0 createFactory();

    public final Object getValue() {
        Object instance = this._instance;
        if (instance == null) {
            synchronized (this) {
                instance = this._instance;
                if (instance == null) {
                    // A factory returning null leaves _instance null, so the next call runs it
                    // again.
                    instance = createFactory().invoke();
                    this._instance = instance;
                }
            }
        }
        return instance;
    }
}
