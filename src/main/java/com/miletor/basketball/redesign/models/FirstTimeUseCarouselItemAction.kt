/*
 * Decides whether the first-time-use carousel item shows, and stores a flag in the app's
 * preferences store that records whether the current player has taken any shots. The visibility
 * check reads the current player each time it is asked, while the stored flag changes only when
 * updateFirstTimeUse is called.
 */
package com.miletor.basketball.redesign.models

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit

import com.miletor.basketball.Application
import com.miletor.basketball.dataStore
import com.miletor.shared.services.AndroidFirestorePersistenceService_

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FirstTimeUseCarouselItemAction : DefaultCarouselItemAction() {

    override val isVisible: Boolean
        get() {
            val player = AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext).currentPlayer
            // Shown to players with no shots yet, and always shown to demo users even after they
            // have shot.
            return !player.hasTakenAnyShots || player.isDemoUser()
        }

    companion object {

        private val prefKey = booleanPreferencesKey("first_time_use.visible")

        /**
         * Fire-and-forget: the player is read on the caller's thread, then the edit runs later on
         * a new IO coroutine, so callers get no signal when the write finishes.
         */
        fun updateFirstTimeUse() {
            val player = AndroidFirestorePersistenceService_.getInstance_(Application.instance).currentPlayer
            CoroutineScope(Dispatchers.IO).launch {
                Application.instance.dataStore.edit {
                    // The key is set to true once shots exist and removed otherwise, so it never
                    // holds false.
                    if (player.hasTakenAnyShots) {
                        it[prefKey] = true
                    } else {
                        it.remove(prefKey)
                    }
                }
            }
        }
    }
}
