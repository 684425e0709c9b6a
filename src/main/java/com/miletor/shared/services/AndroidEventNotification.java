/*
 * Adapts an Android Notification to the Event interface. The category becomes the type, the action
 * is always NOTIFY, and details and values are read from the notification's extras bundle.
 */
package com.miletor.shared.services;

import android.app.Notification;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AndroidEventNotification implements Event {

    private Notification notification;
    /**
     * Stays null unless the two-argument constructor supplied an id.
     */
    private Integer id = null;

    public AndroidEventNotification(Notification notification) {
        this.notification = notification;
    }

    public AndroidEventNotification(Notification notification, int id) {
        this.notification = notification;
        this.id = id;
    }

    /**
     * Copies only String-valued extras; values of any other type are left out of the map.
     */
    public static Map<String, Object> bundleToMap(Bundle extras) {
        Map<String, Object> map = new HashMap<>();
        Set<String> keySet = extras.keySet();

        for (String key : keySet) {
            Object value = extras.get(key);
            if (value instanceof String) {
                map.put(key, value);
            }
        }
        return map;
    }


    @Override
    public String getType() {
        String category = notification.category;

        // A notification without a category reports the Notification class name as its type.
        return category == null ? Notification.class.getName() : category;
    }

    @Override
    public String getAction() {
        return "com.miletor.shared.services.action.NOTIFY";
    }

    @Override
    public Map<String, Object> getDetails() {
        return bundleToMap(notification.extras);
    }

    @Override
    public Object getValue(String key) {
        switch (key) {
            // An id passed to the constructor wins. Otherwise the extras entry under the same key
            // is returned, which may be null.
            case "com.miletor.shared.services.extra.EVENT_ID":

                if (id != null) {
                    return id;
                }

                return notification.extras.get(key);

            case "com.miletor.shared.services.extra.ALERT":

                // The alert text is the notification's android.text extra.
                return notification.extras.get("android.text");

            case "com.miletor.shared.services.extra.SOUND":

                Uri sound = notification.sound;
                return sound != null ? sound.toString() : null;

            default:

                return notification.extras.get(key);
        }
    }

    public Notification getNotification() {
        return notification;
    }
}
