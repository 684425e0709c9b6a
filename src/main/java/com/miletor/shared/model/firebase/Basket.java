/*
 * Firestore-backed basket with a name and a GeoPoint location, whose court is its parent entity
 * rather than a stored key. Location values are converted between the model Location type and
 * GeoPoint in both directions. When a snapshot arrives or courtKey is updated, setCourt resolves
 * the court from getParentId before onUpdatedSuccess is called.
 */
package com.miletor.shared.model.firebase;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.PropertyName;
import com.miletor.shared.model.Location;

import java.util.ArrayList;
import java.util.List;

public class Basket extends EntityBase implements com.miletor.shared.model.Basket {

    Double latitude;
    Double longitude;
    String name;
    GeoPoint location;

    @Override
    protected List<String> getRelationShipKeys() {
        // No stored key references another entity; the court is reached through the parent id
        // instead.
        return new ArrayList<>();
    }

    @Override
    @Exclude
    public Location getLocation() {
        // Wraps the GeoPoint in a Location that reads through to it on each call; an unset
        // location gives null.
        return location == null ? null : new Location() {
            @Override
            public Double getLatitude() {
                return location.getLatitude();
            }

            @Override
            public Double getLongitude() {
                return location.getLongitude();
            }
        };
    }

    @PropertyName("location")
    public GeoPoint getLocationFS() {
        return location;
    }

    @Override
    public void setLocation(final Location location) {
        if (location == null) return;
        // GeoPoint takes primitive doubles, so the Location's Double values are unboxed here.
        this.location = new GeoPoint(location.getLatitude(), location.getLongitude());
        updatedFields.add("location");
    }

    @Override
    public Double getLatitude() {
        // Reads the separate latitude field, not the GeoPoint written by setLocation.
        return latitude == null ? null : latitude;
    }

    @Override
    public Double getLongitude() {
        return longitude == null ? null : longitude;
    }

    @Override
    public String getName() {
        return name == null ? null : name;
    }

    @Override
    public void setName(String name) {
        if (name == null) return;
        this.name = name;
        updatedFields.add("name");
    }

    @Override
    public void setIdentifier(String s) {

    }

    @Override
    public String serializedJSON() {
        return null;
    }

    @Override
    void updated(String field, boolean dependent) {
        switch (field) {
            // courtKey waits for the court lookup; any other field reports success at once.
            case "courtKey":
                setCourt(dependent, court -> onUpdatedSuccess(field));
                break;
            default:
                onUpdatedSuccess(field);
                break;
        }
    }

    /**
     * Keyed by the parent id: the callback gets null when there is no parent or shouldFetch
     * declines. Otherwise the id is held in refCount and registered as a dependency request until
     * getEntity answers.
     */
    private void setCourt(boolean createIfNeeded, EntityBase.Callback<Court> cb) {
        if (getParentId() == null) {
            getTag();
            cb.updated(null);
        } else if (!shouldFetch(getParentId())) {
            getTag();
            new StringBuilder().append("Court ").append(getParentId()).append(" depends on this item, no need to fetch");
            cb.updated(null);
            return;
        } else {
            getTag();
            new StringBuilder().append("Fetching Court ").append(getParentId());
            addDependencyRequest(getParentId());
            refCount.add(getParentId());
            getEntity(Court.class, getParentId(), false, createIfNeeded, m -> {
                refCount.remove(getParentId());
                getTag();
                new StringBuilder().append("Updated court ").append(getParentId()).append(", refs left: ").append(refCount);
                cb.updated(m);
            });
        }
    }

    @Override
    public void setCourt(com.miletor.shared.model.Court court) {

    }

    @Override
    @Exclude
    public com.miletor.shared.model.Court getCourt() {
        // The court is found by the parent id; setCourt(Court) stores nothing.
        return (Court) getEntity(Court.class, getParentId(), false, false, null);
    }

    @Override
    void snapshotUpdated(boolean b) {
        // Success is reported under the snapshot's document id once the court lookup answers.
        setCourt(b, court -> onUpdatedSuccess(getSnapshot().getId()));
    }
}
