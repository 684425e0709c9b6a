/*
 * Keeps push-style service tokens in the persistence store tied to the current player. A subclass
 * supplies the service type and scope and calls storeToken or refreshToken when a token arrives,
 * and onLogin when a player signs in. Every operation reads the current player through
 * persistenceService, which must be assigned before any method runs.
 */
package com.miletor.shared.services;

import com.miletor.shared.model.Player;
import com.miletor.shared.model.ServiceToken;
import com.miletor.shared.util.Log;

import java.util.Date;

public class RemoteNotificationServiceDelegate {

    private static final String TAG = com.miletor.shared.services.RemoteNotificationServiceDelegate.class.getSimpleName();

    /**
     * Used synchronously for all lookups, removals and stores; it is never assigned here.
     */
    protected PersistenceService persistenceService;

    /**
     * Appears only in debug log text, while scope is written into each token's service field.
     */
    protected String serviceType;
    protected String scope;

    /**
     * Removes a token stored under appId, or under appId with dots replaced by underscores, when
     * it belongs to a player other than the current one; a token of the current player is kept.
     */
    protected void onLogin(String appId) {

        // refreshToken stores under the underscored key, storeToken under appId itself.
        String key = appId.replace('.', '_');
        if (!key.equals(appId)) {
            removeOtherPlayersToken(key);
        }
        removeOtherPlayersToken(appId);
    }

    /**
     * Uses the blocking get, so it runs on the caller's thread. A token whose player is not equal
     * to the current player is removed, which also holds when no player is signed in, under the
     * usual equals contract.
     */
    private void removeOtherPlayersToken(String appId) {

        ServiceToken serviceToken = persistenceService.get(appId, ServiceToken.class);

        if (serviceToken != null) {

            if (serviceToken.getPlayer().equals(persistenceService.getCurrentPlayer())) {

                Log.debug(TAG, "The user already has a token for app id " + appId);

                return;
            }

            Log.debug(TAG, "Removing token for app id " + appId + " for user " + serviceToken.getPlayer().getIdentifier());

            persistenceService.remove(serviceToken);
        }
    }

    /**
     * Stores under the underscored key, so "a.b" becomes "a_b". With no current player it returns
     * before creating anything.
     */
    protected void refreshToken(String appId, String token) {

        String key = appId.replace('.', '_');

        Player player = persistenceService.getCurrentPlayer();

        if (player == null) {

            return;
        }

        Log.debug(TAG, "Updating " + serviceType + " token for app " + key);

        // Creating an instance with an existing id and storing it replaces the earlier token under
        // that key rather than adding a second one.
        ServiceToken serviceToken = persistenceService.newInstance(ServiceToken.class, key);

        player.addServiceToken(serviceToken);

        serviceToken.setDate(new Date());
        serviceToken.setService(scope);
        serviceToken.setToken(token);

        persistenceService.store(serviceToken);
    }

    /**
     * Keeps appId as the key, unlike refreshToken, which is why onLogin checks both forms of the
     * key.
     */
    protected void storeToken(String appId,  String token) {

        if (persistenceService.getCurrentPlayer() == null) {

            return;
        }

        Log.debug(TAG, "Generated " + serviceType + " token for app " + appId);

        ServiceToken serviceToken = persistenceService.newInstance(ServiceToken.class, appId);

        serviceToken.setDate(new Date());
        serviceToken.setService(scope);
        serviceToken.setToken(token);

        Player player = persistenceService.getCurrentPlayer();

        player.addServiceToken(serviceToken);

        persistenceService.store(serviceToken);
    }
}
