/*
 * Contract for a token tied to a named service and a date, stored per player under a path with a
 * literal $playerId segment. getPlayer is marked JsonIgnore.
 */
package com.miletor.shared.model;

import java.util.Date;

import app.json.JsonIgnore;

public interface ServiceToken extends Identifiable {
    String PATH = "players/$playerId/serviceTokens";

    @Override
    String getIdentifier();
    String getToken();
    String getService();
    Date getDate();
    @JsonIgnore
    Player getPlayer();
    String serializedJSON();

    @Override
    void setIdentifier(String identifier);
    void setToken(String token);
    void setService(String service);
    void setDate(Date date);
    void setPlayer(Player player);
}
