/*
 * Holds a value built once, on first request, by a one-argument Kotlin function. Later calls
 * return the cached value whatever argument they pass.
 */
package com.miletor.shared.modules;

import kotlin.jvm.functions.Function1;

import java.util.Objects;

public abstract class LazyValue<T> {

    private final Function1 constructor;
    private volatile Object cachedValue;

    public LazyValue(Function1 constructor) {
        this.constructor = constructor;
    }

    public final T getValue(Object arg) {
        Object ret;
        // Double-checked locking: the volatile read skips the lock once a value exists, and the
        // second check inside the lock stops two threads from both constructing it. If the
        // function returns null, requireNonNull throws and the next call tries again.
        if (this.cachedValue != null) {
            Object obj = this.cachedValue;
            Objects.requireNonNull(obj);
            ret = obj;
        } else {
            synchronized(this) {
                if (this.cachedValue == null) {
                    this.cachedValue = this.constructor.invoke(arg);
                }

                Object obj = this.cachedValue;
                Objects.requireNonNull(obj);
                ret = obj;
            }
        }

        return (T) ret;
    }

    /**
     * The same instance as getValue, under the name the singletons' callers use.
     */
    public final T getInstance(Object arg) {
        return getValue(arg);
    }
}
