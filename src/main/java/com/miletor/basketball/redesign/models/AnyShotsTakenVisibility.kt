/*
 * Provides a Boolean visibility flow for an action view. With no module it emits true at once.
 * Otherwise it queries stored sessions for that module that list the current player, and emits
 * true while none of them holds a counted shot.
 */
package com.miletor.basketball.redesign.models

import com.miletor.basketball.Application
import com.miletor.shared.model.Session
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.PersistenceService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow

class AnyShotsTakenVisibility(private val module: String?) : ActionViewVisibility {
    override fun isVisible(): Flow<Boolean> {
        return callbackFlow {
            if (module == null)
                trySend(true)
            else {
                val persistenceService = AndroidFirestorePersistenceService_.getInstance_(Application.getInstance().applicationContext)

                // Sessions are matched on the player index, using "guest" when the current player
                // has no identifier, and on the given module.
                persistenceService.get(
                    Session::class.java,
                    listOf(
                        persistenceService.arrayContains("indices.players", persistenceService.currentPlayer.identifier ?: "guest"),
                        persistenceService.equalTo("module", module)
                    ),
                    emptyList(),
                    true,
                    false
                ) { sessions ->
                    // Visible while no session of this module has a shot that counts
                    trySend(sessions.none { it.shots.any { shot -> !shot.ignored } })
                }
            }

            // Keeps the channel open so values sent from the query callback after this block
            // returns still reach the collector; nothing is released on cancel.
            awaitClose {}
        }
    }
}
