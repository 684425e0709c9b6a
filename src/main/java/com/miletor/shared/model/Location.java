/*
 * Declares only getters for a latitude and longitude pair, both boxed Doubles.
 */
package com.miletor.shared.model;

public interface Location {
    public Double getLatitude();

    public Double getLongitude();

}
