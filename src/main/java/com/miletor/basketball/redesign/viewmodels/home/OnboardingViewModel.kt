/*
 * Watches the current player's Firestore document and decides once whether onboarding should be
 * shown. The snapshot listener evaluates only the first snapshot of an existing document, clears
 * shared OnBoardingFlow flags for missing profile, questionnaire or statistics data, and posts
 * true to showOnBoarding when any flag is false. The listener is registered in init and removed in
 * onCleared.
 */
package com.miletor.basketball.redesign.viewmodels.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.utils.OnBoardingFlow
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import timber.log.Timber

class OnboardingViewModel : ViewModel() {

    val showOnBoarding = MutableLiveData(false)
    /**
     * Read at construction; it is declared before init, which uses it for the document path and
     * the log message.
     */
    val playerId = AndroidFirestorePersistenceService_.getInstance_(Application.getInstance().applicationContext).currentPlayer.identifier
    /**
     * Stays true until an existing document has been evaluated, so snapshots of a missing document
     * do not use up the single check.
     */
    var firstTime = true
    private val registration: ListenerRegistration

    init {
        val listener = EventListener<DocumentSnapshot> { value, e ->
            value?.let {
                if (!value.exists()) {
                    Timber.w("No data for $playerId")
                } else {
                    if (!firstTime) {
                        return@EventListener
                    }
                    val map = value.data
                    map?.apply {
                        // getOrDefault with a null default treats a missing key and a key mapped
                        // to null alike; for example a document with height but no dateOfBirth
                        // clears hasProfileFilled.
                        if (this.getOrDefault("height", null) == null || this.getOrDefault("dateOfBirth", null) == null)  {
                            OnBoardingFlow.hasProfileFilled = false
                        }
                        if (this.getOrDefault("questionaire", null) == null) {
                            OnBoardingFlow.hasQuestionnaireResponse = false
                        }
                        if (this.getOrDefault("statistics", null) == null) {
                            OnBoardingFlow.hasShootingRecorded = false
                        }
                        // Tests the shared flags rather than local results, so a flag that was
                        // already false before this snapshot also triggers onboarding.
                        if (!OnBoardingFlow.hasShootingRecorded || !OnBoardingFlow.hasQuestionnaireResponse || !OnBoardingFlow.hasProfileFilled) {
                            OnBoardingFlow.onBoardingStepIncrement()
                            showOnBoarding.postValue(true)
                        }
                        firstTime = false
                    } ?: run {
                        // The player document has no data
                        OnBoardingFlow.onBoardingStepIncrement()
                        showOnBoarding.postValue(true)
                        firstTime = false
                    }
                }

            }
        }
        registration = FirebaseFirestore.getInstance()
            .document("/players/$playerId")
            .addSnapshotListener(listener)

    }

    override fun onCleared() {
        registration.remove()
        super.onCleared()
    }
}
