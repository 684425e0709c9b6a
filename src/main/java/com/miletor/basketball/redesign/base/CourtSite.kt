package com.miletor.basketball.redesign.base

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.miletor.basketball.Application
import com.miletor.shared.model.Court
import com.miletor.shared.model.Location
import com.miletor.shared.modules.LocationModule
import com.miletor.shared.services.AndroidFirestorePersistenceService_

/**
 * The Court is fixed once at construction; setLocation, store and remove call getCourt again
 * instead of using the delegate.
 */
class CourtSite internal constructor(
    private val courtId: String,
    private val venueId: String,
) : Court by getCourt(courtId, venueId), Site {

    private val gpsModule = LocationModule.getInstance(Application.instance.applicationContext)

    // recomputed from the Court's location whenever the device location changes
    override val distance: LiveData<Double?> = MediatorLiveData<Double?>().apply {
        // Each device location update recomputes the distance; postValue delivers it on the main
        // thread.
        addSource(gpsModule.locationLiveData) { postValue(gpsModule.distanceFromLast(location)) }
    }

    override var displayName: String
        get() {
            return name
        }
        set(value) {
            name = value
            // A standalone court shares its name with its venue, so the venue is renamed too.
            if (standalone) {
                venue.name = name
            }
        }

    override var displayAddress: String
        get() {
            if (standalone) {
                // Throws if a standalone venue has no address, or another venue no name.
                return venue.address!!
            } else {
                return venue.name!!
            }
        }
        set(value) {
            if (standalone) {
                venue.address = value
            } else {
                venue.name = value
            }
        }

    override val bundle: Bundle
        get() = Bundle().apply {
            // Uses the same keys as the navArgs query string.
            putString("type", className)
            putString("courtId", identifier)
            putString("venueId", venue.identifier)
        }

    override val navArgs: String
        get() = "/$className?venueId=${venue.identifier}&courtId=$identifier"

    override var isHomeCourt: Boolean
        get() = AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext)
            .currentPlayer.homeCourt?.identifier == venue.identifier
        set(value) {
            AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext).let { service ->
                service.currentPlayer.run {
                    // Writes only when the value changes, so setting the current value stores
                    // nothing.
                    if (value != isHomeCourt) {
                        venue.let { homeCourt = if (value) it else null }
                        service.store(this)
                    }
                }
            }
        }

    /**
     * Overrides the location of the Court. If the Court has been
     * created alongside a Venue, the Venue's location is synced as well.
     */
    override fun setLocation(location: Location?) {
        getCourt(courtId, venueId).location = location
        if (standalone) {
            venue.location = location
        }
    }

    override fun store() {
        AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext).run {
            store(getCourt(courtId, venueId))
            if (standalone) {
                store(getVenue(venueId))
            }
        }
    }

    override fun remove() {
        AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext).run {
            // here we want any Calibrations related to the Baskets being
            // deleted to be removed as well from the Player, if they exist.
            // first we get a reference to the current Player as we're going to
            // be calling (both) store and remove on the service
            val player = currentPlayer

            // first remove the Court itself
            remove(getCourt(courtId, venueId))
            // then we get the related calibrations
            player.calibrations.filter {
                // Matches on the court identifier, so calibrations for every basket of this court
                // go.
                it.basket.court.identifier == identifier
            }.run {
                // if any Calibrations matched, remove them and
                // persist the revised Player object.
                if (isNotEmpty()) {
                    forEach { player.removeCalibration(it) }
                    // The Player is stored only when a calibration was actually removed.
                    store(player)
                }
            }

            // lastly we cleanup a Venue if this Site is a standalone
            if (standalone) {
                // A standalone venue exists only for this court, so all of it goes.
                remove(venue)
            } else {
                // otherwise we just remove the related Court from the Venue
                venue.removeCourt(this@CourtSite)
            }
        }
    }
}
