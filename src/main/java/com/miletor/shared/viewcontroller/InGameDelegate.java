/*
 * Controls a running game from the UI. It fires UI events through the inherited eventService to
 * cancel, end, pause, resume or restart the game. It binds public Scoreboard fields to display
 * labels and registers an observer for each one. As an EventListener it records the session UUID
 * from SESSION_STARTED events. setScoreboard and setObserver must run before setBinding;
 * removeObservers, which cancelGame and endGame call before firing their event, clears the
 * bindings and the observer, so both must be set again for the next game.
 */
package com.miletor.shared.viewcontroller;

import com.miletor.shared.javascript.Scoreboard;
import com.miletor.shared.model.GameModule;
import com.miletor.shared.model.GameSubmodule;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventListener;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.services.SettingsService;
import com.miletor.shared.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InGameDelegate extends BaseGameViewDelegate implements EventListener {
	
	private static final String TAG = InGameDelegate.class.getSimpleName();
	
	protected Scoreboard scoreboard;
	private Object observer;
	/**
	 * Subscriptions of this listener: only the session event category, with SESSION_STARTED;
	 * getActions returns null for any other category.
	 */
	private final static Map<String, List<String>> ACTIONS;

	static {
		Map<String, List<String>> actions = new HashMap<String, List<String>>();
		actions.put(
				"com.miletor.basketball.category.SESSION_EVENT",
				Arrays.asList(
                        "com.miletor.basketball.action.SESSION_STARTED"
                )
		);

		ACTIONS = Collections.unmodifiableMap(actions);
	}
	
	protected String currentSessionUuid;
	
	protected GameSubmodule submodule = null;
	
	/**
	 * Maps each label to one Scoreboard field; several labels may share the same field.
	 */
	protected Map<String, Field> scoreBoardBindings = new HashMap<String, Field>();
	
	protected PersistenceService persistenceService = null;
	protected SettingsService settingsService = null;
	
	public void cancelGame() {
		Map<String, Object> extras = new HashMap<String, Object>();
		// Sends NONE as the game when no module is set.
		extras.put("com.miletor.basketball.extra.GAME", this.gameModule == null ? "NONE" : this.gameModule.getAbbr());

		Event event = this.eventService.createEvent(
				"com.miletor.basketball.category.UI_EVENT",
				"com.miletor.basketball.action.CANCEL_ACTIVATE_BALL",
				extras
				);
		// Observers are removed before the event is fired.
		removeObservers();
		this.eventService.fireEvent( event );
	}

	public void cancelGameAndReturnToIntro() {
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("com.miletor.basketball.extra.GAME", this.gameModule == null ? "NONE" : this.gameModule.getAbbr());

		Event event = this.eventService.createEvent(
				"com.miletor.basketball.category.UI_EVENT",
				"com.miletor.basketball.action.CANCEL_GAME",
				extras
		);
		// Unlike cancelGame, this leaves the bindings and the observer in place.
		this.eventService.fireEvent(event);
	}

	/**
	 * Ends the current game
	 */
	public void endGame() {
        Log.debug(TAG, "ending game");
        Map<String, Object> extras = new HashMap<String, Object>();
		// Without a module the event goes out with no GAME extra at all rather than NONE.
		if(this.gameModule == null) {
			Log.warn(TAG, "game module is null while ending game");
		}
		else {
			extras.put("com.miletor.basketball.extra.GAME", this.gameModule.getAbbr());
		}
		Event event = this.eventService.createEvent(
				"com.miletor.basketball.category.UI_EVENT",
				"com.miletor.basketball.action.GAME_END",
				extras
				);
		removeObservers();


        Log.debug(TAG, "fire end game");
		this.eventService.fireEvent( event );
		
		return;
	}

	public Object getBoundValueForLabel(String label) {
		if (scoreBoardBindings.containsKey(label)) {
			try {
				// Reads the field's current value from the scoreboard by reflection; an
				// IllegalAccessException is logged and then falls through to the warning and the
				// null return below.
				return scoreBoardBindings.get(label).get(this.scoreboard);
			} catch (IllegalAccessException e) {
                Log.error(TAG, String.format("Failed to extract value for bound label [%s]", label));
			}
		}
        Log.warn(TAG, String.format("No binding found for label [%s]", label));
		return null;
	}

	public Object getBoundValueForProperty(String property) {
		// The label is looked up first, so an unbound property yields a null label and ends in a
		// null result.
		return getBoundValueForLabel(getLabelForProperty(property));
	}

	public String getLabelForProperty(String property) {
		// Linear scan over the bindings; if several labels share the property, the one returned
		// depends on HashMap iteration order.
		for (Map.Entry<String, Field> entry : scoreBoardBindings.entrySet()) {
			if (entry.getValue().getName().equals(property)) {
				return entry.getKey();
			}
		}
        Log.warn(TAG, String.format("No label found for property [%s]", property));
		return null;
	}
	
	public Collection<String> getBindingLabels() {
		// Returns a live view of the bindings' keys, not a copy.
		return scoreBoardBindings.keySet();
	}
	
	public String getCurrentSessionUuid() {
        return currentSessionUuid;
	}
	
	public GameSubmodule getCurrentSubModule() {
        return submodule;
	}

    @Override
    public void onEvent(Event event) {
        switch (event.getAction()) {
            case "com.miletor.basketball.action.SESSION_STARTED":
                // The UUID is stored as the string form of the SESSION_UUID extra.
                currentSessionUuid = event.getValue("com.miletor.basketball.extra.SESSION_UUID").toString();
                break;
        }
    }

    @Override
	public List<String> getActions(String category) {
		return ACTIONS.get(category);
	}
	
	@Override
	public List<String> getEventTypes() {
		// Returns a new list on each call, built from the category keys of ACTIONS.
		return new ArrayList<String>(ACTIONS.keySet());
	}

	@Override
	public Priority getPriority() {
		return EventListener.Priority.UI;
	}

    /**
	 * Pauses the game engine
	 */
	public void pauseGame() {
        Map<String, Object> extras = new HashMap<String, Object>();
		// Reads the module's abbreviation directly, so a game module must have been set first.
		extras.put("com.miletor.basketball.extra.GAME", this.gameModule.getAbbr());
		Event event = this.eventService.createEvent(
				"com.miletor.basketball.category.UI_EVENT",
				"com.miletor.basketball.action.GAME_PAUSE",
				extras
				);
		this.eventService.fireEvent( event );
	}
	
	/** 
	 * Launches the same game engine with the same settings as the previous game
	 */	
	public void playAgain() {
        playAgain(null);
	}
	
	public void removeObservers() {
        Log.debug(TAG, "Removing observers: labels size: " + getBindingLabels().size());
		for( String label : getBindingLabels() ) {
			// The field name identifies the scoreboard attribute that the observer was added for.
			String attributeName = scoreBoardBindings.get(label).getName();
			scoreboard.removeObserver(observer, attributeName);
		}
		// Clearing after the loop avoids changing the key set while it is being iterated.
		scoreBoardBindings.clear();
		observer = null;
	}

	/** 
	 * Resumes the current game engine
	 */	
	public void resumeGame() {
        Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("com.miletor.basketball.extra.GAME", this.gameModule.getAbbr());
		Event event = this.eventService.createEvent(
				"com.miletor.basketball.category.UI_EVENT",
				"com.miletor.basketball.action.GAME_RESUME",
				extras
				);
		this.eventService.fireEvent( event );
	}

	public void setBinding(String property, String label) {
		if(scoreboard == null) {
			throw new NullPointerException("Scoreboard is null");
		}
		if(observer == null) {
			throw new NullPointerException("Observer is null");
		}
        Log.debug(TAG, String.format("Setting binding [%s->%s]", label, property));
		// getField finds public fields only, inherited ones included. If the lookup fails, no
		// binding is stored and no observer is added for the property.
		try {
			scoreBoardBindings.put(label, scoreboard.getClass().getField(property));
		} catch (Exception e) {
            Log.error(TAG, String.format("Failed to extract field for property [%s]", property));
			return;
		}
        // The observer is added only after the field was found and stored.
        scoreboard.addObserver(observer, property);
	}
	
	public void setObserver(Object jsObserver) {
        observer = jsObserver;
	}

	public void setSubmodule(GameSubmodule module) {
		// Sets the module directly and fires no event, unlike setSubmodule in
		// GameInstructionsDelegate.
		this.gameModule = module.getModule();
		this.submodule = module;
        Log.debug(TAG, "game: " + gameModule.getAbbr() + ", submodule: " + submodule.getAbbr());
	}

	/**
	 * Launches the same game engine with the same settings as the previous game
	 */
	public void playAgain(String sessionId) {
		// Null opponent and bluetooth values mean no equipment extras are sent.
		playAgain(sessionId, null, null);
	}
	
	public void playAgain(String sessionId, String opponent, String bluetooth) {

        Log.debug(TAG, "start button pressed, again, session id: " + sessionId + " with ball " + opponent + ", " + bluetooth);

		Map<String, Object> extras = new HashMap<String, Object>();
		
		// Same start extras as GameInstructionsDelegate.playButtonPressed, plus an optional
		// session and optional equipment.
		extras.put("com.miletor.basketball.extra.GAME", this.gameModule.getAbbr());
		extras.put("com.miletor.basketball.extra.SUBMODULE", this.submodule.getIndex());	

		extras.put("com.miletor.basketball.extra.MULTIPLAYER", this.gameModule.getMultiplayer());
		extras.put("com.miletor.basketball.extra.PERSISTENCE", this.gameModule.isPersistence());
		extras.put("com.miletor.basketball.extra.ALGORITHM", this.gameModule.getAlgorithmVersion());
		extras.put("com.miletor.basketball.extra.COURT_TYPE", this.settingsService.settingForPreferenceKey("courtSize"));
		extras.put("com.miletor.basketball.extra.DIFFICULTY", this.settingsService.settingForPreferenceKey("difficulty"));
		extras.put("com.miletor.basketball.extra.BALLCOUNT", this.gameModule.getBallCount() );
		
		// A null session id leaves SESSION_UUID out of the extras.
		if (sessionId != null) {
			extras.put("com.miletor.basketball.extra.SESSION_UUID", sessionId);
		}

		if (opponent != null) {
			extras.put("com.miletor.shared.equipment.extra.EQUIPMENT", opponent);
			// bluetooth is sent only together with an opponent, and may itself be null.
			extras.put("com.miletor.shared.equipment.extra.BLE", bluetooth);
		}
		
		Event startEvent = this.eventService.createEvent(
				"com.miletor.basketball.category.UI_EVENT",
				"com.miletor.basketball.action.GAME_START",
				extras
				);
		
		this.eventService.fireEvent(startEvent);
		
		return;
	}
	
	public void setPersistenceService( PersistenceService service ) {
        persistenceService = service;
	}

	public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
	}

	public void setSettingsService( SettingsService service ) {
        settingsService = service;
	}
}
