package com.miletor.shared.services;

/**
 * A named value the sound service applies, globally or to one game object (e.g. a volume).
 */
public class Parameter {

    private final String name;
    private final float value;

    public Parameter(String name, float value) {

        this.name = name;
        this.value = value;
    }

    public String getName() {

        return name;
    }

    public float getValue() {

        return value;
    }
}
