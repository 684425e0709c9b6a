/*
 * Declares location tracking: permission and enablement checks, starting and stopping updates, an
 * always-on switch, and alerts tied to a point and radius. The constants name the location event
 * category, its actions and the extra keys for those events, using the same
 * com.miletor.shared.services prefixes as the platform event service.
 */
package com.miletor.shared.services;

import java.util.Map;

public interface LocationService extends AbstractService, PermittedService {

    // event categories

    final static String LOCATION_EVENT = "com.miletor.shared.services.category.LOCATION_EVENT";

    // location event types

    final static String ACTION_AUTHORIZED = "com.miletor.shared.services.action.AUTHORIZED";

    /**
     * ACTION_AUTHORIZED above holds exactly the same string as EventService.ACTION_AUTHORIZED, so
     * a handler cannot tell the two apart by action alone.
     */
    final static String ACTION_CURRENT_VENUE_UPDATED = "com.miletor.shared.services.action.CURRENT_VENUE_UPDATED";

    final static String ACTION_NEARBY_VENUE_UPDATED = "com.miletor.shared.services.action.NEARBY_VENUE_UPDATED";

    final static String ACTION_VENUE_UPDATED = "com.miletor.shared.services.action.VENUE_UPDATED";

    final static String ACTION_LOCATION_UPDATED = "com.miletor.shared.services.action.LOCATION_UPDATED";

    final static String ACTION_LOCATION_DISABLED = "com.miletor.shared.services.action.LOCATION_DISABLED";

    final static String ACTION_LOCATION_ENABLED = "com.miletor.shared.services.action.LOCATION_ENABLED";

    final static String ACTION_LOCATION_ENTERED = "com.miletor.shared.services.action.LOCATION_ENTERED";

    final static String ACTION_LOCATION_EXITED = "com.miletor.shared.services.action.LOCATION_EXITED";

    /**
     * Permission results arrive as three separate actions: granted, denied and revoked.
     */
    final static String ACTION_LOCATION_PERMISSION_GRANTED = "com.miletor.shared.services.action.LOCATION_PERMISSION_GRANTED";

    final static String ACTION_LOCATION_PERMISSION_DENIED = "com.miletor.shared.services.action.LOCATION_PERMISSION_DENIED";

    final static String ACTION_LOCATION_PERMISSION_REVOKED = "com.miletor.shared.services.action.LOCATION_PERMISSION_REVOKED";

    final static String ACTION_INCLINATION_UPDATED = "com.miletor.shared.services.action.INCLINATION_UPDATED";

    // location event extras

    final static String EXTRA_DISTANCE = "com.miletor.shared.services.extra.DISTANCE";

    /**
     * Latitude and longitude travel as two separate extras rather than one combined value.
     */
    final static String EXTRA_LATITUDE = "com.miletor.shared.services.extra.LATITUDE";

    final static String EXTRA_LONGITUDE = "com.miletor.shared.services.extra.LONGITUDE";

    final static String EXTRA_VENUE_NAME = "com.miletor.shared.services.extra.VENUE_NAME";

    final static String EXTRA_VENUE_ID = "com.miletor.shared.services.extra.VENUE_ID";

    final static String EXTRA_INCLINATION = "com.miletor.shared.services.extra.INCLINATION";

    final static String EXTRA_ALERT_ID = "com.miletor.shared.services.extra.ALERT_ID";

    /**
     * This is declared alongside checkPermission from PermittedService, so implementers supply
     * both.
     */
    boolean isLocationPermitted();

    void startLocationUpdates();

    void stopLocationUpdates();

    boolean isLocationEnabled();

    boolean isAlwaysOn();

    void setAlwaysOn(boolean alwaysOn);

    /**
     * Latitude and longitude are doubles and the radius is a float. The invocation map is raw, so
     * its keys and values are not type-checked.
     */
    void addLocationAlert(double latitude, double longitude, float radius, Map invocation);

}
