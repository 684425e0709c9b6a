package com.miletor.basketball.redesign.base

import com.miletor.basketball.Application
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.shared.model.Court
import com.miletor.shared.model.Venue
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import timber.log.Timber

val Venue.site : Site?
    get() {
            Timber.d("${Venue::class.java.simpleName}:$identifier")
            Timber.d("getting site isAncillary $isAncillary id $identifier name $name courts $courts address $address")
                // isAncillary implies at least one court, so first() cannot throw here. A venue
                // without courts gives no site.
                return if(isAncillary)
                    CourtSite(courts.first().identifier,identifier)
                else if(courts.isNotEmpty())
                    VenueSite(identifier)
                else
                    null
    }


/**
 * type must be the simple name of Court or Venue; any other value leaves site unset, and returning
 * it throws UninitializedPropertyAccessException.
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
                val court = instance.newInstance(Court::class.java, mapOf("\$venueId" to venue.identifier), creatorMap)
                // Only a court created along with its own new venue is standalone.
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
