package push

import com.google.firebase.messaging.FirebaseMessagingService
import com.miletor.basketball.FcmTokenUpdater
import com.miletor.shared.services.AndroidFirestorePersistenceService_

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
        // The updater also hands the token to PushTokenRegistry.
        FcmTokenUpdater(AndroidFirestorePersistenceService_.getInstance_(this))(token)
    }
}
