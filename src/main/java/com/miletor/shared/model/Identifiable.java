/*
 * Adds a string identifier, with a getter and setter, to Entity.
 */
package com.miletor.shared.model;

public interface Identifiable extends Entity {
    String getIdentifier();

    void setIdentifier(String identifier);
}
