package com.miletor.basketball.redesign.ui.profile

import androidx.lifecycle.Observer

import kotlin.jvm.internal.FunctionAdapter

// Lets a plain function act as an Observer; two wrappers are equal when they wrap the same function.
internal class ObserverWrapper<T>(private val function: Function1<T, Unit>) : Observer<T>,
    FunctionAdapter {
    public override fun getFunctionDelegate(): Function<*> {
        return this.function
    }

    /**
     * Compares only the wrapped functions, so any Observer that is also a FunctionAdapter around
     * the same function counts as equal.
     */
    public override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter
                && this.getFunctionDelegate() == other.getFunctionDelegate()
    }

    /**
     * Hashes the wrapped function to stay consistent with equals.
     */
    public override fun hashCode(): Int {
        return this.getFunctionDelegate().hashCode()
    }

    public override fun onChanged(value: T) {
        this.function.invoke(value)
    }
}
