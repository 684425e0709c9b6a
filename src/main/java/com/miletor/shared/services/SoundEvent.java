/*
 * Names a sound to post through SoundService, with an optional fallback name.
 */
package com.miletor.shared.services;

public class SoundEvent {

    /**
     * Left null when the one-argument constructor is used.
     */
    private String fallback;
    private String name;

    public SoundEvent(String name) {

        this.name = name;
    }

    public SoundEvent(String name, String fallback) {

        this.name = name;
        this.fallback = fallback;
    }

    public String getFallback() {

        return fallback;
    }

    public String getName() {

        return name;
    }
}
