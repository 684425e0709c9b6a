package com.miletor.basketball.redesign.viewmodels.courts

import android.util.Log
import com.miletor.basketball.redesign.base.Failed
import com.miletor.basketball.redesign.base.Loaded
import com.miletor.basketball.redesign.base.Loading
import com.miletor.basketball.redesign.base.Site
import com.miletor.basketball.redesign.base.getSite
import com.miletor.basketball.redesign.viewmodels.base.LocationRequiredViewModel
import com.miletor.shared.model.Court
import com.miletor.shared.model.Location
import com.miletor.shared.model.Venue
import com.miletor.shared.modules.GeocoderService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * type must be the simple name of Court or Venue; any other value throws during construction.
 */
class SiteDetailsViewModel(type: String, courtId: String? = null, venueId: String? = null) : LocationRequiredViewModel<Site>() {

    private val geocoderModule = GeocoderService.getInstance(application.applicationContext)

    //region data fields
    val name = MutableStateFlow("")
    val address = MutableStateFlow("")
    val siteLocation = MutableStateFlow<Location?>(null)

    val isPrivate = MutableStateFlow(false)
    val isHomeCourt = MutableStateFlow(false)


    //region internal fields
    val site = getSite(type, courtId, venueId)

    // We want to know if this is a "new" site, that is we need to figure out address, name, location etc
    val isNew = if (type == Court::class.java.simpleName) {
            // Only the id matching the type decides newness; the other id is ignored.
            courtId == null
        } else if (type == Venue::class.java.simpleName) {
            venueId == null
        } else {
            throw RuntimeException("Got ${type} as requested type for a site")
        }
    //endregion

    //region live-cycle
    init { onInit() }

    private fun loading() = state.update { Loading() }

    private fun loaded(site: Site) = state.update { Loaded(site) }

    private fun failed(e: Exception) = state.update { Failed(e) }

    /** A debug log line: `"text"()` writes the text under this view model's tag. */
    private operator fun String.invoke() {
        Log.d(tag, this)
    }

    override suspend fun loadInternal() {
        loading()
        "Loading site ${this.site.identifier} isNew ${this.isNew}"()

        // Three cases: an existing site, a new court inside a venue, and a new standalone site
        // needing location and geocoding.
        if (!isNew) {
            // Load from existing site
            name.update { site.displayName }
            address.update { site.displayAddress }
            siteLocation.update { site.location }
            isPrivate.update { site.private }
            isHomeCourt.update { site.isHomeCourt }
            loaded(site)
        } else if (site is Court && !site.standalone) {
            // Check if this will be an additional court to same existing venue
            "site ${site.identifier} is a court part of a venue" ()
            // In this case we just use the venue location & prefill address on 1st load. Name is incrementally computed:

            // Default the court name to the venue name plus the number of its courts
            site.displayName = "${site.venue.name} court ${site.venue.courts.size}"
            // For example, a venue named "Park" with 2 courts gives "Park court 2".
            name.update { site.displayName }
            address.update { site.displayAddress }
            siteLocation.update { site.venue.location }

            // Set court's location to its venue's location
            site.location = site.venue.location

           loaded(site)

        } else {
            // This new site will be either a standalone court/venue with potentially many courts
            // We need to fetch its address, name (if venue), & set location (user may change this after
            // this first load)
            val location = location.value
            // Only the current location value is read; if it is null the load fails instead of
            // waiting for a fix.
            if (location != null) {
                siteLocation.update { location }
                site.location = location
                // loaded is reached only from this callback, so the state stays loading until the
                // geocoder answers.
                geocoderModule.fetchNameAndAddressAt(location) { displayedSiteName, displayAddress ->
                    "Got im the ${displayedSiteName}  and address ${displayAddress}"()
                    name.update { displayedSiteName }
                    site.displayName = displayedSiteName
                    address.update { displayAddress }
                    site.displayAddress = displayAddress
                    loaded(site)
                }
            } else {
                // In case of a failure to get location we return failed
                failed(Exception("GpsModule does not have a location."))
            }

        }
    }

    fun onLocationChange(location: Location, fillSiteName: Boolean = true) {
        siteLocation.update { location }
        // siteLocation is updated before this early return, so storeChanges still copies the new
        // location into the court.
        if (site is Court && !site.standalone) {
            // In this case the location is set by its venue, we don't do anything
            return
        }
        geocoderModule.fetchNameAndAddressAt(location) { placeName, address ->
            // Only change the site name if creating a new one
            if (isNew && fillSiteName) {
                name.update { placeName }
            }
            this.address.update { address }
        }
    }

    fun storeChanges() {
        site.displayName = name.value
        site.displayAddress = address.value
        // A null location leaves the site's current location untouched.
        siteLocation.value?.let { site.location = it }
        site.private = isPrivate.value
        site.isHomeCourt = isHomeCourt.value
        // Every field is copied from the flows before storing, so the stored site matches what was
        // edited.
        site.store()
    }
}
