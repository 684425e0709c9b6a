/*
 * Wraps MutableLiveData with an atomic pending flag: setValue raises it and each observer wrapper
 * clears it before forwarding, so one value reaches one delivery.
 */
package com.miletor.basketball.redesign.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

// Delivers each new value to the observer only once.
class SingleLiveData<T> : MutableLiveData<T>() {
    /**
     * One flag serves all observers, so only the first wrapper to win compareAndSet receives a
     * given value.
     */
    private val mPending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        hasActiveObservers()

        super.observe(owner) { t ->
            if (mPending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        }
    }

    override fun setValue(t: T?) {
        mPending.set(true)
        super.setValue(t)
    }

    fun call() {
        value = null
    }

    companion object {
        private const val TAG = "SingleLiveData"
    }
}
