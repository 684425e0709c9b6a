/*
 * Builds the list of sites where the current player has played recently, publishing `Loading` and
 * then `Loaded` into the inherited state. Loading first fetches the player's sessions from the
 * last four weeks, then fetches the distinct venues those sessions point to. The init block calls
 * the base class's `onInit`. The class also exposes the player as live data and maps the venue
 * module's secondary venue to a nullable `nearbySite`.
 */
package com.miletor.basketball.redesign.viewmodels.courts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

import com.miletor.basketball.Application
import com.miletor.basketball.redesign.base.Loaded
import com.miletor.basketball.redesign.base.Loading
import com.miletor.basketball.redesign.base.Site
import com.miletor.basketball.redesign.base.site
import com.miletor.basketball.redesign.viewmodels.base.LocationRequiredViewModel
import com.miletor.shared.model.Session
import com.miletor.shared.model.Venue
import com.miletor.shared.model.firebase.Player
import com.miletor.shared.modules.AppModule
import com.miletor.shared.services.AndroidFirestorePersistenceService_

import java.util.Date

import kotlinx.coroutines.flow.update

import unnamed.addWeeks

class SitesViewModel : LocationRequiredViewModel<List<Site>>() {
    companion object {
        private val TAG = SitesViewModel::class.java.simpleName
    }

    private val venueModule = AppModule.getInstance(Application.getInstance().applicationContext)
    private val persistenceService by lazy {
        AndroidFirestorePersistenceService_.getInstance_(Application.getInstance().applicationContext)
    }
    /**
     * `loadInternal` reads `player.value!!`, so the player value must already be set when loading
     * runs.
     */
    val player = (persistenceService.currentPlayer as Player).asLiveData<Player>() as LiveData<Player>
    var nearbySite: LiveData<Site?> = venueModule.secondary.let {
        val intermediateLiveData = MediatorLiveData<Site?>()
        // Each emission is re-posted as that venue's site. A non-`Venue` value, or a venue without
        // a site, posts null.
        intermediateLiveData.addSource(it, Observer { venue ->
            val site = (venue as? Venue)?.site
            intermediateLiveData.postValue(site)
        })
        intermediateLiveData
    }

    init {
        onInit()
    }

    override suspend fun loadInternal() {
        state.update { Loading() }

        // The cutoff is four weeks before now, in epoch milliseconds.
        val recencyCriteria = Date().addWeeks(-4).time

        persistenceService.get(
                Session::class.java,
                listOf(
                        persistenceService.arrayContains("indices.players", player.value!!.identifier),
                        persistenceService.greaterThan("indices.date", recencyCriteria)
                ),
                listOf(persistenceService.sort("indices.date", true)),
                true,
                false
        ) {
            // Takes this player's venue id from each session. Sessions without player data or
            // without a venue id are skipped.
            val venuesIdentifiers: List<String> = it.mapNotNull { it.getPlayerData(player.value!!.identifier)?.venueId }

            // `distinct` keeps the first occurrence, so venue ids A, B, A become [A, B].
            val uniqueVenueIdentifiers = venuesIdentifiers.distinct()

            // No `return` follows, so execution continues to the `getAll` call below with the
            // empty list.
            if (uniqueVenueIdentifiers.isEmpty()) {
                state.update { Loaded(listOf()) }
            }

            // Venues fetched by id are turned into sites, dropping any venue without one.
            uniqueVenueIdentifiers.let { identifiers ->
                persistenceService.getAll(identifiers, Venue::class.java, false, false) { list ->
                    state.update { Loaded(list.mapNotNull { it.site }) }
                }
            }
        }
    }

}
