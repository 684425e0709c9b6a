/*
 * Looks up courts near a coordinate through a remote places API, follows each court's parent
 * places up to the top one, and groups the courts under venue objects built from those top places.
 * One shared instance caches courts and venues by fsq_id, so repeated searches reuse and extend
 * the same objects. fetchJson runs each request and its callback on the calling thread before
 * returning, so a whole search, every parent lookup included, completes inside searchNearbyVenues.
 * Request URLs start from the Firebase Remote Config value venue_api_url.
 */
package com.miletor.shared.modules;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.miletor.shared.model.Basket;
import com.miletor.shared.model.Court;
import com.miletor.shared.model.Entity;
import com.miletor.shared.model.Location;
import com.miletor.shared.model.Venue;
import com.miletor.shared.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareVenueFetcher extends EventListenerModule {
    /**
     * Joined with commas into the categories query parameter; radius goes into the radius
     * parameter as it stands.
     */
    public List categoryIds = Arrays.asList("12019", "18008");
    public Integer radius = 500;
    /**
     * Created lazily by getInstance while holding the class lock.
     */
    private static FoursquareVenueFetcher instance;
    private static final String TAG = "c4";

    /**
     * Caches keyed by fsq_id; this class adds entries and never removes them, so one object lives
     * on across searches and keeps collecting courts.
     */
    private final Map venuesById = new HashMap();
    private final Map courtsById = new HashMap();

    protected FoursquareVenueFetcher() {
    }

    public static synchronized FoursquareVenueFetcher getInstance() {
        if (instance == null) {
            instance = new FoursquareVenueFetcher();
        }
        return instance;
    }

    /**
     * Sends the request with authorization and JSON content-type headers, reads the whole body as
     * UTF-8 and parses it as one JSON object. The callback runs once: with that object, or with
     * null when the URL is malformed, the connection can't be opened, or the body can't be read or
     * parsed.
     */
    private void fetchJson(String urlString, JsonCallback callback) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            String authHeader = "YOUR_FOURSQUARE_API_KEY";
            urlConnection.setRequestProperty("Authorization", authHeader);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            JSONObject json = null;
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader bl = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String text = bl.lines().collect(Collectors.joining("\n"));
                json = new JSONObject(text);
            } catch (Exception e) {
                Log.error(TAG, "Failed to read input stream: " + urlString);
                e.printStackTrace();
            } finally {
                // Disconnects whether or not reading succeeded, before the callback runs.
                urlConnection.disconnect();
            }
            callback.onResult(json);
        } catch (MalformedURLException e) {
            Log.error(TAG, "Failed to create url: " + urlString );
            e.printStackTrace();
            callback.onResult(null);
        } catch (IOException e) {
            Log.error(TAG, "Failed to open url: " + urlString );
            e.printStackTrace();
            callback.onResult(null);
        }
    }
    /**
     * Venue built from one place's JSON; getString and getJSONObject throw JSONException for
     * missing keys, so a place lacking fsq_id, name, geocodes, location or formatted_address can't
     * become a venue.
     */
    public class FoursquareVenue implements Venue{
        String externalId;
        String name;
        List courts = new ArrayList();
        Double latitude;
        Double longitude;
        String address;
        public FoursquareVenue(JSONObject place) throws JSONException {
            Log.debug(TAG, "Creating a new fsq venue " + place.toString());
            this.externalId = place.getString("fsq_id");
            this.name = place.getString("name");
            JSONObject geocodes = place.getJSONObject("geocodes");
            if (geocodes != null) {
                JSONObject main = geocodes.getJSONObject("main");
                if (main != null) {
                    // Going through toString and parseDouble accepts both numeric and string JSON
                    // values.
                    this.latitude = Double.parseDouble(main.get("latitude").toString());
                    this.longitude = Double.parseDouble(main.get("longitude").toString());
                }
            }
            JSONObject location = place.getJSONObject("location");
            if (location != null) {
                this.address=location.getString("formatted_address");
            }
        }

        @Override
        public void addCourt(Court court) {
            courts.add(court);
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public List getCourts() {
            return courts;
        }

        @Override
        public String getCreator() {
            // Fixed creator tag for every venue from this source.
            return "FSQR";
        }

        @Override
        public String getExternalId() {
            return externalId;
        }

        @Override
        public String getIdentifier() {
            return null;
        }

        @Override
        public Double getLatitude() {
            return latitude;
        }

        @Override
        public Location getLocation() {
            // The returned view reads latitude and longitude live from this venue.
            return new Location(){
                @Override
                public Double getLatitude() {
                    return latitude;
                }

                @Override
                public Double getLongitude() {
                    return longitude;
                }
            };
        }

        @Override
        public Double getLongitude() {
            return longitude;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Boolean getPrivate() {
            return false;
        }

        @Override
        public void removeCourt(Court court) {
            courts.remove(court);
        }

        @Override
        public void removeUpdateListener(Entity.UpdateListener listener) {

        }

        @Override
        public void removeUpdateListeners() {

        }

        @Override
        public String serializedJSON() {
            return null;
        }

        /**
         * This setter and the others, like the listener methods, have empty bodies, so a venue's
         * data changes only through its courts list.
         */
        @Override
        public void setAddress(String address) {

        }

        @Override
        public void setCreator(String creator) {

        }

        @Override
        public void setExternalId(String id) {

        }

        @Override
        public void setIdentifier(String identifier) {

        }

        @Override
        public void setLocation(Location location) {

        }

        @Override
        public void setName(String value) {

        }

        @Override
        public void setOnUpdateListener(Entity.UpdateListener listener) {

        }

        @Override
        public void setPrivate(Boolean value) {

        }
    }

    /**
     * Court built from one place's JSON the same way as a venue, but without an address;
     * searchNearbyVenues sets standalone when the court is its own top place.
     */
    class FoursquareCourt implements Court{
        String externalId;
        String name;
        Double latitude;
        Double longitude;
        Boolean standalone;

        public FoursquareCourt(JSONObject place) throws JSONException {
            Log.debug(TAG, "Creating a new fsq court " + place.toString());
            this.externalId = place.getString("fsq_id");
            this.name = place.getString("name");
            JSONObject geocodes = place.getJSONObject("geocodes");
            if (geocodes != null) {
                JSONObject main = geocodes.getJSONObject("main");
                if (main != null) {
                    this.latitude = Double.parseDouble(main.get("latitude").toString());
                    this.longitude = Double.parseDouble(main.get("longitude").toString());
                }
            }
        }

        @Override
        public void addBasket(Basket basket) {

        }

        @Override
        public List getBaskets() {
            return null;
        }

        @Override
        public String getCreator() {
            return null;
        }

        @Override
        public String getExternalId() {
            return externalId;
        }

        @Override
        public String getIdentifier() {
            return null;
        }

        /**
         * Returns null; the court's coordinates are reachable only through getLocation.
         */
        @Override
        public Double getLatitude() {
            return null;
        }

        @Override
        public Location getLocation() {
            return new Location(){
                @Override
                public Double getLatitude() {
                    return latitude;
                }

                @Override
                public Double getLongitude() {
                    return longitude;
                }
            };
        }

        @Override
        public Double getLongitude() {
            return null;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Boolean getPrivate() {
            return null;
        }

        @Override
        public Boolean getStandalone() {
            return standalone;
        }

        /**
         * Returns null; the link runs from venue to courts only.
         */
        @Override
        public Venue getVenue() {
            return null;
        }

        @Override
        public void removeBasket(Basket basket) {

        }

        @Override
        public void removeUpdateListener(Entity.UpdateListener listener) {

        }

        @Override
        public void removeUpdateListeners() {

        }

        @Override
        public String serializedJSON() {
            return null;
        }

        @Override
        public void setCreator(String creator) {

        }

        @Override
        public void setExternalId(String id) {

        }

        @Override
        public void setIdentifier(String identifier) {

        }

        @Override
        public void setLocation(Location location) {

        }

        @Override
        public void setName(String name) {

        }

        @Override
        public void setOnUpdateListener(Entity.UpdateListener listener) {

        }

        @Override
        public void setPrivate(Boolean isPrivate) {

        }

        @Override
        public void setStandalone(Boolean standalone) {

        }

        @Override
        public void setVenue(Venue venue) {

        }
    }

    /**
     * Receives the parsed response, or null on any request or parse failure.
     */
    private interface JsonCallback {
        void onResult(JSONObject result);
    }

    /**
     * Receives the venues found, each holding the courts grouped under it.
     */
    protected interface CourtsCallback {
        void onCompleted(List venues);
    }

    /**
     * For each search result it reuses or creates the cached court, resolves the court's top
     * parent place and attaches the court to the venue for that place. Each court sets its slot in
     * completed when its lookup ends, whether it succeeded, found no parent or failed to parse,
     * and the caller's callback fires from whichever lookup sets the last flag.
     */
    protected void searchNearbyVenues(double latitude, double longitude, CourtsCallback callback) {
        Log.debug(TAG, "Getting nearby venues");
        JsonCallback handleResult;
        // Shared by every per-court lookup in this search; a venue appears in it once, even when
        // several of its courts are found.
        final List venues = new ArrayList();

        handleResult=(JSONObject result) -> {
                if (result == null) {
                    Log.debug(TAG, "Got null result in getNearbyVenues");
                    callback.onCompleted(Collections.emptyList());
                    return;
                }
                try {

                    JSONArray venueArray = result.getJSONArray("results");
                    // One flag per result, all false at first; the all-true check passes only
                    // after every court's lookup has ended. Example: with three results, the
                    // callback runs right after the third flag is set.
                    List completed = new ArrayList(Collections.nCopies(venueArray.length(), Boolean.FALSE));
                    Log.debug(TAG, "Got "+venueArray.length()+" sites nearby");
                    // With no results, no lookup would ever set a flag, so the empty list is
                    // reported here.
                    if (venueArray.length() == 0) {
                        callback.onCompleted(Collections.emptyList());
                        return;
                    }
                    for (int i = 0; i < venueArray.length(); i++) {
                        JSONObject court = venueArray.getJSONObject(i);
                        String courtId = court.getString("fsq_id");
                        // A court seen in an earlier search is the same object, so its standalone
                        // flag and venue membership carry over.
                        FoursquareCourt knownCourt = (FoursquareCourt) courtsById.get(courtId);
                        if (knownCourt == null) {
                            knownCourt = new FoursquareCourt(court);
                            courtsById.put(courtId, knownCourt);
                        }
                        final FoursquareCourt finalCourt = knownCourt;
                        final String finalCourtId = courtId;
                        final int final_i=i;
                        fetchParent(court, (JSONObject venue) -> {
                            // A court whose parent chain can't be fetched counts as done but joins
                            // no venue.
                            if (venue == null) {
                                Log.debug(TAG, "Got null parent for court");
                                synchronized (completed) {
                                    completed.set(final_i, true);
                                }
                                if (completed.stream().allMatch(item -> (Boolean) item)) {
                                    callback.onCompleted(venues);
                                }
                                return;
                            }
                             try {
                             String venueId = venue.getString("fsq_id");

                             // fetchParent returns the place itself when it has no parent, so
                             // equal ids mean the court is its own top place; it then becomes a
                             // venue with itself as the only court, marked standalone.
                             if (Objects.equals(venueId, finalCourtId)) {
                             finalCourt.standalone = Boolean.TRUE;
                             }

                             FoursquareVenue knownVenue = (FoursquareVenue) venuesById.get(venueId);

                             // A cached venue, even one from an earlier search, gets this court
                             // once and enters this search's list once.
                             if (knownVenue != null) {
                                 if(!knownVenue.courts.contains(finalCourt)) {
                                     knownVenue.courts.add(finalCourt);
                                 }
                                 synchronized (venues) {
                                     if (!venues.contains(knownVenue)) {
                                         venues.add(knownVenue);
                                     }
                                 }
                                 synchronized (completed) {
                                     completed.set(final_i, true);
                                 }
                                 if (completed.stream().allMatch(item -> (Boolean) item)) {
                                     callback.onCompleted(venues);
                                 }
                                 return;
                             }
                             // A new venue starts with this court and is cached for later courts
                             // and searches.
                             FoursquareVenue v = new FoursquareVenue(venue);
                             v.addCourt(finalCourt);
                             synchronized (venuesById) {
                                 venuesById.put(venueId, v);
                             }
                             synchronized (venues) {
                                 venues.add(v);
                             }
                             synchronized (completed) {
                                 completed.set(final_i, true);
                             }
                             if (completed.stream().allMatch(item -> (Boolean) item)) {
                                 callback.onCompleted(venues);
                             }

                         } catch (JSONException e) {
                             // A parse error in the parent place still marks this court done, so
                             // the search can finish.
                             Log.error(TAG, "Got exception in getCourts -> processUrl -> getParent callback: " + e);
                             synchronized (completed) {
                                 completed.set(final_i, true);
                             }
                             if (completed.stream().allMatch(item -> (Boolean) item)) {
                                 callback.onCompleted(venues);
                             }
                         }
                     });
                     }
                 } catch (JSONException e) {
                 // A parse error in the result list, such as a result without fsq_id, reports an
                 // empty list; courts left in the loop never set their flags, so the venues list
                 // is not reported as well.
                 Log.error(TAG, "Got exception in getCourts -> processUrl callback: " + e);
                 callback.onCompleted(Collections.emptyList());
                 }
                 };

        // Asks for at most 10 results, nearest first; the categories part is the ids joined with
        // commas, such as 12019,18008.
        String urlString = String.format("%s/search?ll=%s,%s&limit=10&radius=%s&categories=%s&sort=distance",
                FirebaseRemoteConfig.getInstance().getString("venue_api_url"), latitude, longitude, radius, String.join(",", categoryIds));

        fetchJson(urlString, handleResult);
    }

    /**
     * Fetches the place's details by fsq_id and, while related_places holds a parent, repeats with
     * that parent; the first place without one goes to the callback. A missing related_places,
     * name or fsq_id, or a failed request, gives null.
     */
    private void fetchParent(JSONObject place, JsonCallback callback) {
        try {
            JsonCallback handleResult = (JSONObject parentPlace)-> {
                if (parentPlace == null) {
                    Log.debug(TAG, "got null result in getParent");
                    callback.onResult(null);
                    return;
                }
                try {
                    JSONObject relatedPlaces = parentPlace.getJSONObject("related_places");
                    if (relatedPlaces.has("parent")) {
                        JSONObject parent = relatedPlaces.getJSONObject("parent");
                        Log.debug(TAG, parentPlace.getString("name") + " has parent " + parent.getString("name"));
                        // Each level of the parent chain costs one request on this thread.
                        fetchParent(parent, callback);
                    } else {
                        Log.debug(TAG, parentPlace.getString("name") + " has no parent");
                        callback.onResult(parentPlace);
                    }
                } catch (JSONException e) {
                    Log.debug(TAG, "Got exception getParent -> processUrl callback: " + e);
                    callback.onResult(null);
                }
            };

            String placeId = place.getString("fsq_id");
            String urlString = String.format("%s/%s", FirebaseRemoteConfig.getInstance().getString("venue_api_url"), placeId);
            fetchJson(urlString, handleResult);

        } catch (JSONException e) {
            Log.debug(TAG, "Got exception in getParent: " + e);
            callback.onResult(null);
        }
    }
}
