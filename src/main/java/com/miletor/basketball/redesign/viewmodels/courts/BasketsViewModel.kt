/*
 * Lets a court's screen add baskets and start a calibration shooting session on one of them.
 * createBasket persists the new basket and then its court, and startSession persists a calibration
 * for the current player before opening the home screen in shoot mode. Each object is stored
 * before the object that refers to it.
 */
package com.miletor.basketball.redesign.viewmodels.courts

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModel
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.activities.HomeActivity
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.shared.model.Basket
import com.miletor.shared.model.Calibration
import com.miletor.shared.model.firebase.Court
import com.miletor.shared.services.AndroidFirestorePersistenceService_

class BasketsViewModel(
    private val court: Court
) : ViewModel() {

    val application = Application.getInstance()
    val persistenceService = AndroidFirestorePersistenceService_.getInstance_(application.applicationContext)

    fun createBasket(name: String, callback: (Basket) -> Unit) {
        // The escaped dollar signs make the keys the literal strings "$venueId" and "$courtId",
        // which tie the basket to this court's venue and court.
        val basket = persistenceService.newInstance(Basket::class.java, mapOf( "\$venueId" to court.venue.identifier, "\$courtId" to court.realId), null)
        basket.name = name
        basket.location = court.location
        // store in court's basket list & in court repo
        court.addBasket(basket)
        persistenceService.store(basket)
        // The court is stored after the basket so that its basket list refers to a basket that is
        // already saved.
        persistenceService.store(court)
        callback(basket)
    }

    fun startSession(basket: Basket) {

        // start ATW calibration
        val basketId = basket.identifier
        "basketId is $basketId"

        val player = this.persistenceService.getCurrentPlayer()
        // The calibration is keyed by the current player's id and stored before the player, whose
        // calibration list now includes it.
        var calibration = this.persistenceService.newInstance(Calibration::class.java, mapOf("\$playerId" to player.identifier), null)
        calibration.basket = basket
        persistenceService.store(calibration)
        player.addCalibration(calibration)
        persistenceService.store(player)

        val intent = Intent(this.application.applicationContext, HomeActivity::class.java)
        // HomeActivity receives its routing value and a bundle that names the basket, the ATW mode
        // and the display name.
        intent.putExtra("HOME_DIRECTION", "SHOOT_SESSION")
        val bundle = Bundle()
        bundle.putString("basketId", basket.identifier)
        bundle.putString("sessionMode", "ATW")
        bundle.putString("displayName", "Calibration")
        intent.putExtra("bundle", bundle)


        // Allow the shoot view model to start a new session
        ShootViewModel.newSessionStartEnabled = true

        // If the application has no current activity, nothing is launched, but the calibration and
        // the session flag are already set.
        application.activity?.startActivity(intent)


    }
}
