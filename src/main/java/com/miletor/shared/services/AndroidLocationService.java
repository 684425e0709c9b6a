/*
 * Provides location tracking and proximity alerts on top of Android's LocationManager and turns
 * them into events. Fixes arrive through the LocationListener callbacks and go to onLocationUpdate
 * in the base class. Provider on and off changes and proximity alerts become LOCATION_EVENT events
 * fired through the event service. registerReceivers needs ctx and eventService to be set already.
 * startLocationUpdates checks the permission and then picks a fine five-second mode or a coarse
 * one-minute mode; the coarse mode is used while always-on is set.
 */
package com.miletor.shared.services;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.miletor.shared.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AndroidLocationService extends AbstractLocationService implements AndroidPermittedService, LocationListener {

    private final String TAG = AndroidLocationService.class.getSimpleName();

    /**
     * checkPermission from AndroidPermittedService requires every entry here, and the array holds
     * fine location only.
     */
    private static final String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
    /**
     * Returned by getRequestCode and sent with the permission request, so the result callback can
     * be matched to this service.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST_CODE = 1241;

    /**
     * Package.toString() puts "package " in front of the name, so the action contains a space. The
     * action only has to match between the alert intent and the receiver filter, and both read
     * this field.
     */
    private final String PROXIMITY_ALERT_INTENT = AndroidLocationService.class.getPackage() + ".PROXIMITY_ALERT_INTENT";
    protected LocationManager locationManager;
    protected Context ctx;
    protected AndroidEventService eventService;
    protected BroadcastReceiver proximityAlertReceiver = new ProximityAlertReceiver();

    protected AndroidLocationService() {}

    /**
     * Turns a proximity alert broadcast into a LOCATION_EVENT whose action tells entering from
     * leaving, and passes the intent's extras on as event details.
     */
    class ProximityAlertReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            // The system sets this extra on each alert; if it is missing, the default false
            // reports the alert as an exit.
            if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) {
                action = "com.miletor.shared.services.action.LOCATION_ENTERED";
            } else {
                action = "com.miletor.shared.services.action.LOCATION_EXITED";
            }
            Event event = eventService.createEvent("com.miletor.shared.services.category.LOCATION_EVENT", action, intent.getExtras());
            eventService.fireEvent(event);
        }

    }

    @Override
    public void addLocationAlert(double latitude, double longitude, float radius, Map data) {
        // setPackage keeps the broadcast inside this app, which matches the receiver that is
        // registered as not exported.
        Intent intent = new Intent(PROXIMITY_ALERT_INTENT);
        intent.setPackage(ctx.getPackageName());
        if (data != null) {
            eventService.populateIntent(intent, data);
        }

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The system fills in KEY_PROXIMITY_ENTERING, so the intent must stay mutable.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // The request code is the rounded sum of the coordinates: 52.52 + 13.40 = 65.92 gives 66.
        // Alerts whose sums round to the same integer share one PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras with the latest data. An expiration of -1 keeps
        // the alert until it is removed.
        locationManager.addProximityAlert(latitude, longitude, radius, -1, PendingIntent.getBroadcast(ctx, (int) Math.round(latitude + longitude), intent, flags));
    }

    @Override
    public boolean isLocationEnabled() {
        // If the setting cannot be read, the mode stays 0, which equals LOCATION_MODE_OFF, so
        // location is reported as disabled.
        int locationMode = 0;

        try {
            locationMode = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    @Override
    public void onLocationChanged(Location l) {
        // details holds only the accuracies this fix has, so consumers must allow for absent keys.
        Map<String, Object> details = new HashMap<>();
        if (l.hasAccuracy()) {
            details.put("horizontalAccuracy", (double) l.getAccuracy());
        }
        // hasVerticalAccuracy and getVerticalAccuracyMeters exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (l.hasVerticalAccuracy()) {
                details.put("verticalAccuracy", (double) l.getVerticalAccuracyMeters());
            }
        }
        // The timestamp is the device clock at delivery, not the time of the fix, so a replayed
        // last known location is stamped as current.
        onLocationUpdate(System.currentTimeMillis(), l.getLatitude(), l.getLongitude(), details);

    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.debug(TAG, "onProviderDisabled");
        // Provider changes carry an empty details map, and the provider name is not passed on.
        Event event = eventService.createEvent("com.miletor.shared.services.category.LOCATION_EVENT", "com.miletor.shared.services.action.LOCATION_DISABLED", new HashMap<>());
        eventService.fireEvent(event);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.debug(TAG, "onProviderEnabled");
        Event event = eventService.createEvent("com.miletor.shared.services.category.LOCATION_EVENT", "com.miletor.shared.services.action.LOCATION_ENABLED", new HashMap<>());
        eventService.fireEvent(event);
    }

    protected void registerReceivers() {
        // Hands the event service to the base class before the receiver can deliver any event.
        setEventService(eventService);
        // Apps targeting API 34 and running on API 34 or higher must state whether a receiver
        // registered at runtime is exported. This one stays unexported because the alert intent is
        // addressed to this package.
        if (Build.VERSION.SDK_INT >= 34 && ctx.getApplicationInfo().targetSdkVersion >= 34) {
            ctx.registerReceiver(proximityAlertReceiver, new IntentFilter(PROXIMITY_ALERT_INTENT),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(proximityAlertReceiver, new IntentFilter(PROXIMITY_ALERT_INTENT));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void setAlwaysOn(boolean alwaysOn) {
        // The flag is read before super.setAlwaysOn, so updates start or stop only when the value
        // changes; repeating the same value does nothing here.
        boolean prevAlwaysOn = this.isAlwaysOn;
        super.setAlwaysOn(alwaysOn);
        if (alwaysOn && !prevAlwaysOn) {
            // Switching always-on on starts the coarse one-minute mode and replays the last known
            // fix.
            startLocationUpdates(true, true);
        } else if (!alwaysOn && prevAlwaysOn) {
            stopLocationUpdates();
        }
    }

    @Override
    public void startLocationUpdates() {
        startLocationUpdates(false);
    }

    @Override
    public void stopLocationUpdates() {
        // While isAlwaysOn is true, stopping falls back to coarse updates without replaying a fix,
        // so updates continue.
        locationManager.removeUpdates(this);
        if (isAlwaysOn) {
            startLocationUpdates(true, false);
        }
    }

    /**
     * Requests full-accuracy updates; the flag only decides whether the last known fix is replayed
     * at once.
     */
    public void startLocationUpdates(boolean useLastKnown) {
        startLocationUpdates(false, useLastKnown);
    }

    public void startLocationUpdates(boolean le, boolean useLastKnown) {
        // Without permission it returns early, so any existing request stays as it was.
        if (!checkPermission()) {
            Log.warn(TAG, "Can't start location updates, no permission.");
            return;
        }
        Log.debug(TAG, "Starting location updates, le: " + le + ", last know: " + useLastKnown);
        Criteria crit = new Criteria();
        // le selects low-energy settings: coarse criteria, low horizontal accuracy and one-minute
        // intervals. Otherwise it uses fine criteria, high accuracy and five-second intervals.
        if (le) {
            crit.setAccuracy(Criteria.ACCURACY_COARSE);
        } else {
            crit.setAccuracy(Criteria.ACCURACY_FINE);
        }
        crit.setAltitudeRequired(false);
        crit.setBearingRequired(false);
        crit.setCostAllowed(false);
        crit.setHorizontalAccuracy(le ? Criteria.ACCURACY_LOW : Criteria.ACCURACY_HIGH);
        crit.setSpeedAccuracy(Criteria.NO_REQUIREMENT);
        long minTime;
        if (le) {
            minTime = 1000 * 60 * 1; // 1 minute
        } else {
            minTime = 1000 * 5; // 5 seconds
        }
        // Clears any earlier request for this listener, so only the new criteria apply.
        locationManager.removeUpdates(this);
        // Updates also need at least 10 m of movement. A null Looper makes callbacks run on the
        // calling thread's Looper.
        locationManager.requestLocationUpdates(minTime, 10, crit, this, null);
        // Only an enabled provider that matches the criteria supplies the last known fix; if there
        // is none, no location is delivered right away.
        String provider = locationManager.getBestProvider(crit, true);
        if (provider != null) {
            Location lastKnown = locationManager.getLastKnownLocation(provider);
            // The same log line appears when a fix exists but useLastKnown is false.
            if (lastKnown == null || !useLastKnown) {
                Log.debug(TAG, "No last known location");
            } else {
                Log.debug(TAG, "Using last known location");
                onLocationChanged(lastKnown);
            }
        } else {
            Log.debug(TAG, "No provider");
        }
    }

    @Override
    public Context getContext() {
        return ctx;
    }

    @Override
    public String[] getPermissions() {
        return permissions;
    }

    @Override
    public boolean isLocationPermitted() {
        // Checks the same single permission that getPermissions lists.
        return (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public int getRequestCode() {
        return LOCATION_PERMISSIONS_REQUEST_CODE;
    }

}
