/*
 * Turns main-menu choices into UI events. The chosen game module is kept as the current selection.
 * Selecting, deselecting and launching each build an extras map from that module, create an event
 * under the UI-event category and fire it. setEventService must be called first.
 */
package com.miletor.shared.viewcontroller;

import com.miletor.shared.model.GameModule;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventService;

import java.util.HashMap;
import java.util.Map;

public class MainMenuDelegate {

    private static final String TAG = MainMenuDelegate.class.getSimpleName();

    protected EventService eventService= null;
    protected GameModule gameModule= null;

    /**
     * Reads the selected module's abbreviation and auto-play flag, so calling this before any
     * module is selected throws NullPointerException.
     */
    public void launchGame() {
        Map<String, Object> extras= new HashMap<>();
        extras.put("com.miletor.basketball.extra.GAME", gameModule.getAbbr());
        extras.put("com.miletor.basketball.extra.AUTO_PLAY", gameModule.isAutoPlay());
        Event event= eventService.createEvent("com.miletor.basketball.category.UI_EVENT", "com.miletor.basketball.action.LAUNCH_GAME", extras);

        eventService.fireEvent(event);
    }

    public void setGameModule(GameModule gameModule) {
        String action;

        if (gameModule == null) {
            action = "com.miletor.basketball.action.DESELECT_GAME";
        } else {
            this.gameModule = gameModule;
            action = "com.miletor.basketball.action.SELECT_GAME";
        }

        Map<String, Object> extras= new HashMap<>();

        // Extras describe the newly selected module, or the previous one when deselecting
        if (this.gameModule != null) {
            extras.put("com.miletor.basketball.extra.GAME", this.gameModule.getAbbr());
            extras.put("com.miletor.basketball.extra.MULTIPLAYER", this.gameModule.getMultiplayer());
            extras.put("com.miletor.basketball.extra.PERSISTENCE", this.gameModule.isPersistence());
            extras.put("com.miletor.basketball.extra.CHALLENGE_ID", this.gameModule.getChallengeId());
        }

        Event event= eventService.createEvent("com.miletor.basketball.category.UI_EVENT", action, extras);

        // The field is assigned only after the extras are built, so a null argument clears the
        // selection yet still reports the previous module. fireEvent below then runs with the new
        // selection already in place.
        this.gameModule= gameModule;

        eventService.fireEvent(event);
    }

    public GameModule getSelectedGameModule() {
        return gameModule;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

}
