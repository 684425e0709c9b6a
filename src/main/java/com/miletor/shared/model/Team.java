/*
 * Contract for a named team stored under "teams", whose players are added and removed one at a
 * time. getPlayers is marked JsonIgnore.
 */
package com.miletor.shared.model;

import java.util.List;

import app.json.JsonIgnore;

public interface Team extends Identifiable {
    String PATH = "teams";

    @Override
    String getIdentifier();
    String getName();
    @JsonIgnore
    List<Player> getPlayers();
    String serializedJSON();

    @Override
    void setIdentifier(String identifier);
    void setName(String name);
    void addPlayer(Player player);
    void removePlayer(Player player);
}
