package com.miletor.basketball.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.miletor.shared.equipment.model.impl.SportIQTagResolver
import com.miletor.shared.services.AndroidEventService
import com.miletor.shared.services.AndroidEventService_

/**
 * <em>A BroadcastReceiver exists only as long as it is executing {@link  BroadcastReceiver#onReceive(Context, Intent)}
 * </em>.<br>
 * <p/>
 * In the onReceive method, we're using getInstance_ method to get a fully initialized instance of the event service
 * (with injected all annotation).
 *
 */
class NotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val eventService = AndroidEventService_.getInstance_(context)
        Log.i(TAG, "Received action " + intent.action + ", " + intent.categories)
        // Only the first category is used as the action key. A null or empty category set gives
        // null.
        val firstCategory = if (intent.categories != null && intent.categories.size > 0) intent.categories.iterator().next() else null
        // Both a null key and a false result from handleAction are only logged. The intent is
        // otherwise dropped.
        if (firstCategory == null || !eventService.handleAction(firstCategory, intent)) {
            Log.i(TAG, "Unknown action: $firstCategory." + intent.action)
        }
    }

    companion object {

        val TAG = NotificationBroadcastReceiver::class.java!!.getSimpleName()
        var filter: SportIQTagResolver.CompoundFilter? = null
    }

}
