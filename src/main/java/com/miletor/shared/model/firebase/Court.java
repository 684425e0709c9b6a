/*
 * Firestore-backed court entity: it holds scalar fields, a geographic point and a list of basket
 * ids, and it reaches its venue (the parent) and its baskets through EntityBase lookups. Each
 * public scalar setter ignores null, stores the value and records the field name, so changed
 * fields are tracked for saving. When a field is reported changed, updated dispatches on its name:
 * "baskets" fetches the listed baskets, "venueKey" fetches the parent venue, and any other name is
 * acknowledged at once through onUpdatedSuccess. Each fetch puts its ids into refCount before the
 * request and takes them out in the completion callback, so refCount holds the ids whose fetch is
 * still pending.
 */
package com.miletor.shared.model.firebase;

import android.util.Log;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.PropertyName;
import com.miletor.shared.model.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Court extends EntityBase implements com.miletor.shared.model.Court {

    String creator;
    String externalId;
    Boolean isPrivate;
    Double latitude;
    Double longitude;
    String name;
    Boolean standalone;

    GeoPoint location;

    /**
     * Basket identifiers in insertion order; addBasket keeps them unique, and getBasketsFS writes
     * this list to Firestore unchanged.
     */
    List<String> baskets = new ArrayList<>();

    /**
     * Loads the baskets whose ids pass shouldFetch and hands the result to consumer. consumer gets
     * an empty list directly when there are no ids or every id is filtered out; otherwise it is
     * called from the getEntities callback. For example, with ids [a, b] where only b passes
     * shouldFetch, refCount gains b, one getEntities call loads b, and the callback removes b
     * before calling consumer.
     */
    private void setBaskets(boolean isOffline, MultiEntityCallback<Basket> consumer) {
        if (baskets != null && !baskets.isEmpty()) {
            final List<String> objects = baskets.stream().filter(f -> shouldFetch(f))
                    .collect(Collectors.toList());
            if (objects.isEmpty()) {
                Log.d(getTag(), "No Baskets to update");
                consumer.updated(Collections.<Basket>emptyList());
                return;
            }
            final List<Map> paths = objects.stream().map(m -> getPathArgs(this, Basket.class, m))
                    .collect(Collectors.toList());
            // Update dependencies so there is no need to refetch.
            objects.stream().forEach(id -> addDependencyRequest(id));
            // Ids enter refCount before the request and leave it in the callback, so a nonempty
            // refCount shows that fetches are still in flight.
            refCount.addAll(objects);
            Log.d(getTag(), "Getting baskets " + objects);
            final List<String> local = objects;
            getEntities(Basket.class, objects, paths, false, isOffline, (entities -> {
                refCount.removeAll(local);
                Log.d(getTag(), "Updated baskets " + local + ", refs left: " + refCount);
                consumer.updated(entities);
            }));

        } else {
            consumer.updated(Collections.emptyList());
        }
    }

    /**
     * Adds the basket's id only if it is absent, but marks "baskets" updated even when the id was
     * already present; a null basket is ignored.
     */
    @Override
    public void addBasket(com.miletor.shared.model.Basket value) {
        if (value == null) {
            return;
        }
        if (!baskets.contains(value.getIdentifier())) {
            baskets.add(value.getIdentifier());
        }
        addUpdatedField("baskets");
    }

    @Override
    @Exclude
    public List<com.miletor.shared.model.Basket> getBaskets() {
        // Resolves every stored id, without the shouldFetch filter that setBaskets applies,
        // through the getEntities overload that returns a list, then casts each entry to the
        // shared model type; @Exclude keeps this derived list out of Firestore serialization.
        final List<String> ids = baskets;
        final List<Map> paths = ids.stream().map(i -> getPathArgs(this, Basket.class, i))
                .collect(Collectors.toList());
        return getEntities(Basket.class, ids, paths, false, false).stream().map(i -> (com.miletor.shared.model.Basket)i)
                .collect(Collectors.toList());
    }

    /**
     * Only baskets is listed; the venue is not, because it is reached through getParentId.
     */
    @Override
    protected List<String> getRelationShipKeys() {
        final ArrayList<String> keys = new ArrayList<>();
        keys.add("baskets");
        return keys;
    }

    @Override
    @Exclude
    public com.miletor.shared.model.Venue getVenue() {
        return getEntity(Venue.class, getParentId(), false, false, null);
    }

    @Override
    public void removeBasket(com.miletor.shared.model.Basket value) {
        if (value == null) {
            return;
        }
        baskets.remove(value.getIdentifier());
        addUpdatedField("baskets");
    }

    /**
     * Like the other scalar setters below, a null value is ignored rather than clearing the field,
     * and a non-null value is stored and its Firestore name added to updatedFields.
     */
    @Override
    public void setCreator(String value) {
        if (value == null) {
            return;
        }
        this.creator = value;
        updatedFields.add("creator");
    }

    @Override
    public void setExternalId(String value) {
        if (value == null) {
            return;
        }
        this.externalId = value;
        updatedFields.add("externalId");
    }

    @Override
    public void setLocation(Location value) {
        if (value == null) {
            return;
        }
        // Copies latitude and longitude into a Firestore GeoPoint; getLocationFS serializes this
        // point under "location".
        this.location = new GeoPoint(value.getLatitude(), value.getLongitude());
        updatedFields.add("location");
    }

    @Override
    public void setName(String value) {
        if (value == null) {
            return;
        }
        this.name = value;
        updatedFields.add("name");
    }

    @Override
    public void setPrivate(Boolean value) {
        if (value == null) {
            return;
        }
        this.isPrivate = value;
        // The recorded name is "private", not the Java field name isPrivate.
        updatedFields.add("private");
    }

    @Override
    public void setStandalone(Boolean value) {
        if (value == null) {
            return;
        }
        this.standalone = value;
        updatedFields.add("standalone");
    }

    @Override
    public void setVenue(com.miletor.shared.model.Venue value) {
    }

    /**
     * Called with the name of a changed field. Relationship fields resolve their targets first and
     * report onUpdatedSuccess(field) only from the fetch callback, while any other field is
     * reported immediately.
     */
    @Override
    void updated(String field, boolean isOffline) {
        switch (field) {
            case "baskets": {
                setBaskets(isOffline, v -> onUpdatedSuccess(field));
                break;
            }
            case "venueKey": {
                setVenue(isOffline, v -> onUpdatedSuccess(field));
                break;
            }
            default: {
                onUpdatedSuccess(field);
            }
        }
    }

    @Override
    void snapshotUpdated(boolean isOffline) {
        // On a new snapshot the parent venue is resolved, and success is reported under the
        // snapshot's document id rather than a field name.
        setVenue(isOffline, v -> onUpdatedSuccess(getSnapshot().getId()));
    }

    // The venue is this court's parent entity.
    private void setVenue(boolean isOffline, EntityBase.Callback<Venue> callback) {
        // All three branches end in a single callback: no parent id gives null, an id rejected by
        // shouldFetch gives null without a request, and otherwise the venue is fetched and the
        // loaded entity is passed on.
        if (getParentId() == null) {
            Log.d(getTag(), "No venue id");
            callback.updated(null);
        } else if (!shouldFetch(getParentId())) {
            Log.d(getTag(), "Venue " + getParentId() + " depends on this item, no need to fetch");
            callback.updated(null);
        } else {
            Log.d(getTag(), "Fetching Venue " + getParentId());
            addDependencyRequest(getParentId());
            refCount.add(getParentId());
            getEntity(Venue.class, getParentId(), false, isOffline, (team -> {
                refCount.remove(getParentId());
                Log.d(getTag(), "Updated venue " + getParentId() + ", refs left: " + refCount);
                callback.updated(team);
            }));
        }
    }

    @Override
    public String serializedJSON() {
        return null;
    }

    // FireStore Support

    /**
     * This method is called on the FireStore Serializer to save this result to FireStore.
     */
    @PropertyName("baskets")
    public Object getBasketsFS() {
        return baskets;
    }

    // Don't annotate these getters to avoid two writers in FS

    @Override
    public String getCreator() {
        return this.creator == null ? null : this.creator;
    }

    @Override
    public String getExternalId() {
        return this.externalId == null ? null : this.externalId;
    }

    @Override
    public Double getLatitude() {
        return this.latitude == null ? null : this.latitude;
    }

    @Override
    @Exclude
    public Location getLocation() {
        // Returns null when no location is set. Otherwise it returns an anonymous view that reads
        // the location field on each call, so a view obtained earlier reports the new coordinates
        // after a later setLocation.
        return this.location == null ? null : new Location() {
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
        return this.location;
    }

    @Override
    public Double getLongitude() {
        return this.longitude == null ? null : this.longitude;
    }

    @Override
    public String getName() {
        return this.name == null ? null : this.name;
    }

    @Override
    public Boolean getPrivate() {
        // An unset private or standalone flag reads as false, not null.
        return this.isPrivate == null ? false : this.isPrivate;
    }

    @Override
    public Boolean getStandalone() {
        return this.standalone == null ? false : this.standalone;
    }

    @Override
    public void setIdentifier(String key) {

    }
}
