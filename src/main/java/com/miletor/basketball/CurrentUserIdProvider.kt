/*
 * Gives FriendsModule the current player's identifier from the persistence service, or null while
 * no player is loaded.
 */
package com.miletor.basketball

import com.miletor.shared.modules.FriendsModule
import com.miletor.shared.services.AndroidFirestorePersistenceService_

class CurrentUserIdProvider(private val persistenceService: AndroidFirestorePersistenceService_) :
   FriendsModule.UserIdProvider {
   override fun getCurrentUserId(): String? = persistenceService.currentPlayer?.identifier
}
