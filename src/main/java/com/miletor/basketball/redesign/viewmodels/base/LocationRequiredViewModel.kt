/*
 * Base view model for screens that need the device location. load passes control to the subclass's
 * loadInternal only while location is both enabled and permitted. Location events arrive through
 * onEvent once onInit has registered the model with the event service, and onCleared unregisters
 * it. Each event recomputes isLocationAvailable. Enabling location reloads, disabling it sets a
 * Failed state, and an update reloads only after a failure.
 */
package com.miletor.basketball.redesign.viewmodels.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.base.Failed
import com.miletor.basketball.redesign.base.Idle
import com.miletor.basketball.redesign.base.LoadingState
import com.miletor.basketball.redesign.base.LocationNotAllowedException
import com.miletor.basketball.redesign.base.LocationNotEnabledException
import com.miletor.basketball.redesign.base.PrimaryLoadable
import com.miletor.shared.model.Location
import com.miletor.shared.modules.LocationModule
import com.miletor.shared.services.AndroidEventService_
import com.miletor.shared.services.AndroidLocationService_
import com.miletor.shared.services.Event
import com.miletor.shared.services.EventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

abstract class LocationRequiredViewModel<T> : ViewModel(), PrimaryLoadable<T>, EventListener {
    override val state: MutableStateFlow<LoadingState<T>> = MutableStateFlow(Idle())
    val application = Application.getInstance()

    val gpsModule = LocationModule.getInstance(application.applicationContext)
    val locationService =
        AndroidLocationService_.getInstance_(application.applicationContext)
    @Suppress("UNCHECKED_CAST")
    val location = gpsModule.locationLiveData as LiveData<Location?>
    /**
     * Set at construction, then recomputed by every onEvent call, and forced to false by onInit
     * when the permission check fails.
     */
    val isLocationAvailable =
        MutableStateFlow(locationService.isLocationEnabled && locationService.isLocationPermitted)

    val tag: String
        get() = javaClass.simpleName

    override suspend fun load() {
        // While location is unavailable this does nothing and keeps the current state, such as the
        // Failed value set by onEvent or onInit.
        if (isLocationAvailable.value) {
            loadInternal()
        }
    }

    override fun setException(e: Exception) {
        super<PrimaryLoadable>.setException(e)
    }

    abstract suspend fun loadInternal()

    /**
     * This works together with getEventTypes. For the location category it returns the three
     * actions handled in onEvent, and for any other type it returns an empty list.
     */
    override fun getActions(eventType: String): MutableList<String?>? {
        if (eventType == "com.miletor.shared.services.category.LOCATION_EVENT") {
            return mutableListOf(
                "com.miletor.shared.services.action.LOCATION_ENABLED",
                "com.miletor.shared.services.action.LOCATION_DISABLED",
                "com.miletor.shared.services.action.LOCATION_UPDATED"
            )
        }
        return mutableListOf<String?>()
    }

    override fun getEventTypes(): MutableList<String?>? {
        return mutableListOf<String?>("com.miletor.shared.services.category.LOCATION_EVENT")
    }

    /**
     * Undoes the registration made in onInit.
     */
    override fun onCleared() {
        AndroidEventService_.getInstance_(application.applicationContext)
            .unregisterEventListener(this)
    }

    override fun onEvent(event: Event) {
        // Availability is refreshed before the action is handled, so the load started below sees
        // the new value. For example, after LOCATION_ENABLED with permission granted, this becomes
        // true and load reaches loadInternal.
        isLocationAvailable.value =
            locationService.isLocationEnabled && locationService.isLocationPermitted
        when (event.action) {
            "com.miletor.shared.services.action.LOCATION_ENABLED" -> {
                // This scope is separate from the view model's lifecycle, so clearing the model
                // does not cancel a load that is already running.
                CoroutineScope(Dispatchers.IO).launch {
                    load()
                }
            }

            "com.miletor.shared.services.action.LOCATION_DISABLED" -> {
                state.value = Failed(LocationNotEnabledException())
            }

            "com.miletor.shared.services.action.LOCATION_UPDATED" -> {
                // Retrying only from a Failed state means loaded or loading states are not
                // reloaded on every location change.
                if (state.value is Failed<*>) {
                    CoroutineScope(Dispatchers.IO).launch {
                        load()
                    }
                }
            }
        }
    }

    fun onInit() {
        AndroidEventService_.getInstance_(application.applicationContext)
            .registerEventListener(this)
        // Without permission, availability becomes false, so load calls do nothing until an event
        // recomputes availability.
        if (!locationService.checkPermission()) {
            isLocationAvailable.value = false
            state.value = Failed(LocationNotAllowedException())
            return
        }
    }
}
