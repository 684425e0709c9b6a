/*
 * Links one Player to one Session as an identifiable record; like Member, the interface itself is
 * annotated @JsonIgnore.
 */
package com.miletor.shared.model;

import app.json.JsonIgnore;

@JsonIgnore
public interface Participation extends Identifiable {
    final static String PATH = ("");

    @Override
    public String getIdentifier();

    public Player getPlayer();

    public Session getSession();

    public String serializedJSON();

    @Override
    public void setIdentifier(String identifier);

    public void setPlayer(Player player);

    public void setSession(Session session);
}
