/*
 * Wraps a loaded Venue as a Site by delegating Venue members to it and adding site behaviour on
 * top. Distance is a MediatorLiveData fed by the location module's updates. Home-court state,
 * removal and saving all go through the Firestore persistence service and its current player. Name
 * and address edits change only the in-memory venue until store() is called.
 */
package com.miletor.basketball.redesign.base

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.miletor.basketball.Application
import com.miletor.shared.model.Venue
import com.miletor.shared.modules.LocationModule
import com.miletor.shared.services.AndroidFirestorePersistenceService_

class VenueSite(
    private val venueId: String,
    private val loaded: Venue = getVenue(venueId),
) : Venue by loaded, Site {

    private val gpsModule = LocationModule.getInstance(Application.instance.applicationContext)

    override val distance: LiveData<Double?> = gpsModule.locationLiveData.let { loc ->
        MediatorLiveData<Double?>().apply { this.addSource(loc) { this@apply.postValue(gpsModule.distanceFromLast(location)) } }
    }

    /**
     * Throws a NullPointerException if the loaded venue's private flag is null.
     */
    override fun getPrivate(): Boolean = loaded.private!!
    override val bundle: Bundle get() = Bundle().apply {
        putString("type", className)
        putString("venueId", identifier)
    }

    override val navArgs: String
        get() = "/$className?venueId=$identifier"

    override fun getVenue(): Venue {
        return this
    }
    override var isHomeCourt: Boolean
        get() = AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext)
            .currentPlayer.homeCourt?.identifier == identifier
        set(value) {
            val instance = AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext)
            instance.currentPlayer.let{ player ->
                    if (value != isHomeCourt) {
                        player.homeCourt = if(value) this else null
                        instance.store(player)
                    }
                }
        }

    override var displayAddress: String
        get() = address
        set(value) {
            address = value
        }

    override var displayName: String
        get() = name
        set(value) {
            name = value
        }

    override fun remove() {
         val instance = AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext)
         val player = instance.currentPlayer
         // Deletes the venue fetched again by id rather than the loaded instance.
         instance.remove(getVenue(venueId))

         // The player is stored only when at least one calibration belonged to a court of this
         // venue.
         player.calibrations.filter { it.basket.court.venue.identifier == identifier }.takeIf { it.isNotEmpty() }?.let { calibrations ->
             calibrations.forEach { calibration ->
                 player.removeCalibration(calibration)
             }
             instance.store(player)
         }
    }

    override fun store() {
        AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext).store(loaded)
    }
}
