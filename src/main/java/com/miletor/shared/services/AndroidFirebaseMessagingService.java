/*
 * Handles incoming Firebase Cloud Messaging messages by overriding onMessageReceived, which the
 * messaging library calls once for each delivered message. The handler reads the sender first. It
 * reads the data map only when the map has entries, and the notification body only when a
 * notification payload is present.
 */
package com.miletor.shared.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AndroidFirebaseMessagingService extends FirebaseMessagingService {
    private static String TAG = "AndroidFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        new StringBuilder().append("From: ").append(remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            new StringBuilder().append("Message data payload: ").append(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            new StringBuilder().append("Message Notification Body: ").append(remoteMessage.getNotification().getBody());
        }
    }
}
