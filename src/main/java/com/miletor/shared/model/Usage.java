/*
 * Pairs one Equipment with one Session. The whole interface is marked JsonIgnore, and its PATH is
 * empty.
 */
package com.miletor.shared.model;

import app.json.JsonIgnore;

@JsonIgnore
public interface Usage extends Identifiable {
    String PATH = "";

    @Override
    String getIdentifier();
    Equipment getEquipment();
    Session getSession();
    String serializedJSON();

    void setEquipment(Equipment equipment);
    void setSession(Session session);
    @Override
    void setIdentifier(String Identifier);

}
