/*
 * Gives courts and venues a common view as map sites, with helpers that find or create them
 * through the Firestore persistence service. Site derives the distance text, visibility and edit
 * rights from the current player, and picks the marker and icon. Implementations supply storage,
 * the bundle and navigation data. getSite and Venue.site choose between CourtSite and VenueSite,
 * and getSite may create new Venue and Court records owned by the current player.
 */
package com.miletor.basketball.redesign.base

import android.os.Bundle
import androidx.lifecycle.LiveData
import com.google.android.gms.maps.model.MarkerOptions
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
import timber.log.Timber

interface Site : SiteEntity {
    /**
     * The Court and Venue names match the type strings that getSite switches on; any other
     * implementation gets an empty string.
     */
    val className: String
        get() = when (this) {
            is Court -> Court::class.java.simpleName
            is Venue -> Venue::class.java.simpleName
            else -> ""
        }

    fun remove()
    fun store()

    val bundle: Bundle

    var isHomeCourt: Boolean
    var displayName: String
    var displayAddress: String

    val distance: LiveData<Double?>

    /**
     * Distance is taken as metres: 2500 is far, so it becomes 2.5 km, or 2.5 × 0.621371 ≈ 1.55 mi
     * before formatting to one significant digit. 80 is near and shows as 80 m or 262 ft.
     */
    val displayDistance: LiveData<String>
        get() = mediatorLiveData(distance) { distance ->
            if (distance != null) {
                if (distance.isFar) {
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

    // UI related
    val isEditable: Boolean
        get() = creator == AndroidFirestorePersistenceService_.getInstance_(Application.instance).currentPlayer.identifier

    /**
     * A site with no creator, or one that isn't private, is visible; a private site is visible
     * only when its creator is the current player or one of their friends.
     */
    val isVisible: Boolean
        get() {
            val currentPlayer = AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext).currentPlayer
            val visibleCreators = currentPlayer.friends.keys + currentPlayer.identifier
            return creator == null || (!this.private || visibleCreators.contains(creator))
        }

    fun getIcon(): Int {
        return if (this.isHomeCourt) R.drawable.ic_home_venue else R.drawable.ic_siq_venue
    }

    fun getMarkerOptions(): MarkerOptions? = location?.let {
        MarkerOptions().position(it.toLatLng())
    }

    val navArgs: String

    companion object {
        val distanceUnitLong: String
            get() = if (AppHelper.usesMetricSystem) "km" else "mi"

        val distanceUnitShort: String
            get() = if (AppHelper.usesMetricSystem) "m" else "ft."
    }
}

/**
 * A venue with any standalone court maps to a CourtSite for its first court. Other venues with
 * courts map to a VenueSite, and a venue with no courts has no site.
 */
val Venue.site : Site?
    get() {
            Timber.d("${Venue::class.java.simpleName}:$identifier")
            Timber.d("getting site isAncillary $isAncillary id $identifier name $name courts $courts address $address")
                return if(isAncillary)
                    CourtSite(courts.first().identifier,identifier)
                else if(courts.isNotEmpty())
                    VenueSite(identifier)
                else
                    null
    }


/**
 * Given an id, it wraps the existing record; without one, it creates records with the current
 * player as creator. A new court joins the given venue or a freshly created one, and in the second
 * case it is marked standalone so that venue counts as ancillary.
 */
fun getSite(type:String, courtId : String? = null, venueId: String? = null) : Site {
    val instance = AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext)
    val creator = instance.currentPlayer.identifier
    val creatorMap = mapOf("creator" to creator) as? Map<String, Any>
    lateinit var site: Site
    when (type) {
        Court::class.java.simpleName ->
            courtId?.let { site = CourtSite(it, venueId!!) } ?: run {
                val venue = venueId?.let { instance.get(it, Venue::class.java) } ?: instance.newInstance(Venue::class.java, creatorMap)
                // The \$venueId entry places the court under its venue; getCourt passes the same
                // key to read it back.
                val court = instance.newInstance(Court::class.java, mapOf("\$venueId" to venue.identifier), creatorMap)
                court.standalone = venueId == null
                venue.addCourt(court)
                site = CourtSite(court.identifier,venue.identifier)
            }
        Venue::class.java.simpleName ->
            venueId?.let { site = VenueSite(it) } ?: run {
                site = VenueSite(instance.newInstance(Venue::class.java, creatorMap).identifier)
            }
    }
    return site
}

fun getVenue(venueId: String): Venue =
    AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext).get(venueId, Venue::class.java)
fun getCourt(courtId: String, venueId: String): Court =
    AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext).get(courtId, Court::class.java, mapOf("\$venueId" to venueId))

val Venue.isAncillary get() = courts.any { it.standalone }

// The threshold is the same for either unit system.
private inline val Double.isFar get() = AppHelper.usesMetricSystem.let { this > 100.0 }
