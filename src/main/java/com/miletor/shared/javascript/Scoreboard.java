/*
 * Holds the numbers of a shot-taking game as public fields: the state, timers, scores and attempt
 * counts. Scripts and Java code read and write these fields directly, and registered observers are
 * told when they change. Each notifyObservers call marks the object changed first, so every call
 * reaches the observers. Static JSON-like strings give script code the state codes and the display
 * labels. The SoundService.State methods expose the current state as a named value.
 */
package com.miletor.shared.javascript;

import com.miletor.shared.services.SoundService;
import com.miletor.shared.util.Log;

import java.util.Observable;
import java.util.Observer;

public class Scoreboard extends Observable implements SoundService.State {
    private static final String TAG = Scoreboard.class.getSimpleName();

    /**
     * The state codes are instance fields, so each Scoreboard carries its own copy. Their values
     * must stay in step with jsonData and with the literals in getValue.
     */
    public int IN_GAME = 0, FREETHROWS = 1, PAUSED = 3, ENDED = 4, NOT_STARTED = 5, COOL_DOWN = 2, INSTRUCTIONS = 6;
    public int state, timer, maxTime, totalTime, maxAttempts, minAttempts, timeLimit;
    public int homeScore, visitorScore;
    public int misses, makes, shots;

    public Scoreboard() {
        initialize();
    }

    /**
     * Zeroes the counters, scores and time fields. It leaves state, timeLimit and the state codes
     * as they were and notifies no observer.
     */
    public void initialize() {
        Log.debug(TAG, "initialize");
        timer = 0;
        homeScore = 0;
        visitorScore = 0;
        shots = 0;
        makes = 0;
        misses = 0;
        maxTime = 0;
        totalTime = 0;
        minAttempts = 0;
        maxAttempts = 0;
    }

    @Override
    public void notifyObservers() {
        notifyObservers(null);
    }

	@Override
	public void notifyObservers(Object obj) {
        Log.debug(TAG, "notifying on scoreboard change");
		// Observable notifies only while its changed flag is set and clears the flag afterwards.
		// Setting it here makes every call reach the observers, even when no field changed.
		setChanged();
		super.notifyObservers(obj);
	}

    /**
     * Object literal with unquoted keys that mirrors the state code fields, so script code can
     * look up a code by name.
     */
    public static String jsonData() {
        return "{IN_GAME: 0, FREETHROWS: 1, COOL_DOWN: 2, PAUSED: 3, ENDED: 4, NOT_STARTED: 5, INSTRUCTIONS: 6}";
    }

    /**
     * Display labels keyed by message id. The freethrow entries hold a %d placeholder for a count.
     */
    public static String jsonDataLabels() {
        return "{ingame_makes: 'Made', ingame_attempts: 'Attempts', ingame_total_time: 'Total Time', ingame_in_play: 'In Play!', ingame_foul: 'Foul!', ingame_home: 'Home', ingame_away: 'Away', ingame_ready: 'Ready!', ingame_you_scored: 'You Scored', ingame_freethrows: '%d Free throws', ingame_freethrow: '%d Free throw', ingame_swipe_FT: 'Swipe for Tips'}";
    }

    public void addObserver(Object object, String signalType) {
        // signalType is ignored, and an object that is not an Observer fails the cast with
        // ClassCastException.
        addObserver((Observer)object);
    }

    public void removeObserver(Object object, String signalType) {
        // Drops every registered observer, not only the given one; both arguments are ignored.
        deleteObservers();
    }

    @Override
    public String getName() {
        return "state";
    }

    @Override
    public String getValue() {
        // Starts as IN_GAME, so state 0 and any code not listed below, such as 7, report IN_GAME,
        // while state 3 reports PAUSED.
        String ret = "IN_GAME";

        // -1 marks a foul; the other values match the state constants above
        if (state == 2) ret = "COOL_DOWN";
        else if (state == 4) ret = "ENDED";
        else if (state == 1) ret = "FREETHROWS";
        else if (state == 5) ret = "NOT_STARTED";
        else if (state == 3) ret = "PAUSED";
        else if (state == 6) ret = "INSTRUCTIONS";
        else if (state == -1) ret = "FOUL";

        return ret;
    }
}
