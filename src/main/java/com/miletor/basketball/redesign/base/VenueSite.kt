package com.miletor.basketball.redesign.base

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.miletor.basketball.Application
import com.miletor.shared.model.Venue
import com.miletor.shared.modules.LocationModule
import com.miletor.shared.services.AndroidFirestorePersistenceService_

/**
 * Venue members are delegated to the instance loaded once at construction, so the setters below
 * change that instance.
 */
class VenueSite(private val venueId:String): Venue by getVenue(venueId), Site {

    private val gpsModule = LocationModule.getInstance(Application.instance.applicationContext)

    /**
     * Recomputed on every location update; postValue allows updates from any thread.
     */
    private val distance = gpsModule.locationLiveData.let { loc ->
        MediatorLiveData<Double>().apply { this.addSource(loc) { this@apply.postValue(gpsModule.distanceFromLast(location)) } }
    }

    /**
     * Throws if the private flag is null.
     */
    override fun getPrivate() = getPrivateFlag()!!
    override fun getBundle(): Bundle = Bundle().apply {
        putString("type", getClassName())
        putString("venueId", identifier)
    }

    override fun getNavArgs(): String {
        return "/${getClassName()}?venueId=$identifier"
    }

    override fun getVenue(): Venue {
        return this
    }
    override fun isHomeCourt(): Boolean {
        return AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext)
            .currentPlayer.homeCourt?.identifier == identifier
    }

    override fun setDisplayAddress(value: String) {
        address = value
    }

    override fun setDisplayName(value: String) {
        name = value
    }

    override fun setHomeCourt(value: Boolean) {
        val instance = AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext)
        instance.currentPlayer.let{ player ->
                if (value != isHomeCourt()) {
                    player.homeCourt = if(value) this else null
                    instance.store(player)
                }
            }
    }

    override fun getDisplayAddress(): String {
        return address
    }

    override fun getDisplayName(): String {
        return name
    }

    override fun getDistance(): LiveData<Double> {
        return distance
    }

    override fun remove() {
         val instance = AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext)
         val player = instance.currentPlayer
         // With an argument this resolves to the top-level getVenue, loading the venue again
         // instead of using this delegate.
         instance.remove(getVenue(venueId))

         // The player is stored only when at least one calibration for this venue was removed.
         player.calibrations.filter { it.basket.court.venue.identifier == identifier }.takeIf { it.isNotEmpty() }?.let { calibrations ->
             calibrations.forEach { calibration ->
                 player.removeCalibration(calibration)
             }
             instance.store(player)
         }
    }

    override fun store() {
        AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext).store(getVenue(venueId))
    }
}
