/*
 * Runs queued background work by handing each intent to an event listener named by class in its
 * LISTENER_CLASS extra. The listener comes from a static factory found by reflection: first
 * getInstance_(Context), and if that is absent, a no-argument getInstance. It is then cached by
 * class name, so later work for the same class reuses the object. The intent is turned into an
 * Event by AndroidEventService.getProxied and passed to onEvent. Any failure is logged and that
 * work item is dropped.
 */
package com.miletor.shared.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BackgroundJobIntentService extends JobIntentService {

    public static final String TAG = "BackgroundJobIntentService";

    public static final String LISTENER_CLASS = "com.miletor.shared.services.extras.LISTENER_CLASS";

    public static final String ACTION = "and....action!";

    static final int JOB_ID = 9001;

    protected Map<String, EventListener> eventListeners = new HashMap<>();

    @Override
    protected void onHandleWork(Intent intent) {

        String listener = intent.getStringExtra(LISTENER_CLASS);
        try {
            EventListener eventListener = eventListeners.get(listener);
            if (eventListener == null) {
                Class<?> clazz = Class.forName(listener);
                try {
                    Method getInstance = clazz.getMethod("getInstance_", Context.class);
                    // The receiver is null because the factory is static; this service itself is
                    // passed as the Context.
                    eventListener = (EventListener) getInstance.invoke(null, this);
                } catch (NoSuchMethodException e) {
                    Method getInstance = clazz.getMethod("getInstance");
                    eventListener = (EventListener) getInstance.invoke(null);
                }
                eventListeners.put(listener, eventListener);


            }
            Event event = AndroidEventService.getProxied(intent);
            eventListener.onEvent(event);
        } catch (Exception e) {
            // the listener could not be created or failed; the work item is dropped
            Log.e(TAG, "Could not deliver work to listener " + listener, e);
        }

    }


}
