/*
 * Tracks whether any of the user's own balls reports the self-test value 898, for the customer
 * support screen. The view model subscribes to the shared event service when it is created and
 * unsubscribes in onCleared. Every SETTINGS_UPDATED event reruns the same check, so the flag
 * follows changes to the owned-ball setting.
 */
package com.miletor.basketball.redesign.viewmodels.profile

import androidx.lifecycle.ViewModel
import com.miletor.basketball.Application
import com.miletor.shared.model.Equipment
import com.miletor.shared.services.AndroidEventService_
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.AndroidSettingsService_
import com.miletor.shared.services.Event
import com.miletor.shared.services.EventListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ContactCustomerSupportViewModel : ViewModel(), EventListener {

    val application = Application.getInstance()
    val settingsService = AndroidSettingsService_.getInstance_(application.applicationContext)
    val persistenceService = AndroidFirestorePersistenceService_.getInstance_(application.applicationContext)

    val isSelfTestFailed = MutableStateFlow(false)

    init {
        AndroidEventService_
            .getInstance_(application.applicationContext)
            .registerEventListener(this)
        checkSelfTest()
    }

    override fun onCleared() {
        AndroidEventService_
            .getInstance_(application.applicationContext)
            .unregisterEventListener(this)
        super.onCleared()
    }

    override fun getEventTypes(): List<String> {
        return listOf(
            "com.miletor.shared.services.category.SETTINGS_EVENT"
        )
    }

    /**
     * Only the settings category has actions; any other type gets an empty list.
     */
    override fun getActions(eventType: String?): List<String> {
        return when (eventType) {
            "com.miletor.shared.services.category.SETTINGS_EVENT" -> {
                listOf(
                    "com.miletor.shared.services.action.SETTINGS_UPDATED"
                )
            }
            else -> arrayListOf()
        }
    }

    override fun onEvent(event: Event?) {
        when (event?.action) {
            "com.miletor.shared.services.action.SETTINGS_UPDATED" -> {
                checkSelfTest()
            }
        }
    }

    private fun checkSelfTest() {
        // A missing setting, or one that is not a Set<String>, falls back to an empty set.
        val ownBalls = settingsService.settingForPreferenceKey("equipmentConfig.ownBallId")
            ?.let { (it as? Set<String>) } ?: setOf()

        // The result arrives through the callback; with no matching models any() is false, so the
        // flag resets instead of keeping an earlier true.
        persistenceService.getAll(ownBalls.toList(), Equipment::class.java) { ownBallModels ->
            isSelfTestFailed.update {
                ownBallModels.any { it.selfTest == 898 }
            }
        }

    }

}
