/*
 * Declares an achievement record with a category id, date, source, type and a Double value. It is
 * tied to a Player whose getter, unlike the other properties, is marked @JsonIgnore.
 */
package com.miletor.shared.model;

import java.util.Date;

import app.json.JsonIgnore;

public interface Achievement extends Identifiable {
    final public static String PATH = "achievements";

    public String getCategoryId();

    public Date getDate() ;

    @Override
    public String getIdentifier() ;

    @JsonIgnore
    public Player getPlayer();

    public String getSource();

    public String getType();

    /**
     * Boxed Double, so unlike a primitive it can hold null.
     */
    public Double getValue();

    public String serializedJSON();

    public void setCategoryId(String categoryId);

    public void setDate(Date date);

    @Override
    public void setIdentifier(String identifier);

    public void setPlayer(Player player);

    public void setSource(String source);

    public void setType(String type);

    public void setValue(Double value);

}
