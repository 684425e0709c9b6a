/*
 * Ties location updates to a running session. A session start stores the session id, turns
 * tracking on and starts the location service; a session end turns tracking off and stops it. Each
 * location update replaces the last known location and notifies observers. While tracking, it also
 * copies the coordinates into the stored session if that session has no latitude yet, then stops
 * the updates. Going to the background stops updates, and returning restarts them only while
 * tracking; the static category-to-action table tells the event system which events to deliver.
 */
package com.miletor.shared.modules;

import com.miletor.shared.model.Location;
import com.miletor.shared.model.Session;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.LocationService;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Listens for location, OS and session events and decides if location updates should be done.
 *
 */
public abstract class LocationTracker extends EventListenerModule {
    private static final String logTag = "f4";

    /**
     * Category to accepted actions, made unmodifiable in the static block and read by getActions
     * and getEventTypes.
     */
    private static final Map<String,List<String>> actionsByType;

    protected LocationService locationService;

    protected PersistenceService persistenceService;

    /**
     * True only between a session start and a session end; it gates both foreground restarts and
     * writing coordinates into the session.
     */
    private boolean tracking = false;

    private String sessionId = null;
    /**
     * Null until the first location event arrives, so distanceFromLast returns null before then.
     */
    private Location lastLocation = null;

    protected LocationTracker() {}

    /**
     * Calculate the Haversine distance.
     * @return Haversine distance in meters
     */
    public static Double haversineDistance(double sInitialLat, double sInitialLong, double sFinalLat, double sFinalLong) {
        // a is the haversine of the central angle and c is half that angle, so c times twice the
        // radius gives the arc length; for two points one degree of latitude apart on a meridian,
        // c ≈ 0.0087266 and the result is about 111,140 m.
        double dLat = Math.toRadians(sInitialLat - sFinalLat);
        double dLon = Math.toRadians(sInitialLong - sFinalLong);
        sInitialLat = Math.toRadians(sInitialLat);
        sFinalLat = Math.toRadians(sFinalLat);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(sInitialLat) * Math.cos(sFinalLat) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return c * 1.27359893E07; // twice the earth radius, in meters
    }

    public Double distanceFromLast(Location from) {

        if (lastLocation == null) {
            return null;
        }

        return LocationTracker.distanceBetween(lastLocation, from);
    }

    static {
        Map<String, List<String>> at = new java.util.HashMap<>();
        at.put("com.miletor.basketball.category.SESSION_EVENT", Arrays.asList("com.miletor.basketball.action.SESSION_STARTED", "com.miletor.basketball.action.SESSION_ENDED"));
        at.put("com.miletor.shared.services.category.LOCATION_EVENT", Arrays.asList("com.miletor.shared.services.action.LOCATION_UPDATED"));
        at.put("com.miletor.shared.services.category.OS_EVENT", Arrays.asList("com.miletor.shared.services.action.ENTER_BACKGROUND", "com.miletor.shared.services.action.ENTERED_FOREGROUND"));
        actionsByType = java.util.Collections.unmodifiableMap(at);
    }

    protected void requestLocationUpdates() {

        // Outside a session nothing is started, so returning to the foreground without a session
        // leaves updates off.
        if (!tracking) {
            return;
        }

        locationService.startLocationUpdates();
    }

    @Override
    protected void onLocationEvent(Event event) {
        Log.debug(logTag, "onLocationEvent, action: " + event.getAction());

        switch (event.getAction()) {
            case "com.miletor.shared.services.action.LOCATION_UPDATED":
                // The anonymous Location reads latitude and longitude from the event's extras on
                // each call rather than copying them, unboxing them to double.
                lastLocation = new Location() {
                    @Override
                    public Double getLatitude() {
                        return (double) event.getValue("com.miletor.shared.services.extra.LATITUDE");
                    }

                    @Override
                    public Double getLongitude() {
                        return (double) event.getValue("com.miletor.shared.services.extra.LONGITUDE");
                    }

                };

                // setChanged must come first, or Observable's notifyObservers does nothing.
                setChanged();
                notifyObservers();

                if (tracking) {
                    Log.debug(logTag, "stopping location updates");
                    Session session = persistenceService.get(sessionId, Session.class);
                    // Only the session's first fix is written, and updates stop once it is; a
                    // later fix, after a foreground restart, finds the latitude set and leaves
                    // updates running.
                    if (session != null && session.getLatitude() == null) {
                        // update location.
                        session.setLatitude((double) event.getValue("com.miletor.shared.services.extra.LATITUDE"));
                        session.setLongitude((double) event.getValue("com.miletor.shared.services.extra.LONGITUDE"));
                        locationService.stopLocationUpdates();
                    }
                }
                break;
        }
    }

    @Override
    protected void onOSEvent(Event event) {
        switch (event.getAction()) {
            case "com.miletor.shared.services.action.ENTER_BACKGROUND":
                locationService.stopLocationUpdates();
                break;

            case "com.miletor.shared.services.action.ENTERED_FOREGROUND":
                requestLocationUpdates();
                break;
        }
    }

    @Override
    protected void onSessionEvent(Event event) {
        switch(event.getAction()) {
            case "com.miletor.basketball.action.SESSION_ENDED":
                tracking = false;
                sessionId = null;
                locationService.stopLocationUpdates();
                break;

            case "com.miletor.basketball.action.SESSION_STARTED":
                // The id is stored before tracking starts updates, so the first fix can look up
                // this session.
                sessionId = event.getValue("com.miletor.basketball.extra.SESSION_UUID").toString();
                tracking = true;
                requestLocationUpdates();
                break;
        }
    }

    public static Double distanceBetween(Location locationA, Location locationB) {
        if (locationA == null || locationB == null) {
            return null;
        }

        // Coordinates are unboxed to double, so a location with a null coordinate throws here.
        return haversineDistance(locationA.getLatitude(), locationA.getLongitude(), locationB.getLatitude(), locationB.getLongitude());
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLocationService(LocationService locationService) {
        this.locationService = locationService;
    }

    @Override
    public List getActions(String category) {
        return actionsByType.get(category);
    }

    @Override
    public List getEventTypes() {
        // A fresh list each call, so callers can change it without touching the table.
        return new ArrayList(actionsByType.keySet());
    }

    public void setPersistenceService(PersistenceService service) {
        this.persistenceService = service;
    }
}
