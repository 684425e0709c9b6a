package com.miletor.basketball.redesign.viewmodels.profile

import androidx.lifecycle.AndroidViewModel
import com.miletor.basketball.Application
import com.miletor.shared.services.AndroidFirestorePersistenceService_

class DeleteAccountViewModel(val application: Application) : AndroidViewModel(application) {

    // region Services

    val persistenceService by lazy { AndroidFirestorePersistenceService_.getInstance_(application.applicationContext) }

    // endregion

    fun saveDeleteReason(
        reason: Long,
        completion: (Boolean) -> Unit
    ) {
        // The reason is set on the current player before storing. The completion receives the
        // store's success flag unchanged.
        val player = persistenceService.getCurrentPlayer()
        player.deleteReason = reason

        persistenceService.store(player) { success -> completion.invoke(success) }
    }
}
