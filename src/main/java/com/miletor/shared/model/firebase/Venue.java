/*
 * Represents a venue with an address, creator, name, privacy flag and position, plus a list of
 * court identifiers that it resolves into Court entities through the EntityBase fetch helpers.
 * Each setter ignores null, stores the value and marks the field changed, and setting a location
 * also stores a geohash derived from it. When updated runs for courts, setCourts fetches the
 * courts that shouldFetch accepts and only then reports success for the field. Firestore sees raw
 * values through the FS getters, while getLocation and getCourts are excluded and return a view or
 * loaded entities.
 */
package com.miletor.shared.model.firebase;

import com.firebase.geofire.GeoFireUtils;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.PropertyName;
import com.miletor.shared.model.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Venue extends EntityBase implements com.miletor.shared.model.Venue {

    /**
     * Only the courts list refers to other entities, so it is the only field updated fetches for.
     */
    @Override
    protected List<String> getRelationShipKeys() {
        List<String> keys = new ArrayList<>();
        keys.add("courts");
        return keys;
    }

    String address;
    /**
     * Court identifiers, kept free of duplicates by addCourt; it starts empty rather than null.
     */
    List<String> courts = new ArrayList<>();
    String creator;
    String externalId;
    Double latitude;

    GeoPoint location;
    String geohash;
    Double longitude;
    String name;
    Boolean isPrivate;

    /**
     * Fetches the listed courts that shouldFetch accepts. For example, with courts a, b and c
     * where b is rejected, it fetches a and c, each with its own path-args map from getPathArgs.
     * If every key is rejected, or the list is null or empty, the callback gets an empty list and
     * nothing is fetched.
     */
    private void setCourts(boolean update, MultiEntityCallback<Court> callback) {
        if (courts != null && !courts.isEmpty()) {
            List<String> keys = 
                courts.stream()
                    .filter(c -> shouldFetch(c))
                    .collect(Collectors.toList());
            if (keys.isEmpty()) {
                log("courts depends on this item");
                callback.updated(Collections.emptyList());
                return;
            }
            List<Map> args = 
                keys.stream().map(e -> EntityBase.getPathArgs(this, Court.class, e)).collect(Collectors.toList());
            // Each key is registered as a dependency and held in refCount until getEntities
            // answers, when the same keys are removed.
            keys.stream().forEach(key -> addDependencyRequest(key));
            refCount.addAll(keys);
            log("Getting courts "+keys);
            getEntities(Court.class, keys, args, false, update, arr -> {
                refCount.removeAll(keys);
                log("Updated courts "+keys+", refs left: "+refCount );
                callback.updated(arr);
            });
        } else {
            callback.updated(Collections.emptyList());
        }
    }
    @Override
    public void addCourt(com.miletor.shared.model.Court court) {
        if (court == null) return;
        // Skips an identifier that is already listed, but marks courts changed either way.
        if (!courts.contains(court.getIdentifier())) {
            courts.add(court.getIdentifier());
        }
        addUpdatedField("courts");
    }

    @Override
    @Exclude
    public List<com.miletor.shared.model.Court> getCourts() {
        // Synchronous form of getEntities. It builds one path-args map per stored identifier and
        // returns the loaded courts cast to the shared interface.
        List<Court> courtList = getEntities(Court.class, courts, 
            courts.stream().map(c -> EntityBase.getPathArgs(this, Court.class, c)).collect(Collectors.toList()), false, false);
        List<com.miletor.shared.model.Court> result = 
            courtList.stream().map(court -> (com.miletor.shared.model.Court) court).collect(Collectors.toList());
        return result;
    }
    @PropertyName("courts")
    public Object getCourtsFS() {
        return courts;
    }

    @Override
    public void removeCourt(com.miletor.shared.model.Court court) {
        if (court == null) return;
        // List.remove drops the first matching identifier and does nothing if it is absent; courts
        // is still marked changed.
        courts.remove(court.getIdentifier());
        addUpdatedField("courts");
    }

    @Override
    public void setAddress(String address) {
        // Because null is ignored, this setter and the other plain setters below can never clear
        // their field.
        if (address == null) return;
        this.address = address;
        updatedFields.add("address");
    }

    @Override
    public void setCreator(String creator) {
        if (creator == null) return;
        this.creator = creator;
        updatedFields.add("creator");
    }

    @Override
    public void setExternalId(String externalId) {
        if (externalId == null) return;
        this.externalId = externalId;
        updatedFields.add("externalId");
    }


    @Override
    public void setLocation(Location location) {
        if (location == null) return;
        // Stores the position only as a GeoPoint; the separate latitude and longitude fields are
        // left untouched.
        this.location = new GeoPoint(location.getLatitude(), location.getLongitude());
        updatedFields.add("location");
        // Written with the location: the nearby query ranges over this geohash.
        this.geohash = GeoFireUtils.getGeoHashForLocation(new GeoLocation(location.getLatitude(), location.getLongitude()));
        updatedFields.add("geohash");
    }

    public String getGeohash() {
        return geohash;
    }

    @Override
    public void setName(String name) {
        if (name == null) return;
        this.name = name;
        updatedFields.add("name");
    }

    @Override
    public void setPrivate(Boolean private_arg) {
        if (private_arg == null) return;
        this.isPrivate = private_arg;
        updatedFields.add("private");
    }


    @Override
    void updated(String field, boolean stream) {
        // Only courts triggers a fetch, and its success comes from the fetch callback. Any other
        // field succeeds at once.
        switch (field){
            case "courts":
                setCourts(stream, (arr) -> {
                    onUpdatedSuccess(field);
                });
                break;
            default:
                onUpdatedSuccess(field);
                break;
        }
    }


    @Override
    public String getAddress() {

        String currentAddress = address;
        if (currentAddress == null) return null;

        return currentAddress;
    }

    @Override
    public String getCreator() {

        String currentCreator = creator;
        if (currentCreator == null) return null;

        return currentCreator;
    }

    @Override
    public String getExternalId() {

        String currentExternalId = externalId;
        if (currentExternalId == null) return null;

        return currentExternalId;
    }

    @Override
    public Double getLatitude() {

        // Reads the separate latitude field, not the location GeoPoint.
        Double currentLatitude = latitude;
        if (currentLatitude == null) return null;

        return currentLatitude;
    }

    @Override
    @Exclude
    public Location getLocation() {
        Location result = null;
        GeoPoint currentLocation = location;
        if (currentLocation != null) {
            // The anonymous view reads the location field on each call rather than
            // currentLocation, so it follows later setLocation calls.
            Location locationImpl = new Location() {
                @Override
                public Double getLatitude() {
                    return location.getLatitude();
                }
                @Override
                public Double getLongitude() {
                    return location.getLongitude();
                }
            };
            result = locationImpl;
        }
        return result;
    }
    @PropertyName("location")
    public GeoPoint getLocationFS() {
        return location;
    }

    @Override
    public Double getLongitude() {

        // Reads the separate longitude field, not the location GeoPoint.
        Double currentLongitude = longitude;
        if (currentLongitude == null) return null;

        return currentLongitude;
    }

    @Override
    public String getName() {

        String currentName = name;
        if (currentName == null) return null;

        return currentName;
    }

    @Override
    public Boolean getPrivate() {

        Boolean currentPrivate = isPrivate;
        // An unset flag reads as false rather than null.
        if (currentPrivate == null) return false;

        return currentPrivate;
    }


    @Override
    public String serializedJSON() {
        return null;
    }
    @Override
    public void setIdentifier(String identifier) {
        
    }

}
