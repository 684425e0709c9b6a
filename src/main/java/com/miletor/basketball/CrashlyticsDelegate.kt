/*
 * Adapts the shared Crashlytics interface to Firebase Crashlytics. Every method ignores null
 * input, so a null key, value, message, exception or user id records nothing.
 */
package com.miletor.basketball

import com.google.firebase.crashlytics.CustomKeysAndValues
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.miletor.shared.util.Crashlytics

class CrashlyticsDelegate: Crashlytics.Delegate {
    /**
     * Every value is stored through toString(), so its type is lost: 3 becomes "3" and true
     * becomes "true".
     */
    override fun setCustomKeysAndValues(map: Map<String, Any>?) {
        map?.let {
            val builder = CustomKeysAndValues.Builder()
            it.forEach {
                builder.putString(it.key, it.value.toString())
            }
            FirebaseCrashlytics.getInstance().setCustomKeys(builder.build())
        }
    }

    override fun setCustomValue(key: String?, value: String?) {
        if(key != null && value != null) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value)
        }
    }

    override fun setCustomValue(key: String?, value: Number?) {
        if(key != null && value != null) {
            // Passes Long, Int, Float and Double to the matching typed setCustomKey overload.
            // Other Number types, such as Short, Byte or BigDecimal, are not recorded.
            when(value) {
                is Long -> FirebaseCrashlytics.getInstance().setCustomKey(key, value)
                is Int -> FirebaseCrashlytics.getInstance().setCustomKey(key, value)
                is Float -> FirebaseCrashlytics.getInstance().setCustomKey(key, value)
                is Double -> FirebaseCrashlytics.getInstance().setCustomKey(key, value)
                else -> "can't set custom key of type ${value.javaClass.simpleName}"
            }
        }
    }

    override fun setCustomValue(key: String?, value: Boolean?) {
        if(key != null && value != null) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value)
        }
    }

    override fun log(message: String?) {
        message?.let {
            FirebaseCrashlytics.getInstance().log(it)
        }
    }

    override fun record(throwable: Exception?) {
        throwable?.let {
            FirebaseCrashlytics.getInstance().recordException(it)
        }
    }

    override fun setUserId(userId: String?) {
        userId?.let {
            FirebaseCrashlytics.getInstance().setUserId(it)
        }
    }

}
