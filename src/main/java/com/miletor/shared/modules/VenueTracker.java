/*
 * Drives venue detection from location updates. An accepted update triggers a Foursquare search,
 * then a query of stored venues around the same point. Stored venues with courts are cached,
 * unknown Foursquare venues are stored, and the nearest cached venue is then reported as current
 * or nearby. `currentLocation`, `venuesById` and `inSession` are shared by these asynchronous
 * callbacks. `setPersistenceService` must be called before events arrive, and the geocoder module
 * must be set for venue creation during a session.
 */
package com.miletor.shared.modules;

import com.miletor.shared.model.Court;
import com.miletor.shared.model.Location;
import com.miletor.shared.model.Venue;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventListener;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.util.Log;


import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Listens to location and session events, looks up venues around the current location from
 * Foursquare and from stored venues, and fires current or nearby venue events.
 *
 * A venue counts as the current venue when the current location lies within its radius, which is
 * at least 30 m and grows with the distance of its courts from the venue's center.
 * While in a session with no current venue, a new venue is created at the current location.
 */
public abstract class VenueTracker extends EventListenerModule {
    private static final String TAG = "k9";

    /**
     * Maps each listened category to its actions. `getActions` returns null for any other
     * category.
     */
    private static final Map<String, List<String>> ACTIONS_BY_CATEGORY;

    /**
     * Stays null until `setGeocoderModule` is called, and while it is null no venue is created
     * during a session.
     */
    private LocationInclinationSource geocoderModule;

    static {
        Map<String, List<String>> actions = new HashMap<>();
        actions.put("com.miletor.shared.services.category.LOCATION_EVENT", Arrays.asList(
                "com.miletor.shared.services.action.LOCATION_UPDATED"));
        actions.put("com.miletor.basketball.category.SESSION_EVENT", Arrays.asList(
                "com.miletor.basketball.action.SESSION_STARTED",
                "com.miletor.basketball.action.SESSION_ENDED"));
        // Wrapped as unmodifiable, so the action lists cannot be changed through `getActions`.
        ACTIONS_BY_CATEGORY = Collections.unmodifiableMap(actions);
    }

    private PersistenceService persistenceService;

    /**
     * The last accepted location. It is the reference point for the search, for sorting and for
     * broadcast distances. It is null until the first accepted update and after `clearState`.
     */
    private Location currentLocation;

    /**
     * Shared client instance. Its `radius` also sizes the stored-venue query.
     */
    private final FoursquareVenueFetcher foursquareClient = FoursquareVenueFetcher.getInstance();

    /**
     * Set by session events. It disables the 100 m skip and enables creating a venue where none
     * matches.
     */
    private boolean inSession = false;

    /**
     * Venues keyed by venue id.
     */
    private final Map<String, Venue> venuesById = new HashMap<>();

    /**
     * Reads `currentLocation` each time it compares, so the order depends on the location at
     * sorting time.
     */
    private final DistanceComparator distanceComparator = new DistanceComparator();

    /**
     * Starts at 30. Each court where both court and venue locations are known offers its distance
     * from the venue plus 30, and the largest value wins. Example: courts 10 and 45 away give 40
     * and 75, so the radius is 75. A venue without usable courts keeps 30.
     */
    private Double calculateSearchRadius(Venue venue) {
        Double maxRange = 30.0;
        for (Court court: venue.getCourts()) {
            if (court.getLocation() == null || venue.getLocation() == null) {
                continue;
            }

            Double range = LocationTracker.distanceBetween(court.getLocation(), venue.getLocation()) + 30;
            if (range > maxRange) {
                maxRange = range;
            }
        }
        return maxRange;
    }

    /**
     * Filters which stored venues get cached in `onVenuesFetched`.
     */
    private static boolean hasCourts(Venue venue) {
        return !venue.getCourts().isEmpty();
    }

    /**
     * Same test as `hasCourts`. It selects which cached venues contribute external ids.
     */
    private static boolean hasAnyCourt(Venue venue) {
        return !venue.getCourts().isEmpty();
    }

    private static String describeVenue(FoursquareVenueFetcher.FoursquareVenue venue) {
        return String.format("extId: %s, name: %s", venue.getExternalId(), venue.getName());
    }

    /**
     * A Foursquare venue with a null external id always counts as new, because nulls are filtered
     * out of the id list.
     */
    private static boolean isNewVenue(List<String> externalIds, FoursquareVenueFetcher.FoursquareVenue venue) {
        return !externalIds.contains(venue.getExternalId());
    }

    /**
     * Stores the Foursquare venue as a nearby venue with no creator, copying its courts.
     */
    private void saveVenue(FoursquareVenueFetcher.FoursquareVenue venue) {
        createNearbyVenue(venue.getName(), venue.getAddress(), venue.getExternalId(), venue.getLocation(), venue.getCourts());
    }

    /**
     * Drops the location and every cached venue, then notifies observers. `inSession` is left as
     * it is.
     */
    public void clearState() {
        currentLocation = null;
        venuesById.clear();
        setChanged();
        notifyObservers();
    }

    /**
     * A null venue fires nothing. The switch only logs, so any other action is still fired with
     * the same extras. Observers are notified after the event is fired.
     */
    protected void broadcastVenue(Venue venue, String action) {
        if (venue == null) {
            return;
        }

        switch (action) {
            case "com.miletor.shared.services.action.NEARBY_VENUE_UPDATED":
                Log.debug(TAG, "Nearby venue id: " + venue.getIdentifier() + ", name: " + venue.getName());
                break;
            case "com.miletor.shared.services.action.CURRENT_VENUE_UPDATED":
                Log.debug(TAG, "Current venue id: " + venue.getIdentifier() + ", name: " + venue.getName());
                break;
        }

        Map<String, Object> extras = new HashMap<>();
        extras.put("com.miletor.shared.services.extra.VENUE_ID", venue.getIdentifier());
        extras.put("com.miletor.shared.services.extra.VENUE_NAME", venue.getName());
        extras.put("com.miletor.shared.services.extra.LATITUDE", venue.getLatitude());
        extras.put("com.miletor.shared.services.extra.LONGITUDE", venue.getLongitude());
        // The address travels under the generic VALUE key.
        extras.put("com.miletor.shared.services.extra.VALUE", venue.getAddress());
        // The distance is measured from `currentLocation` at broadcast time.
        extras.put("com.miletor.shared.services.extra.DISTANCE", LocationTracker.distanceBetween(currentLocation, venue.getLocation()));

        Event event = eventService.createEvent("com.miletor.shared.services.category.LOCATION_EVENT", action, extras);
        eventService.fireEvent(event);
        setChanged();
        notifyObservers();
    }

    @Override
    public List getEventTypes() {
        return Arrays.asList(new String[]{"com.miletor.shared.services.category.LOCATION_EVENT",
                "com.miletor.basketball.category.SESSION_EVENT"});
    }


    /**
     * Builds a new stored court with the same fields. The extras tie it to the new venue, and the
     * given court is not changed.
     */
    protected Court copyCourt(Court court, Map extras) {
        return createCourt(court.getName(), court.getExternalId(), court.getLocation(), court.getStandalone(), extras);
    }

    protected Court createCourt(String name, String externalId, Location location, Boolean standalone, Map extras) {
        // The court is created with the caller's extras and stored before it is returned.
        Court court = persistenceService.newInstance(Court.class, extras, null);
        court.setName(name);
        court.setExternalId(externalId);
        court.setLocation(location);
        court.setStandalone(standalone);
        persistenceService.store(court);
        return court;
    }

    /**
     * A creator is set only when a player id is given, as for venues created in session, and the
     * external id only when it is non-null. The location must be non-null, since it is read for
     * the log line.
     */
    protected Venue createVenue(String playerId, String name, String address, String externalId, Location location,
                              List<Court> courts) {
        HashMap<String, Object> extras = new HashMap<>();
        final Venue venue = persistenceService.newInstance(Venue.class, extras);
        if (playerId != null) {
            venue.setCreator(playerId);
        }
        venue.setName(name);
        venue.setAddress(address);
        if (externalId != null) {
            venue.setExternalId(externalId);
        }
        venue.setLocation(location);
        Log.debug(TAG, "Created new venue id: " + venue.getIdentifier() + ", name: " + name + ", lat: " + location.getLatitude() + ", lon: " + location.getLongitude());

        Map courtExtras = new HashMap();
        // Each court receives the new venue's identifier through this extra when it is created.
        courtExtras.put("$venueId", venue.getIdentifier());
        if (courts == null || courts.isEmpty()) {
            // No courts given, create a single court at the venue's location
            venue.addCourt(createCourt(venue.getName(), venue.getExternalId(), venue.getLocation(), Boolean.TRUE, courtExtras));
        } else {
            for (Court court: courts) {
                venue.addCourt(copyCourt(court, courtExtras));
            }
        }
        // Stored only after its courts are added. It is then cached, so `findCurrentVenue` in the
        // same pass can pick it.
        persistenceService.store(venue);
        cacheVenue(venue);
        return venue;
    }

    @Override
    protected void onLocationEvent(Event event) {
        Log.debug(TAG, "onLocationEvent " + event.getAction());
        // Without persistence or a logged-in player, location updates are dropped.
        if (persistenceService == null || persistenceService.getCurrentPlayer() == null) {
            Log.debug(TAG, "Player not logger in, cannot update venues");
            return;
        }
        switch (event.getAction()) {
            case "com.miletor.shared.services.action.LOCATION_UPDATED":
                // Both extras are parsed from their string form, so Double or String values both
                // work.
                final Double latitude = Double.parseDouble(event.getValue("com.miletor.shared.services.extra.LATITUDE").toString());
                final Double longitude = Double.parseDouble(event.getValue("com.miletor.shared.services.extra.LONGITUDE").toString());

                // NaN and the exact point 0,0 are both treated as no fix.
                if (Double.isNaN(latitude) || Double.isNaN(longitude) || (latitude == 0 && longitude == 0)) {
                    return;
                }
                final Location location = new Location() {
                    @Override
                    public Double getLatitude() {
                        return latitude;
                    }

                    @Override
                    public Double getLongitude() {
                        return longitude;
                    }
                };
                // Outside a session, moving less than 100 from the last accepted location skips
                // the search. In a session, every valid fix is searched.
                if (currentLocation != null && LocationTracker.distanceBetween(location, currentLocation) < 100.0 && !inSession) {
                    // Moved less than 100 m outside a session, ignore
                    return;
                }
                // Set before the search because the later callbacks read this field and not the
                // event values.
                this.currentLocation = location;

                // Asynchronous, with results delivered to `onFoursquareVenues`.
                foursquareClient.searchNearbyVenues(latitude, longitude, this::onFoursquareVenues);
                break;
        }
    }

    private void onFoursquareVenues(List venues) {
        Log.debug(TAG, "new FourSquare venues " + String.valueOf((List<String>) venues.stream()
                .map(t -> describeVenue((FoursquareVenueFetcher.FoursquareVenue) t)).collect(Collectors.toList())));
        // Stored venues are queried around `currentLocation` with twice the Foursquare client's
        // radius. A radius of 500, for example, queries 1000.
        persistenceService.get(Venue.class, currentLocation, Integer.valueOf(foursquareClient.radius.intValue() * 2), storedVenues -> onVenuesFetched(venues, storedVenues));
    }

    @Override
    protected void onSessionEvent(Event event) {
        Log.debug(TAG, "onSessionEvent " + event.getAction());
        switch (event.getAction()) {
            case "com.miletor.basketball.action.SESSION_STARTED":
                inSession = true;
                break;
            case "com.miletor.basketball.action.SESSION_ENDED":
                inSession = false;
                break;
        }
    }

    /**
     * The known ids come from the whole cache, including earlier passes. `saveVenue` caches each
     * stored venue, so new Foursquare venues also take part in the current and nearby choice
     * below.
     */
    private void onVenuesFetched(List venues, List storedVenues) {
        // Cache the stored venues that have courts, then store the Foursquare venues not yet known
        storedVenues.stream().filter(t -> hasCourts((Venue) t)).forEach(t -> cacheVenue((Venue) t));

        final List<String> externalIds = (List<String>) venuesById.values().stream()
                .filter(t -> hasAnyCourt((Venue) t)).map(t -> ((Venue) t).getExternalId())
                .filter(Objects::nonNull).collect(Collectors.toList());
        Log.debug(TAG, "Firestore external ids: " + externalIds);

        for (FoursquareVenueFetcher.FoursquareVenue venue: (List<FoursquareVenueFetcher.FoursquareVenue>) venues.stream()
                .filter(t -> isNewVenue(externalIds, (FoursquareVenueFetcher.FoursquareVenue) t)).collect(Collectors.toList())) {
            saveVenue(venue);
        }

        // Check whether we are within a known venue.
        // If not and we're in a session, create a new venue at current location.
        final Venue currentVenue = findCurrentVenue();
        if (currentVenue != null) {
            broadcastVenue(currentVenue, "com.miletor.shared.services.action.CURRENT_VENUE_UPDATED");
        } else if (inSession && geocoderModule != null) {
            Log.debug(TAG, "In session with no current venue found, creating a new one");
            // Asynchronous. The name and address arrive in `createVenueAtCurrentLocation`, which
            // reads `currentLocation` only then.
            geocoderModule.fetchNameAndAddressAt(currentLocation, this::createVenueAtCurrentLocation);
        } else {
            final Venue nearbyVenue = findNearbyVenue();
            if (nearbyVenue != null) {
                broadcastVenue(nearbyVenue, "com.miletor.shared.services.action.NEARBY_VENUE_UPDATED");
            } else {
                // Observers are notified even when there is no venue to report.
                setChanged();
                notifyObservers();
            }
        }
    }

    private void createVenueAtCurrentLocation(String name, String address) {
        // The geocoder answers failures with empty strings, so those never create a venue.
        // Whitespace-only values are refused too.
        if (name.trim().isEmpty() || address.trim().isEmpty()) {
            Log.warn(TAG, "Got empty name or address for current location, cannot create a new venue");
            return;
        }
        broadcastVenue(createCurrentVenue(persistenceService.getCurrentPlayer().getIdentifier(), name, address, currentLocation), "com.miletor.shared.services.action.CURRENT_VENUE_UPDATED");
    }

    protected Venue createCurrentVenue(String playerId, String name, String address, Location location) {
        return createVenue(playerId, name, address, null, location, null);
    }

    protected Venue createNearbyVenue(String name, String address, String externalId, Location location, List<Court> courts) {
        return createVenue(null, name, address, externalId, location, courts);
    }

    /**
     * Only the nearest cached venue is tested. It counts as current when its distance is below its
     * search radius. Example: with a radius of 75, a venue 50 away is current and one 80 away
     * gives null.
     */
    public Venue findCurrentVenue() {
        final List<Venue> venues = sortedVenues();
        if (venues.isEmpty()) {
            return null;
        }
        final Venue venue = venues.get(0);
        return LocationTracker.distanceBetween(venue.getLocation(), currentLocation) < calculateSearchRadius(venue)
                ? venue : null;
    }

    /**
     * Returns the nearest cached venue whatever its distance, or null when the cache is empty.
     */
    public Venue findNearbyVenue() {
        final List<Venue> venues = sortedVenues();
        if (venues.isEmpty()) {
            return null;
        }
        return venues.get(0);
    }

    class DistanceComparator implements Comparator {

        /**
         * Each distance is rounded to a whole number before subtracting. Example: 12.4 and 12.6
         * give 12 minus 13, so -1, while 12.2 and 12.4 compare equal.
         */
        public int compareDistance(Venue lhs, Venue rhs) {
            return (int) Math.round(LocationTracker.distanceBetween(currentLocation, lhs.getLocation()).doubleValue())
                    - (int) Math.round(LocationTracker.distanceBetween(currentLocation, rhs.getLocation()).doubleValue());
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareDistance((Venue) lhs, (Venue) rhs); 
        }
    }

    /**
     * A venue with an existing identifier replaces the cached one.
     */
    public void cacheVenue(Venue venue) {
        this.venuesById.put(venue.getIdentifier(), venue);
    }

    /**
     * Builds a new list on each call, nearest to `currentLocation` first.
     */
    public List sortedVenues() {
        return (List<Venue>) venuesById.values().stream()
                .sorted(distanceComparator)
                .collect(Collectors.toList());
    }

    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    /**
     * The name and address lookup used to create a venue at the current location.
     */
    public void setGeocoderModule(LocationInclinationSource geocoderModule) {
        this.geocoderModule = geocoderModule;
    }

    public LocationInclinationSource getGeocoderModule() {
        return geocoderModule;
    }

    @Override
    public List getActions(String eventCategory) {
        return ACTIONS_BY_CATEGORY.get(eventCategory);
    }

    @Override
    public EventListener.Priority getPriority() {
        // Run venue queries on background thread
        return EventListener.Priority.BACKGROUND;
    }
}
