package com.miletor.shared.viewcontroller;

import com.miletor.shared.model.GameModule;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventService;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseGameViewDelegate {
	private static final String TAG = BaseGameViewDelegate.class.getSimpleName();

	protected EventService eventService = null;
	protected GameModule gameModule  = null;
	
	/**
	 * Fires the back and game selection UI events for the current game
	 */	
	public void back() {
        // Both events share one extras map holding the game abbreviation, and BACK always fires
        // before SELECT_GAME. gameModule and eventService must be set first, or this throws
        // NullPointerException.
        Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("com.miletor.basketball.extra.GAME", this.gameModule.getAbbr());
        Event backEvent = this.eventService.createEvent(
                "com.miletor.basketball.category.UI_EVENT", "com.miletor.basketball.action.BACK", extras
        );

        this.eventService.fireEvent(backEvent);
		Event selectEvent = this.eventService.createEvent(
				"com.miletor.basketball.category.UI_EVENT",
				"com.miletor.basketball.action.SELECT_GAME",
				extras
				);

		this.eventService.fireEvent( selectEvent );
	}
	
	/** 
	 * Assigns the event service to be used
	 * @param service
	 */
	public void setEventService( EventService service) {
        this.eventService = service;
	}
	
	/**
	 * Sets the object representing the game engine
	 * @param game
	 */
	public void setGameModule( GameModule game ) {
        this.gameModule = game;
	}
}
