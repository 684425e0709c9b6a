package com.miletor.shared.services;

/**
 * A sound emitter known to the sound service by its id; events and parameters can be aimed at it.
 */
public class GameObject {

    private final long id;

    public GameObject(long id) {

        this.id = id;
    }

    public long getId() {

        return id;
    }
}
