package tracking

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log

/**
 * Follows which user is signed in and which screens they open. Application starts it once with
 * the app key, sets the user on sign-in and clears it on sign-out; screens are reported by the
 * activity callbacks it hands out.
 */
object UserTracker {
    private const val TAG = "UserTracker"
    private var appKey: String? = null
    private var context: Context? = null
    private var currentUserId: String? = null

    /**
     * Nothing is reported before this, so screens opened during start-up are not counted.
     */
    fun init(appKey: String, context: Context) {
        this.appKey = appKey
        this.context = context.applicationContext
    }

    fun setUserId(userId: String) {
        currentUserId = userId
    }

    fun clearUser() {
        currentUserId = null
    }

    fun lifecycleCallbacks(): Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            if (appKey == null) return
            // Only whether a user is signed in is logged, never the address itself.
            Log.d(TAG, "Screen ${activity.javaClass.simpleName}, signed in: ${currentUserId != null}")
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
