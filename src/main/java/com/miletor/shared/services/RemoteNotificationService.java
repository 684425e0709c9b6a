package com.miletor.shared.services;

/**
 * <b>RemoteNotificationService</b> is an interface for a gateway to a remote notification system.
 *
 */
public interface RemoteNotificationService {

}
