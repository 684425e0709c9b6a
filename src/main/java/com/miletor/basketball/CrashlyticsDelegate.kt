package com.miletor.basketball

import com.google.firebase.crashlytics.CustomKeysAndValues
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.miletor.shared.util.Crashlytics

class CrashlyticsDelegate: Crashlytics.Delegate {
    /**
     * A null map is ignored; every value is stored as its toString() form, so numeric and boolean
     * types are not kept.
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

    /**
     * A null key or value makes this a no-op.
     */
    override fun setCustomValue(string: String?, any: String?) {
        if(string != null && any != null) {
            FirebaseCrashlytics.getInstance().setCustomKey(string, any)
        }
    }

    /**
     * Only Long, Int, Float and Double are forwarded; other Number types, such as Short or
     * BigDecimal, are dropped.
     */
    override fun setCustomValue(string: String?, any: Number?) {
        if(string != null && any != null) {
            when(any) {
                is Long -> FirebaseCrashlytics.getInstance().setCustomKey(string, any)
                is Int -> FirebaseCrashlytics.getInstance().setCustomKey(string, any)
                is Float -> FirebaseCrashlytics.getInstance().setCustomKey(string, any)
                is Double -> FirebaseCrashlytics.getInstance().setCustomKey(string, any)
                else -> "can't set custom key of type ${any.javaClass.simpleName}"
            }
        }
    }

    override fun setCustomValue(key: String?, value: Boolean?) {
        if(key != null && value != null) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value)
        }
    }

    /**
     * Null input here and in the methods below is ignored rather than passed to Crashlytics.
     */
    override fun log(string: String?) {
        string?.let {
            FirebaseCrashlytics.getInstance().log(it)
        }
    }

    override fun record(throwable: Exception?) {
        throwable?.let {
            FirebaseCrashlytics.getInstance().recordException(it)
        }
    }

    override fun setUserId(string: String?) {
        string?.let {
            FirebaseCrashlytics.getInstance().setUserId(it)
        }
    }

}
