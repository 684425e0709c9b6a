package com.miletor.shared.services;

/**
 * Interface for services that have a runtime permission on android
 */
public interface PermittedService {

    /**
     * Checks if the appropriate permission for the service was granted
     *
     * @return true if no permissions need to be requested or if request was granted, false otherwise
     */
    boolean checkPermission();

    /**
     * Asks for permission if permission was not yet granted
     *
     * @return the rational is to be presented
     */
    boolean requestPermission();

}
