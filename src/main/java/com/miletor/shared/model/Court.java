/*
 * Describes a court within a venue: name, creator, external id, location, and private and
 * standalone flags. Its baskets change only through addBasket and removeBasket, with no setter for
 * the whole list. Both the basket list and the Venue back-reference are marked @JsonIgnore.
 */
package com.miletor.shared.model;

import java.util.List;

import app.json.JsonIgnore;

public interface Court extends Identifiable {
    /**
     * Contains a $venueId segment, and Basket.PATH extends this same prefix.
     */
    final static String PATH = ("sites/$venueId/courts");

    public void addBasket(Basket basket);

    @JsonIgnore
    public List<Basket> getBaskets();

    public String getCreator();

    public String getExternalId();

    @Override
    public String getIdentifier();

    public Double getLatitude();

    public Location getLocation();

    public Double getLongitude();

    public String getName();

    public Boolean getPrivate();

    public Boolean getStandalone();

    @JsonIgnore
    public Venue getVenue();

    public void removeBasket(Basket basket);

    public String serializedJSON();

    public void setCreator(String creator);

    public void setExternalId(String externalId);

    public void setLocation(Location location);

    public void setName(String name);

    public void setPrivate(Boolean privateFlag);

    public void setStandalone(Boolean standalone);

    public void setVenue(Venue venue);

    @Override
    public void setIdentifier(String identifier);
}
