/*
 * Describes one basket on a court with a name, a Location and separate latitude and longitude
 * accessors, plus a Court back-reference marked @JsonIgnore.
 */
package com.miletor.shared.model;

import app.json.JsonIgnore;

public interface Basket extends Identifiable {
    /**
     * Path template holding $venueId and $courtId segments that are not resolved here, placing
     * baskets under a court under a site.
     */
    final static String PATH = ("sites/$venueId/courts/$courtId/baskets");

    @JsonIgnore
    public Court getCourt();

    public Double getLatitude();

    public Location getLocation();

    public Double getLongitude();

    public String getName();

    public String serializedJSON();

    public void setCourt(Court court);

    public void setLocation(Location location);

    public void setName(String name);

    @Override
    public String getIdentifier();

    @Override
    public void setIdentifier(String identifier);
}
