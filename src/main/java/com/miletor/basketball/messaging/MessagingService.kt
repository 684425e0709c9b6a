/*
 * Routes each incoming push message. MessageProcessor handles it when NotificationHelper accepts
 * it. A data-only message goes to the listener for its "action" value, and a notification message
 * goes to the listener for its tag. A tagged notification with no listener is re-fired as a NOTIFY
 * event, and every call ends by firing NOTIFICATIONS_CHANGED.
 */
package com.miletor.basketball.messaging

import android.app.NotificationManager
import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import com.miletor.shared.services.AndroidEventService_
import push.MessageProcessor
import push.NotificationHelper
import push.PushMessagingService

class MessagingService: PushMessagingService() {

    companion object {
        val TAG = MessagingService::class.java.simpleName
    }

    lateinit var notificationManager: NotificationManager
    val eventService: AndroidEventService_ = AndroidEventService_.getInstance_(this)

    override fun onMessageReceived(message: RemoteMessage) {

        Log.d(TAG, "onMessageReceived ${message.data}")
        // This step does not stop the checks below, so a processed message can still reach a
        // listener.
        if (NotificationHelper.shouldHandle(message)) {
            val messageProcessor = MessageProcessor(message)
            messageProcessor.process(this)
        }

        // Data-only messages are routed by "action"; with no such key nothing is dispatched here,
        // and a missing handler is only logged.
        if (message.notification == null) {
            val action = message.data["action"]
            action?.let {
                Log.d(TAG, "handling $action")
                val handler = AndroidEventService_.getInstance_(this).getRemoteNotificationListener(it)
                if (handler != null) {
                    handler.onRemoteMessage(message)
                } else {
                    Log.d(TAG, "Handler was null for $action")
                }
            }
        }

            // if there's a tag, handle the message by the appropriate listener
        message.notification?.tag?.let { tag ->
            Log.d(TAG, "handling $tag")

            val eventHandler = AndroidEventService_.getInstance_(this)

            // When a tag listener is registered, the message is not also re-fired as a
            // notification event.
            var remoteNotificationListener = eventHandler.getRemoteNotificationListener(tag)
                if (remoteNotificationListener != null) {
                Log.d(TAG, "Handler for $tag is ${remoteNotificationListener::class.java.simpleName}")
                    remoteNotificationListener.onRemoteMessage(message)
                } else {
                Log.d(TAG, "Handler was null for $tag, sending as regular notification")
                    // Copies body and title under both plain and extra keys into a NOTIFY event in
                    // the tag's category; a null title skips the event, while a null body is
                    // passed through.
                    message.notification?.let { notification ->
                        notification.title?.let { title ->
                            eventHandler.fireEvent(eventHandler.createEvent(tag, "com.miletor.shared.services.action.NOTIFY", mapOf(
                                    "body" to notification.body,
                                    "title" to title,
                                    "com.miletor.shared.services.extra.ALERT" to notification.body,
                                    "com.miletor.shared.services.extra.TITLE" to title,
                                    "com.miletor.shared.services.extra.CATEGORY" to tag)
                            ))
                        }
                    }
                }

            }

        // Fired for every message after routing, whether or not any handler took it.
        val notificationsChangedEvent = eventService.createEvent(
                "com.miletor.shared.services.category.NOTIFICATION_EVENT",
                "com.miletor.shared.services.action.NOTIFICATIONS_CHANGED",
                emptyMap())
        eventService.fireEvent(notificationsChangedEvent)

    }

}
