/*
 * Stores a new FCM push token: it updates the current player's Firestore document and always
 * passes the token to PushTokenRegistry.
 */
package com.miletor.basketball

import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import push.PushTokenRegistry

class FcmTokenUpdater(private val persistenceService: AndroidFirestorePersistenceService_) :
   (String?) -> Unit {
   override fun invoke(token: String?) {
      val userId = persistenceService.currentPlayer?.identifier
      "Update fcmToken for $userId to $token"
      // With no player loaded, nothing is written to Firestore. Each update is a separate write
      // and fails if the players document does not exist. A null token throws at the registry call
      // below.
      if (userId != null) {
         FirebaseFirestore.getInstance().document("players/$userId").update("fcmToken", token)
         FirebaseFirestore.getInstance().document("players/$userId").update("appVersion", "Android:2.0.54-1043")
      }
      PushTokenRegistry.updateToken(token!!)
   }
}
