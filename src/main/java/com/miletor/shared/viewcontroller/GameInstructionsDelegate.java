/*
 * Drives the game instructions screen. setSubmodule records the chosen submodule and its game
 * module and fires SELECT_SUBMODULE. playButtonPressed fires GAME_START with extras taken from the
 * game module and from the courtSize and difficulty settings. Both methods fire through the
 * inherited eventService, so setEventService must run before setSubmodule, and setSettingsService
 * must run before the play button is used.
 */
package com.miletor.shared.viewcontroller;

import com.miletor.shared.model.GameModule;
import com.miletor.shared.model.GameSubmodule;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.services.SettingsService;
import com.miletor.shared.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GameInstructionsDelegate extends BaseGameViewDelegate {

	private static final String TAG = GameInstructionsDelegate.class.getSimpleName();
	
	
	protected SettingsService settingsService = null;
	protected PersistenceService persistenceService = null;
	
	protected GameSubmodule submodule = null;
	
	/** 
	 * Launches the game
	 */
	public void playButtonPressed( boolean again) {

        // The again flag is used only in this log message.
        Log.debug(TAG, "start button pressed, again " + again);
		
		Map<String, Object> extras = new HashMap<String, Object>();

		
		// These checks only log; execution continues to the extras below whatever they find.
		if( this.gameModule == null )
			Log.error(TAG, "Game module is null");
		if( this.submodule == null)
			Log.error(TAG, "Game submodule is null");
		if( this.settingsService == null )
			Log.error(TAG, "Settings service is null");
		if( this.eventService == null )
			Log.error(TAG, "Event service is null");
		// Each setting is read once here and again when the extras are filled.
		if( this.settingsService.settingForPreferenceKey("courtSize") == null)
			Log.error(TAG, "Court size is null");
		if( this.settingsService.settingForPreferenceKey("difficulty") == null )
			Log.error(TAG, "Difficult key is null");	
		
		
		extras.put("com.miletor.basketball.extra.GAME", this.gameModule.getAbbr());
		
		// The submodule is sent by index, while the game is sent by abbreviation.
		extras.put("com.miletor.basketball.extra.SUBMODULE", this.submodule.getIndex());	

		extras.put("com.miletor.basketball.extra.MULTIPLAYER", this.gameModule.getMultiplayer());
		extras.put("com.miletor.basketball.extra.ALGORITHM", this.gameModule.getAlgorithmVersion());
		extras.put("com.miletor.basketball.extra.COURT_TYPE", this.settingsService.settingForPreferenceKey("courtSize"));
		extras.put("com.miletor.basketball.extra.DIFFICULTY", this.settingsService.settingForPreferenceKey("difficulty"));
		extras.put("com.miletor.basketball.extra.BALLCOUNT", this.gameModule.getBallCount() );
		
		extras.put("com.miletor.basketball.extra.PERSISTENCE", this.gameModule.isPersistence());
		
		Event startEvent = this.eventService.createEvent(
				"com.miletor.basketball.category.UI_EVENT",
				"com.miletor.basketball.action.GAME_START",
				extras
				);
		
		this.eventService.fireEvent(startEvent);
		
		return;
	}
	
	public GameModule getCurrentGameModule() {
        return gameModule;
	}
	
	public GameSubmodule getCurrentSubModule() {
        return submodule;
	}
	
	
	
	
	public void setPersistenceService( PersistenceService service ) {
        persistenceService = service;
	}
	

	public void setSettingsService( SettingsService service ) {
        settingsService = service;
	}
	
	public void setSubmodule(GameSubmodule module) {
		// The game module is set from the submodule first, so the log line and the extras below
		// read that submodule's own module.
		this.setGameModule(module.getModule());
		this.submodule = module;
        Log.debug(TAG, "Selected game: " + gameModule.getAbbr() + ", submodule: " + submodule.getAbbr());
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("com.miletor.basketball.extra.GAME", this.gameModule.getAbbr());
        extras.put("com.miletor.basketball.extra.SUBMODULE", this.submodule.getIndex());
		Event selectEvent = this.eventService.createEvent(
				"com.miletor.basketball.category.UI_EVENT",
				"com.miletor.basketball.action.SELECT_SUBMODULE",
				extras
				);
		this.eventService.fireEvent( selectEvent );
	}
}
