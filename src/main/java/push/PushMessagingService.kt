package push

import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Base of the app's FCM service. It keeps the registration token current, so subclasses only
 * deal with the messages.
 */
open class PushMessagingService : FirebaseMessagingService() {

    /**
     * FCM calls this on first start and whenever it rotates the token.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushTokenRegistry.updateToken(token)
    }
}
