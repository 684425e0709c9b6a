/*
 * Hands the location and event services that a subclass assigns to LocationTracker through init,
 * which must run after both fields are set. After the tracker handles each location event, the
 * last location is posted to locationLiveData.
 */
package com.miletor.shared.modules;

import androidx.lifecycle.MutableLiveData;

import com.miletor.shared.services.AndroidEventService;
import com.miletor.shared.services.AndroidLocationService;
import com.miletor.shared.services.Event;

public abstract class LocationModuleBase extends LocationTracker {
    AndroidLocationService androidLocationService;
    AndroidEventService eventService;

    public MutableLiveData locationLiveData = new MutableLiveData();

    public void init() {
        setLocationService(androidLocationService);
        setEventService(eventService);
    }

    @Override
    protected void onLocationEvent(Event event) {
        super.onLocationEvent(event);
        // postValue may be called off the main thread. Observers receive the value later on the
        // main thread, and only the latest of several quick posts.
        locationLiveData.postValue(getLastLocation());
    }
}
