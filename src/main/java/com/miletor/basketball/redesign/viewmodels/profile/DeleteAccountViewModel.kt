package com.miletor.basketball.redesign.viewmodels.profile

import androidx.lifecycle.AndroidViewModel
import com.google.firebase.auth.FirebaseAuth
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.utils.AppPreferences
import com.miletor.basketball.redesign.utils.OnBoardingFlow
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

    /**
     * deleteReason is the combined number of the chosen reasons, a space and the typed text; the
     * number is what the player document keeps. Once it is stored the signed-in account is deleted
     * and the local onboarding and fingerprint state go with it. onDeleteSuccess gets the email of
     * the deleted account.
     */
    fun deleteAccount(
        deleteReason: String,
        onDeleteSuccess: (String) -> Unit,
        onDeleteError: (Exception) -> Unit
    ) {
        saveDeleteReason(deleteReason.substringBefore(' ').toLongOrNull() ?: 0L) { saved ->
            val user = FirebaseAuth.getInstance().currentUser
            if (!saved || user == null) {
                onDeleteError(Exception("The delete reason could not be saved"))
                return@saveDeleteReason
            }
            val email = user.email.orEmpty()
            user.delete()
                .addOnSuccessListener {
                    OnBoardingFlow.resetToDefaults()
                    AppPreferences.sidSession = ""
                    onDeleteSuccess(email)
                }
                .addOnFailureListener { e -> onDeleteError(e) }
        }
    }
}
