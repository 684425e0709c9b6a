/*
 * Carousel action that shows while the current player has no active subscription and opens the
 * profile screen on the subscription-expired path when performed.
 */
package com.miletor.basketball.redesign.models

import android.content.Intent

import com.miletor.basketball.Application
import com.miletor.basketball.ProfileActivity
import com.miletor.shared.services.AndroidFirestorePersistenceService_

import unnamed.hasActiveSubscription

class IsSubscribedCarouselItemAction : CarouselItemAction {

    /**
     * The player reference is fetched once when the action is built, so a different current player
     * set later is not seen by this instance.
     */
    private val player = AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext).currentPlayer

    override val isVisible: Boolean
        get() {
            return !player.hasActiveSubscription
        }

    override val canProceed: Boolean
        get() {
            // Proceeding is allowed exactly when the item is hidden, that is, when a subscription
            // is active.
            return !isVisible
        }

    override fun performAction(completion: (Boolean) -> Unit) {
        // With no current activity nothing is launched.
        Application.instance.activity?.let {
            val profileIntent = Intent(it, ProfileActivity::class.java)
            profileIntent.putExtra("PROFILE_DIRECTION", "SUBSCRIPTION_EXPIRED")
            it.startActivity(profileIntent)
        }
    }
}
