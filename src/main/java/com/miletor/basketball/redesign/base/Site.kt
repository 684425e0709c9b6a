package com.miletor.basketball.redesign.base

import android.os.Bundle
import androidx.lifecycle.LiveData
import com.google.maps.android.compose.MarkerState
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.shared.model.Court
import com.miletor.shared.model.Location
import com.miletor.shared.model.Venue
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import unnamed.formatWithSignificantDigits
import unnamed.mediatorLiveData
import unnamed.toLatLng
import kotlin.math.roundToInt

interface Site {
    /**
     * Implementations other than Court and Venue yield an empty string.
     */
    fun getClassName(): String = when (this) {
        is Court -> Court::class.java.simpleName
        is Venue -> Venue::class.java.simpleName
        else -> ""
    }

    val identifier: String
    val creator: String?

    fun remove()
    fun store()

    val bundle: Bundle

    var isHomeCourt: Boolean
    var location: Location?
    var displayName: String
    var displayAddress: String

    val distance: LiveData<Double?>

    /**
     * distance is in metres. For far sites, 2,500 becomes 2.5 km, or 2.5 × 0.621371 ≈ 1.55 mi. For
     * near sites, metres are converted to feet (× 3.28084). A null distance gives "unknown
     * distance". Each read builds a new mediator over distance.
     */
    val displayDistance: LiveData<String>
        get() = mediatorLiveData(distance) { distance ->
            if (distance != null) {
                if (isFar(distance)) {
                    val distanceKilometres = distance / 1000
                    val formattedKilometres =
                        if (AppHelper.usesMetricSystem)
                            formatWithSignificantDigits(distanceKilometres, 1)
                        else formatWithSignificantDigits(distanceKilometres * 0.621371, 1)
                    "$formattedKilometres $distanceUnitLong"
                } else {
                    val formattedMeters =
                        if (AppHelper.usesMetricSystem)
                            distance.roundToInt().toString()
                        else (distance * 3.28084).roundToInt().toString()
                    "$formattedMeters $distanceUnitShort"
                }
            } else "unknown distance"
        }

    fun setPrivate(value: Boolean?)

    val private: Boolean
    val venue: Venue?

    // UI related
    val isEditable: Boolean
        get() = creator == AndroidFirestorePersistenceService_.getInstance_(Application.instance).currentPlayer.identifier

    val isVisible: Boolean
        get() {
            val currentPlayer = AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext).currentPlayer
            val visibleCreators = currentPlayer.friends.keys + currentPlayer.identifier
            // A site is visible to everyone if it has no creator or is not private. A private site
            // is visible only when its creator is the current player or a friend.
            return creator == null || (!this.private || visibleCreators.contains(creator))
        }

    fun getIcon(): Int {
        return if (this.isHomeCourt) R.drawable.ic_home_venue else R.drawable.ic_siq_venue
    }

    /**
     * Null when location is unset.
     */
    fun getMarkerState(): MarkerState? = location?.let {
        MarkerState(it.toLatLng())
    }

    val navArgs: String

    companion object {
        /**
         * Uses the same usesMetricSystem flag as the conversion in displayDistance, so the number
         * and its unit label agree.
         */
        val distanceUnitLong: String
            get() = if (AppHelper.usesMetricSystem) "km" else "mi"

        val distanceUnitShort: String
            get() = if (AppHelper.usesMetricSystem) "m" else "ft."
    }
}
