/*
 * Turns each location update into an inclination lookup: the coordinates go into a query URL, the
 * whole CSV reply is read, and the third field of its final line is parsed and republished. The
 * value reaches the onInclinationUpdated hook first, then goes out as an INCLINATION_UPDATED event
 * in the same category that also carries both coordinates. URL and I/O failures are logged and
 * produce no event.
 */
package com.miletor.shared.modules;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.miletor.shared.services.Event;
import com.miletor.shared.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for LOCATION_UPDATED events, loads the magnetic inclination
 * for that position from the NOAA geomagnetic calculator and then fires
 * an INCLINATION_UPDATED event carrying the inclination and the position.
 */
public abstract class InclinationModule extends EventListenerModule {
    private static final String logTag = "c6";

    /**
     * Admits only LOCATION_UPDATED in the location category; built once and unmodifiable.
     */
    private static final Map actionsByCategory;

    static {
        Map map = new HashMap();
        map.put("com.miletor.shared.services.category.LOCATION_EVENT",
                Arrays.asList(new String[]{"com.miletor.shared.services.action.LOCATION_UPDATED"}));
        actionsByCategory = Collections.unmodifiableMap(map);
    }

    protected InclinationModule() {
    }

    @Override
    public List getActions(String str) {
        return (List) actionsByCategory.get(str);
    }

    @Override
    public List getEventTypes() {
        return Arrays.asList(new String[]{"com.miletor.shared.services.category.LOCATION_EVENT"});
    }

    @Override // com.miletor.shared.modules.EventListenerModule
    protected void onLocationEvent(Event event) {
        if (!event.getAction().equals("com.miletor.shared.services.action.LOCATION_UPDATED")) {
            return;
        }
        // The coordinates keep the strings toString gives, so they enter the URL and the outgoing
        // event exactly as received, e.g. 52.52 stays "52.52".
        String latitude = event.getValue("com.miletor.shared.services.extra.LATITUDE").toString();
        String longitude = event.getValue("com.miletor.shared.services.extra.LONGITUDE").toString();
        Log.debug(logTag, "got lat: " + latitude + ", long: " + longitude);
        // The base comes from the geomagnetic_api_url remote-config value; lat1 and lon1 take the
        // coordinate strings without URL encoding.
        String url = String.format("%s?key=YOUR_API_KEY&lat1=%s&lon1=%s&resultFormat=csv", FirebaseRemoteConfig.getInstance().getString("geomagnetic_api_url"), latitude, longitude);
        try {
            // The request runs synchronously on whichever thread delivers the event.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(connection.getInputStream()), StandardCharsets.UTF_8));
                // only the last line of the CSV response holds the result
                String lastLine = null;
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    lastLine = line;
                }
                // An empty reply gives a warning and no event.
                if (lastLine == null) {
                    Log.warn(logTag, "Didn't receive any data for " + url);
                    return;
                }
                // The line must split into at least seven comma-separated fields; the third is the
                // inclination, so a line whose third field is 66.8 yields 66.8. A non-numeric
                // third field throws NumberFormatException, which is not caught here and reaches
                // onEvent's handler.
                String[] values = lastLine.split(",");
                if (values.length < 7) {
                    Log.warn(logTag, "Result " + lastLine + " didn't have expected amount of values (7) for " + url);
                    return;
                }
                double inclination = Double.parseDouble(values[2]);
                onInclinationUpdated(inclination);
                Log.debug(logTag, "i: " + inclination + ", lat: " + latitude + ", lon: " + longitude);
                Map<String, Object> extras = new HashMap<>();
                extras.put("com.miletor.shared.services.extra.INCLINATION", Double.valueOf(inclination));
                extras.put("com.miletor.shared.services.extra.LATITUDE", latitude);
                extras.put("com.miletor.shared.services.extra.LONGITUDE", longitude);
                Event inclinationEvent = this.eventService.createEvent("com.miletor.shared.services.category.LOCATION_EVENT", "com.miletor.shared.services.action.INCLINATION_UPDATED", extras);
                this.eventService.fireEvent(inclinationEvent);
            } finally {
                // Releases the connection whether parsing succeeds, returns early or throws.
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            Log.error(logTag, "Failed to create url: " + url);
            e.printStackTrace();
        } catch (IOException e) {
            Log.error(logTag, "Failed to open url: " + url);
            e.printStackTrace();
        }
    }

    /**
     * No-op hook for subclasses, called with each parsed inclination before the event is fired.
     */
    public void onInclinationUpdated(double inclination) {
    }
}
