/*
 * Base for location services that turns coordinates into LOCATION_UPDATED events on the event
 * service, and starts or stops location updates when foreground and background OS events arrive.
 * Subclasses call the protected onLocationUpdate overloads and onOSEvent. setEventService must run
 * before any event is sent, because every event path dereferences eventService.
 */
package com.miletor.shared.services;

import com.miletor.shared.util.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractLocationService implements LocationService {

    private static final String TAG = AbstractLocationService.class.getSimpleName();
    protected boolean isAlwaysOn = false;
    protected EventService eventService;

    /**
     * Stamps the fix with the current wall-clock time in milliseconds and a fresh empty details
     * map, then passes both to the four-argument overload.
     */
    protected void onLocationUpdate(double latitude, double longitude) {
        Map<String, Object> details = new HashMap<>();
        onLocationUpdate(System.currentTimeMillis(), latitude, longitude, details);
    }

    protected void onOSEvent(Event event) {

        // Only the two exact action strings below have an effect; any other action falls through
        // and is ignored, so a spelling mismatch silently stops the switching.
        switch (event.getAction()) {

            case "com.miletor.shared.services.action.ENTERED_FOREGROUND":

                startLocationUpdates();

                break;

            case "com.miletor.shared.services.action.ENTER_BACKGROUND":

                stopLocationUpdates();

                break;
        }
    }

    protected void sendLocationServiceEvent() {

        Map<String, Object> details = new HashMap<>();
        Event event = eventService.createEvent("com.miletor.shared.services.category.LOCATION_EVENT",
                "com.miletor.shared.services.action.AUTHORIZED", details);

        eventService.fireEvent(event);
    }

    /**
     * The caller's details map is filled in place: TIME, LATITUDE and LONGITUDE overwrite any
     * entries with those keys, and that same map object becomes the event's details.
     */
    protected void onLocationUpdate(long time, double latitude, double longitude, Map<String, Object> details) {

        Log.debug(TAG, "got location time: " + time + " lat: " + latitude + ", lon: " + longitude);

        details.put("com.miletor.shared.services.extra.TIME", time);
        details.put("com.miletor.shared.services.extra.LATITUDE", latitude);
        details.put("com.miletor.shared.services.extra.LONGITUDE", longitude);

        Event event = eventService.createEvent("com.miletor.shared.services.category.LOCATION_EVENT",
                "com.miletor.shared.services.action.LOCATION_UPDATED", details);

        eventService.fireEvent(event);
    }

    @Override
    public boolean isAlwaysOn() {
        return isAlwaysOn;
    }

    @Override
    public void setAlwaysOn(boolean alwaysOn) {
        this.isAlwaysOn = alwaysOn;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }
}
