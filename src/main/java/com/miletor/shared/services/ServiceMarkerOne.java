/*
 * An empty abstract class with only a public no-argument constructor.
 */
package com.miletor.shared.services;

public abstract class ServiceMarkerOne {

    public ServiceMarkerOne() { }
}
