package push

import com.google.firebase.messaging.RemoteMessage

/**
 * Decides which push messages MessageProcessor shows itself.
 */
object NotificationHelper {

    /**
     * Only notification messages without a tag: tagged ones go to the listener registered for
     * the tag, and data-only ones are routed by their "action".
     */
    fun shouldHandle(message: RemoteMessage): Boolean {
        val notification = message.notification ?: return false
        return notification.tag == null
    }
}
