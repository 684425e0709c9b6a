/*
 * Lets callers switch between allowing and preventing the device from sleeping.
 */
package com.miletor.shared.services;

public interface SleepService {

    void allowSleep();

    void preventSleep();
}
