/*
 * Drives a JavaScript game script from Java. It acts as event listener, settings service and
 * scoreboard observer. After the wrapper, event service, submodule, settings service and optional
 * sound service are set, start(manifest) readies the scoreboard, binds it into the script, loads
 * the framework and game scripts, registers for events and calls gameInit. Scoreboard timer
 * changes become TIMER_UPDATED events, state changes go to the sound service, and most incoming
 * events are passed on to the script. end() undoes each registration in its own try block. ACTIONS
 * is static, so changes made through one instance are seen by all.
 */
package com.miletor.shared.javascript;

import com.miletor.shared.equipment.BallManager;
import com.miletor.shared.model.GameSubmodule;
import com.miletor.shared.services.CompoundSettingsService;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventListener;
import com.miletor.shared.services.EventService;
import com.miletor.shared.services.Parameter;
import com.miletor.shared.services.SettingsService;
import com.miletor.shared.services.SoundService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import recognition.SensorTracker;

import static com.miletor.shared.util.Log.debug;
import static com.miletor.shared.util.Log.warn;

public class Game implements EventListener, Observer, SettingsService.Configurable, SettingsService {
	
	public static final String	ACTION_NEXT_SPOT = "com.miletor.basketball.action.NEXT_SPOT";
	public static final String ACTION_SHOT_FEEDBACK = "com.miletor.basketball.action.SHOT_FEEDBACK";
	public static final String	ACTION_SHOT_WARNING = "com.miletor.basketball.action.SHOT_WARNING";
	public static final String ACTION_SPOTS_COMPLETED = "com.miletor.basketball.action.SPOTS_COMPLETED";
	public static final String ACTION_SPOT_PROGRESS = "com.miletor.basketball.action.SPOT_PROGRESS";
	public static final String ACTION_CHALLENGE_COMPLETED = "com.miletor.basketball.action.CHALLENGE_COMPLETED";
	public static final String ACTION_TIMER_UPDATED = "com.miletor.basketball.action.TIMER_UPDATED";
	public static final String ACTION_SHOT_IGNORED = "com.miletor.basketball.action.SHOT_IGNORED";
	public static final String ACTION_SHOT_CONFIRMED = "com.miletor.basketball.action.SHOT_CONFIRMED";

	private static final String	ACTION_END_GAME = "com.miletor.basketball.action.GAME_END";
	public static final String ACTION_GAME_END = ACTION_END_GAME;

	private static final String ACTION_CANCEL = "com.miletor.basketball.action.CANCEL_ACTIVATE_BALL";
	
	public static final String DIFFICULTY_KEY = "difficulty";
	
	public static final String COURT_SIZE_KEY = "courtSize";

	public static final String GAME_EVENT = "com.miletor.basketball.category.GAME_EVENT";

	private final static String TAG = Game.class.getSimpleName();
	private static final String UI_EVENT = "com.miletor.basketball.category.UI_EVENT";

	/**
	 * Static preferences: court size options 0 to 3 and difficulty 0 to 2, both defaulting to 0.
	 */
	private final static HashMap<String, Preference> CONFIGURATION = new HashMap<String, Preference>() {{
		put(COURT_SIZE_KEY, new Preference() {

			@Override
			public String getKey() {
				return COURT_SIZE_KEY;
			}

			@Override
			public List getOptions() {
				return Arrays.asList(new Number[] {0, 1, 2, 3});
			}

			@Override
			public Object getDefault() {
				return 0;
			}
		});
		put(DIFFICULTY_KEY, new Preference() {
			@Override
			public String getKey() {
				return DIFFICULTY_KEY;
			}

			@Override
			public List getOptions() {
				return Arrays.asList(new Number[] {0, 1, 2});
			}

			@Override
			public Object getDefault() {
				return 0;
			}
		});
	}};

	/**
	 * Maps each event category to its action names; getEventTypes and getActions read it, and
	 * addAction and setBallManager change it for every Game instance.
	 */
	private static Map<String, List<String>> ACTIONS = new HashMap<String, List<String>>() {{
        put("com.miletor.shared.services.category.SOUND_EVENT", Arrays.asList("com.miletor.shared.services.action.SOUND_DONE"));
        put("com.miletor.basketball.category.SESSION_EVENT", Arrays.asList(new String[] {
                "com.miletor.basketball.action.SESSION_FINALIZED",
                "com.miletor.basketball.action.SESSION_ENDED",
                "com.miletor.basketball.action.SESSION_ENDED_REMOTELY",
                "com.miletor.basketball.action.SESSION_STARTED",
                "com.miletor.basketball.action.SESSION_PAUSED",
                "com.miletor.basketball.action.SESSION_RESUMED"
        }));
        put(UI_EVENT, Arrays.asList(new String[] {
                ACTION_END_GAME,
                ACTION_CANCEL
        }));
	}};

	public static final String 		EXTRA_SECONDS = "com.miletor.basketball.extra.SECONDS";
	public static final String EXTRA_DIFFERENCE = "com.miletor.basketball.extra.DIFFERENCE";
	public static final String EXTRA_TOTAL_TIME = "com.miletor.basketball.extra.TOTAL_TIME";
	public static final String EXTRA_GAME = "com.miletor.basketball.extra.GAME";

	public final Scoreboard 	scoreboard = new Scoreboard();
	protected JavascriptWrapper wrapper;
	protected EventService eventService;
	protected GameSubmodule submodule;
	protected SoundService soundService;
	protected SettingsService settingsService;

	/**
	 * Last timer value seen; update fires a timer event only when the scoreboard timer differs
	 * from it.
	 */
	protected int previousScoreboardTime = 0;
	/**
	 * Starts at Integer.MIN_VALUE so the first observed state is passed to the sound service
	 * unless the state itself equals that value.
	 */
	protected int previousScoreboardState = Integer.MIN_VALUE;

	public Game() {}

	public void addAction(String category, String key) {
		List<String> actions = ACTIONS.get(category);
		// Copies into a LinkedList because Arrays.asList lists are fixed-size and add would throw
		// UnsupportedOperationException; an unknown category starts an empty list.
		actions = actions == null ? new LinkedList<String>() : new LinkedList<String>(actions);
		// A duplicate key changes nothing and skips re-registration.
		if(!actions.contains(key)) {
			actions.add(key);
			ACTIONS.put(category, actions);
			// Re-registers after the map changes, so registration is redone with the updated
			// lists; eventService must be set first.
			eventService.unregisterEventListener(this);
			eventService.registerEventListener(this);
		}
	}

	/**
	 * Cleans up game
	 */
	public void end() {
		debug(TAG, "Ending game");
        //unregister listeners, like timer from scoreboard
		CompoundSettingsService.getInstance().removeSettingsService(this);

		// Each step has its own try so one failure does not stop the later cleanup steps.
		try {
			scoreboard.removeObserver(Game.this, "timer");
		} catch (Exception e) {
			warn(TAG, "Could not remove timer observer from scoreboard: " + e.getMessage());
		}
		try {
			scoreboard.removeObserver(Game.this, "state");
		} catch (Exception e) {
			warn(TAG, "Could not remove state observer from scoreboard: " + e.getMessage());
		}

		try {
			wrapper.stop();
		} catch (Exception e) {
			warn(TAG, "Could not stop wrapper: " + e.getMessage());
		}

		try {
			eventService.unregisterEventListener(this);
		} catch (Exception e) {
			warn(TAG, "Could not unregister listeners: " + e.getMessage());
		}
	}

	@Override
	public String getSettingsAsJSON(Map extras) {
		return null;
	}

	public boolean isInGame() {
		debug(TAG, "isInGame state: " + scoreboard.state);
		// True only when started, not paused and not ended.
		return isStarted() && !isPaused() && !isEnded();
	}

	@Override
	public void onEvent(Event event) {
		debug(TAG, "onEvent(" + event.getType() + "#" + event.getAction() + ")");
		// Cases fall through: a SESSION_EVENT other than SESSION_FINALIZED drops into the UI_EVENT
		// case and then into default. So only SESSION_FINALIZED and ACTION_CANCEL are kept from
		// the script.
		switch(event.getType()) {
            case "com.miletor.basketball.category.SESSION_EVENT":
				if("com.miletor.basketball.action.SESSION_FINALIZED".equals(event.getAction())) {
					onSessionEvent(event);
					break;
				}
			case UI_EVENT:
				if(ACTION_CANCEL.equals(event.getAction())) {
					// Cancel marks the game ended without dispatching the event to the script.
					scoreboard.state = scoreboard.ENDED;
					break;
				}
			default:
				wrapper.dispatchEvent(event);
				break;
		}
	}

	/**
	 * Ends the game once the session is finalized
	 * @param event session event
	 */
	public void onSessionEvent(Event event) {
		switch (event.getAction()) {
			case "com.miletor.basketball.action.SESSION_FINALIZED":
				end();
				break;
			default:
				break;
		}
	}

	@Override
	public List<Number> optionsForPreferenceKey(String key) {
        // Delegates to the script function when it is bound and returns null otherwise;
        // settingForPreferenceKey does the same.
        if(getWrapper().isFunctionBound("_optionsForPreferenceKey")) {
            return (List<Number>) getWrapper().callFunction("_optionsForPreferenceKey", key);
        }
		return null;
	}

	public void setBallManager(BallManager sensorManager) {
        List<String> actions = new ArrayList<>();
        // Replaces the SESSION action list with the recognizer's events; an event named X becomes
        // "com.miletor.shared.equipment.action.X".
        for(SensorTracker.Event2 event : sensorManager.getRecognizer(null).availableEvents()) {
            actions.add(actionName(event));
        }
        ACTIONS.put("com.miletor.shared.equipment.category.SESSION", actions);
    }
	
	@Override
	public void setPreferenceKey(String key, Double value) {

	}

	public void setWrapper(JavascriptWrapper wrapper) {
		// Stops the previous wrapper only when a different one replaces it; the new wrapper must
		// not be null because setGame is called on it.
		if(this.wrapper != wrapper && this.wrapper != null) this.wrapper.stop();
		this.wrapper = wrapper;
		this.wrapper.setGame(this);
	}

	@Override
	public Object settingForPreferenceKey(String key) {
        if(getWrapper().isFunctionBound("_settingForPreferenceKey")) {
            return getWrapper().callFunction("_settingForPreferenceKey", key);
        }
		return null;
	}

	/**
	 * Call this to initialize game
	 */
	public void start() {
		start(null);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		debug(TAG, "Scoreboard updated " + observable.getClass().getName());
		// Other observables are logged and ignored.
		if(observable instanceof Scoreboard) {
			if(scoreboard.state != previousScoreboardState) {
				if(soundService != null) soundService.setState(scoreboard);
				previousScoreboardState = scoreboard.state;
			}
			// A state-only change returns here after the sound service update, so it fires no
			// timer event.
			if(scoreboard.timer == previousScoreboardTime)
				return;
			// totalTime counts observed timer changes, not seconds: a jump from 30 to 25 adds 1 to
			// totalTime but sets DIFFERENCE to |30-25| = 5.
			scoreboard.totalTime++;
			Map<String, Object> arguments = new HashMap<String, Object>(4);
			arguments.put(EXTRA_SECONDS, scoreboard.timer);
			arguments.put(EXTRA_DIFFERENCE, Math.abs(previousScoreboardTime - scoreboard.timer));
			arguments.put(EXTRA_TOTAL_TIME, scoreboard.totalTime);
			// Requires the submodule and its module to be set.
			arguments.put(EXTRA_GAME, submodule.getModule().getAbbr());
			previousScoreboardTime = scoreboard.timer;
			Event event = eventService.createEvent(GAME_EVENT, ACTION_TIMER_UPDATED, arguments);
			eventService.fireEvent(event);
		}
	}

	@Override
	public String getSettingsAsJSON() {
		return getSettingsAsJSON(null);
	}

	@Override
	public void setPreferenceKey(String key, Integer value) {

	}

    public void start(Map manifest) {
		CompoundSettingsService.getInstance().addSettingsService(this);
		scoreboard.initialize();
		// Sets the baseline so the initial timer value does not fire an event.
		previousScoreboardTime = scoreboard.timer;
		debug(TAG, "Adding observer");
		scoreboard.addObserver(Game.this, "timer");
		scoreboard.addObserver(Game.this, "state");
		// Bound before any script is loaded, so the framework and game scripts can refer to it.
		wrapper.bindJavaObjectAsJavascriptVariable("scoreboard", scoreboard);
		wrapper.loadJSFile(submodule.getModule().getFrameworkJS());
		debug(TAG, "Loaded framework js");
		wrapper.evaluateScript("init(initCallback)");
		debug(TAG, "getActions " + getActions("com.miletor.shared.equipment.category.SESSION"));
		// Removes any earlier registration of this instance before registering, so a repeated
		// start does not register twice.
		eventService.unregisterEventListener(Game.this);
		eventService.registerEventListener(Game.this);
		wrapper.loadJSFile(submodule.getModule().getGameJS());
		debug(TAG, "Loaded game js");
		// Each manifest value is parsed as a float sound parameter: "0.5" becomes 0.5f, and a
		// non-numeric value such as "loud" is skipped with a debug log.
		if(manifest != null && soundService != null) {
			for(Object key : manifest.keySet()) {
				try {
					Parameter param = new Parameter(key.toString(), Float.parseFloat(manifest.get(key).toString()));
					soundService.setParameter(param);
				} catch (Exception e) {
					debug(TAG, "Could not parse " + key);
				}
			}
		}
		// Uses the settings service set through setSettingsService, not necessarily this instance.
		// Its JSON is pasted verbatim into the script text; a null result becomes gameInit(null,
		// initCallback) through string concatenation.
		wrapper.evaluateScript("gameInit("+settingsService.getSettingsAsJSON(manifest) +", initCallback)");
	}

	@Override
	public void setPreferenceKey(String key, Long value) {

	}

	@Override
	public void setPreferenceKey(String key, String value) {

	}

	@Override
	public void setPreferenceKey(String key, Set<String> value) {

	}

	private static String actionName(SensorTracker.Event2 event) {
		return "com.miletor.shared.equipment.action." + event.name();
	}

	@Override
	public void addPreference(Preference preference) {

	}

	@Override
	public void addPreferences(Configurable configurable) {

	}

	@Override
	public List<String> getActions(String type) {
		return ACTIONS.get(type);
	}

	@Override
	public List<String> getEventTypes() {
		// Returns a copy of the category names, so changes to it do not touch ACTIONS.
		return new ArrayList<String>(ACTIONS.keySet());
	}

	@Override
	public Preference getPreference(String key) {
		return CONFIGURATION.get(key);
	}

	@Override
	public Set<String> getPreferenceKeys() {
		// Returns the live key set of the shared static map.
		return CONFIGURATION.keySet();
	}

	@Override
	public Priority getPriority() {
		return Priority.DEFAULT;
	}

	public JavascriptWrapper getWrapper() {
		return wrapper;
	}

	public void initialize() {
		// Resets only the scoreboard; no observers, script or event registration are set up.
		scoreboard.initialize();
	}
	
	public boolean isEnded() {
		return scoreboard.state == scoreboard.ENDED;
	}

	public boolean isPaused() {
		return scoreboard.state == scoreboard.PAUSED;
	}
	
	public boolean isStarted() {
		// Any state other than NOT_STARTED counts as started, including ENDED.
		return scoreboard.state != scoreboard.NOT_STARTED;
	}

	public void setEventService(EventService eventService) {
		this.eventService = eventService;
	}

	@Override
	public void setSettingsService(SettingsService settingsService) {
		this.settingsService = settingsService;
	}

	public void setSoundService(SoundService soundService) {
		this.soundService = soundService;
	}

	public void setSubmodule(GameSubmodule submodule) {
		this.submodule = submodule;
	}
}
