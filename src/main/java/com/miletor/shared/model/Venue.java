/*
 * Contract for a venue stored under "sites", holding a location, address, privacy flag and
 * creator, with courts added and removed one at a time. Latitude and longitude have getters but no
 * setters; only the Location is settable.
 */
package com.miletor.shared.model;

import java.util.List;

import app.json.JsonIgnore;

public interface Venue extends Identifiable {
    String PATH = "sites";

    @Override
    String getIdentifier();
    String getExternalId();
    String getName();
    @JsonIgnore
    List<Court> getCourts();
    Location getLocation();
    Double getLatitude();
    Double getLongitude();
    String getAddress();
    Boolean getPrivate();
    String getCreator();
    String serializedJSON();

    @Override
    void setIdentifier(String identifier);
    void setExternalId(String externalId);
    void setName(String name);
    void setLocation(Location location);
    void setAddress(String address);
    void setPrivate(Boolean _private);
    void setCreator(String creator);
    void addCourt(Court court);
    void removeCourt(Court court);
}
