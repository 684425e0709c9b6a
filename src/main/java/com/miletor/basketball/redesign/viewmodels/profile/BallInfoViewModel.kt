/*
 * Shows one ball, chosen by ballId, and lets the user rename it or mark it as primary. The ball is
 * exposed as LiveData from the Firestore persistence service. The primary flag is a state flow
 * seeded once from the equipmentConfig.ownBallId setting and then kept in step with the user's
 * toggles.
 */
package com.miletor.basketball.redesign.viewmodels.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.miletor.basketball.Application
import com.miletor.shared.model.firebase.Equipment
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.AndroidSettingsService_
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class BallInfoViewModel(
    private val ballId: String
) : ViewModel() {

    companion object {
        private val TAG = BallInfoViewModel::class.java.simpleName
    }

    private val application = Application.getInstance()
    private val persistenceService = AndroidFirestorePersistenceService_.getInstance_(application.applicationContext)

    val ball = persistenceService.get(ballId, Equipment::class.java)
        .asLiveData<Equipment>() as LiveData<Equipment>

    private val settingsService = AndroidSettingsService_.getInstance_(application.applicationContext)

    /**
     * True only when the setting is a Set<String> that holds ballId; a missing value or any other
     * type gives false.
     */
    val isPrimary = MutableStateFlow(settingsService
        .settingForPreferenceKey("equipmentConfig.ownBallId")
        ?.let { (it as? Set<String>)?.contains(ballId) } == true)

    fun changeBallName(name: String) {
        val ball = persistenceService.get(ballId, Equipment::class.java)
        ball.name = name
        persistenceService.store(ball)
    }

    fun onPrimaryStateChanged(checked: Boolean) {
        "onPrimaryStateChanged $checked"
        // The flow changes before the application calls, so the switch shows the choice at once;
        // authorizeBall runs for both states.
        isPrimary.update { checked }
        when (checked) {
            true -> application.makeBallPrimary(ballId)
            false -> application.makeBallNonPrimary(ballId)
        }
        application.authorizeBall(ballId)
    }

    override fun onCleared() {
        super.onCleared()
    }

}
