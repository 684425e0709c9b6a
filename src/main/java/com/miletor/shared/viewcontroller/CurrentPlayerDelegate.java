/*
 * Supplies the player to use. It returns the persisted current player when PersistenceService has
 * one; otherwise it returns one temporary Player, created through the service and reused until a
 * persisted player appears.
 */
package com.miletor.shared.viewcontroller;

import com.miletor.shared.model.Player;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.util.Log;

public class CurrentPlayerDelegate {
    private static final String TAG = CurrentPlayerDelegate.class.getSimpleName();
    private static CurrentPlayerDelegate INSTANCE = null;
    protected PersistenceService persistenceService;

    private Player tmpPlayer = null;


    /**
     * The service is stored only on the first call; later calls return the same instance and
     * ignore their argument.
     */
    public static CurrentPlayerDelegate getInstance(PersistenceService service) {
        if(INSTANCE == null) {
            INSTANCE = new CurrentPlayerDelegate();
            INSTANCE.persistenceService = service;
        }
        return INSTANCE;
    }

    public Player getCurrentPlayer() {
        Player currentPlayer = persistenceService.getCurrentPlayer();
        if( currentPlayer != null ) {
            // Once a persisted player exists the temp player is dropped, so getTempPlayerId then
            // returns null.
            tmpPlayer = null;
            Log.debug(TAG, "Returning current player");
            return currentPlayer;
        }
        // The temp player is created once and returned again on later calls.
        if (tmpPlayer == null) {
            Log.debug(TAG, "Creating a temp player");
            tmpPlayer = persistenceService.newInstance(Player.class);
        }
        return tmpPlayer;
    }

    protected String getTempPlayerId() {
        if (tmpPlayer == null) {
            return null;
        }
        return tmpPlayer.getIdentifier();
    }
}
