/*
 * Keeps the list of court sites shown on a map in a state flow, updated each time the visible map
 * bounds change. A null or oversized area clears the list. An area inside one already fetched is
 * filtered from venues held by the venue module. Any other area is queried from the persistence
 * service around the area's centre, and each result is cached in the module. `existingBounds` is
 * the shared record that decides between the module and the query path.
 */
package com.miletor.basketball.redesign.viewmodels.courts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.android.gms.maps.model.LatLngBounds
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.base.Site
import com.miletor.basketball.redesign.base.site
import com.miletor.shared.model.Location
import com.miletor.shared.model.Venue
import com.miletor.shared.modules.AppModule
import com.miletor.shared.modules.LocationModule
import com.miletor.shared.modules.LocationTracker
import com.miletor.shared.services.AndroidFirestorePersistenceService_

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import unnamed.containsBounds
import unnamed.containsLocation
import unnamed.getBoundsDiagonalDistance
import unnamed.toLocation

class SitesMapViewModel(val location: Location? = null) : ViewModel() {
    companion object {
        private val TAG = SitesMapViewModel::class.java.simpleName
    }

    val application = Application.getInstance()
    val persistenceService: AndroidFirestorePersistenceService_ =
        AndroidFirestorePersistenceService_.getInstance_(application.applicationContext)

    private val venueModule = AppModule.getInstance(application.applicationContext)
    /**
     * Areas already sent to the persistence query. The list is only added to, never pruned, so it
     * grows with each new uncovered area.
     */
    private val existingBounds = mutableListOf<LatLngBounds>()
    val visibleSites = MutableStateFlow(listOf<Site>())

    /**
     * A location given to the constructor is wrapped as fixed live data; otherwise the shared
     * location module's live data is reused.
     */
    @Suppress("UNCHECKED_CAST")
    val locationLiveData: LiveData<Location?> = if (location != null) MutableLiveData(location) else LocationModule.getInstance(application.applicationContext).locationLiveData as LiveData<Location?>

    /**
     * The span is the straight distance between the northeast and southwest corners, as computed
     * by `LocationTracker.distanceBetween`.
     */
    private fun boundsSpan(bounds: LatLngBounds): Double {
        return LocationTracker.distanceBetween(bounds.northeast.toLocation(), bounds.southwest.toLocation()).toDouble()
    }

    /**
     * A venue is listed only if it lies inside the bounds, has an address and has at least one
     * court.
     */
    private fun venueFilter(venue: Venue, bounds: LatLngBounds) : Boolean {
        return bounds.containsLocation(venue.location) && venue.address != null && ! venue.courts.isEmpty()
    }

    fun onBoundsChanged(bounds: LatLngBounds?) {
        if (bounds == null) {  // Clear when bounds is null.
            visibleSites.update { listOf<Site>() }
            return
        }

        // Area too large to show: clear instead of querying
        if (boundsSpan(bounds) > 100000.0) {
            val venues = listOf<Site>()
            visibleSites.update { venues }
            return
        }

        // Served from the venue module with no query. Venues that are not `Venue` instances or
        // have no site are dropped.
        if (existingBounds.any { it.containsBounds(bounds) }) {
            visibleSites.update {
                venueModule.sortedVenues().filterIsInstance<Venue>().filter { venueFilter(it, bounds) }.mapNotNull { it.site }
            }
        } else {
            // The bounds are recorded before the query returns. A later change inside them while
            // the query is pending therefore reads the module before these results are cached.
            existingBounds.add(bounds)

            // The radius is the bounds' diagonal distance truncated to an int. Every returned
            // venue is cached, including those the filter below rejects.
            persistenceService.get(
                Venue::class.java,
                bounds.center.toLocation(),
                bounds.getBoundsDiagonalDistance().toInt()) { list ->
                list.forEach { venue ->
                    venueModule.cacheVenue(venue)
                }
                // The list is replaced with this query's results, filtered with the bounds
                // captured when the query was made.
                visibleSites.update {
                    list.filter { venueFilter(it, bounds) }.mapNotNull { it.site }
                }
            }
        }
    }

    override fun onCleared() {
    }
}
