/*
 * Coordinates a basketball shooting session for a view controller: the implementing class supplies
 * services and storage through the abstract accessors, and the default methods react to events,
 * move through a guarded state machine, track nearby balls and their connection status, mirror
 * stored shots into a local map and compute per-shooter statistics from it. init registers this
 * object for the categories in getEventTypes and the actions in getActions, then asks for
 * authorization; an authorized state plus a game module leads to NOT_LOADED, a SESSION_START event
 * runs startSession and starts the game, GAME_LOADED moves to LOADED and SESSION_STARTED moves to
 * IN_GAME. Interface fields are static, so the three sub-delegates, the cleanup timer, the game,
 * the lock object and the session listener are shared by every implementation in the process, as
 * are the substates maps held on each State constant.
 */
package com.miletor.shared.viewcontroller;

import com.miletor.shared.equipment.BallManager;
import com.miletor.shared.equipment.hw.ble.BluetoothScanRecord;
import com.miletor.shared.equipment.model.Equipment;
import com.miletor.shared.equipment.model.impl.SportIQTagResolver;
import com.miletor.shared.javascript.Function;
import com.miletor.shared.javascript.Game;
import com.miletor.shared.javascript.JavascriptWrapper;
import com.miletor.shared.model.Calibration;
import com.miletor.shared.model.Entity;
import com.miletor.shared.model.GameModule;
import com.miletor.shared.model.GameSubmodule;
import com.miletor.shared.model.Player;
import com.miletor.shared.model.Session;
import com.miletor.shared.modules.FriendModule;
import com.miletor.shared.modules.PdmModule;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventListener;
import com.miletor.shared.services.EventService;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.services.SettingsService;
import com.miletor.shared.services.SoundService;
import com.miletor.shared.util.Crashlytics;
import com.miletor.shared.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import recognition.SensorTracker;


/**
 * Shared logic for shooting view controllers: tracks balls, session state and shot statistics.
 */
@SuppressWarnings("unused")
public interface AbstractShootDelegate extends EventListener, Observer {
    String CATEGORY = "SHOOT_DELEGATE_CATEGORY";
    String ACTION_STOP = "stop";
    String ACTION_MAKE = "com.miletor.shared.equipment.action.MAKE";
    String ACTION_SHOT = "com.miletor.shared.equipment.action.SHOT";
    String ACTION_SWISH = "com.miletor.shared.equipment.action.SWISH";
    String ACTION_RELEASE_ANGLE = "com.miletor.shared.equipment.action.RELEASE_ANGLE";
    String ACTION_SHOT_TAKEN = "com.miletor.shared.equipment.action.SHOT_TAKEN";
    String ACTION_RELEASE_TIME = "com.miletor.shared.equipment.action.RELEASE_TIME";
    String ACTION_SPIN_RATE = "com.miletor.shared.equipment.action.SPIN_RATE";
    String ACTION_SHOT_CANCELLED = "com.miletor.shared.equipment.action.SHOT_CANCELLED";
    int NOTIFICATION_ID = 1234112;

    boolean simulation = false;
    /**
     * Interface fields are implicitly public, static and final, so these delegates and the fields
     * below are single process-wide instances that every implementation of this interface reads
     * and mutates together.
     */
    MainMenuDelegate mainMenuDelegate = new MainMenuDelegate();
    InGameDelegate inGameDelegate = new InGameDelegate();
    GameInstructionsDelegate gameIntroDelegate = new GameInstructionsDelegate();
    /**
     * Shared timer that runs the ball cleanup task scheduled by the advertisement handler in
     * onEvent; it stays alive for the whole process.
     */
    Timer cleaner = new Timer();
    /**
     * Monitor object for the ball status map: updateBallStatus, the timeout handler and the
     * advertisement handler all synchronize on it before reading or replacing a Status.
     */
    Integer ballStatusSync = 0;
    Game game = new Game();
    /**
     * Holds the update listener attached to the stored Session when SESSION_STARTED is handled, so
     * SESSION_ENDED can detach exactly that listener and reset the slot to null.
     */
    AtomicReference<Entity.UpdateListener> sessionListener = new AtomicReference<>(null);

    /**
     * Adds the ball id only once, then hands the status to updateBallStatus, which stores it only
     * when its didChange flag is set, and finally re-sorts the list so delegates are notified if
     * the order changed. getBalls() must return the same live list on each call, since the add
     * goes through a second call.
     */
    default void addBall(String equipmentId, Status status) {
        List<String> balls = getBalls();
        if (!balls.contains(equipmentId)) {
            getBalls().add(equipmentId);
            Log.debug(getTag(), "Added ball " + equipmentId);
        }
        updateBallStatus(equipmentId, status);

        sortBalls();
    }


    /**
     * Inserts the shooter at the given position unless already present; a duplicate is silently
     * ignored. The index must lie between 0 and the current size, as List.add throws
     * IndexOutOfBoundsException otherwise.
     */
    default void addShooter(int index, String shooter) {
        List<String> shooters = getShooters();
        if (!shooters.contains(shooter)) {
            getShooters().add(index, shooter);
        }
    }

    /**
     * Tries to move the session forward from the current state and is called after every
     * successful changeState with null arguments. Nothing happens without a delegate or when the
     * delegate's canStartNewSession returns false, which is the Delegate default.
     */
    default void attemptToStartSession(String equipmentId, String bleAddress) {
        Log.debug(getTag(), "attemptToStartSession with delegate " + getDelegate());
        if (getDelegate() == null) {
            Log.warn(getTag(), "Can't start new session, delegate is null");

            return;
        }
        if (!getDelegate().canStartNewSession()) {
            Log.debug(getTag(), "Can't start new session, delegate " + getDelegate() + " does not allow it");

            return;
        }
        // Only LOADED and NOT_LOADED act; every other state just logs a warning.
        switch (getState()) {
            case LOADED: {
                // In LOADED a ball id is needed to synthesise an EQUIPMENT_FOUND discovery event;
                // this listener subscribes to that action, so the event returns to onEvent and is
                // handled like an advertisement. The null-argument call from changeState therefore
                // only logs here.
                if (equipmentId != null) {
                    HashMap<String, Object> extras = new HashMap<>();

                    extras.put("com.miletor.shared.equipment.extra.EQUIPMENT", equipmentId);
                    extras.put("com.miletor.shared.equipment.extra.TYPE", "Ball");
                    extras.put("com.miletor.shared.equipment.extra.BLE", bleAddress);
                    Log.debug(getTag(), "Equipment id: " + equipmentId + ", addr: " + bleAddress);

                    Event eventFound = getEventService().createEvent("com.miletor.shared.equipment.category.DISCOVERY",
                            "com.miletor.shared.equipment.action.EQUIPMENT_FOUND", extras);

                    getEventService().fireEvent(eventFound);
                } else {
                    Log.warn(getTag(), "Can't start session, ball id not set.");
                }
                break;
            }
            case NOT_LOADED: {
                // In NOT_LOADED the game is reloaded through playAgain, passing the session id
                // that setGameModule or startSession stored in the NOT_LOADED substates; that id
                // is null when none was stored.
                if (gameIntroDelegate.gameModule == null) {
                    Log.warn(getTag(), "No game module set, shouldn't be starting, " + getState());
                } else {
                    Log.debug(getTag(), "Loading game " + gameIntroDelegate.gameModule.getAbbr() + ", state: " + getState());
                    String sessionId = getState().getSubstate("com.miletor.basketball.extra.SESSION_UUID");
                    inGameDelegate.playAgain(sessionId, equipmentId, bleAddress);
                }
            }
            break;
            default:
                Log.warn(getTag(), "Can't start a session, session in state " + getState());
                break;
        }
    }

    /**
     * The joined and resumed flags are cleared even when the transition is refused; cleanup of
     * calibrations, shooters, carried session ids and the game only runs after changeState accepts
     * CANCELLED, which it allows only from LOADED, IN_GAME, RESUMING, JOINING, DISCONNECTED or
     * ENDED.
     */
    default void cancelSession() {
        setResumedSession(false);
        setJoinedSession(false);
        if (!changeState(State.CANCELLED)) {
            return;
        }
        // Calibration cleanup runs before the shooters are cleared, while the current module and
        // calibration ids are still set.
        clearCalibrationIds();
        getShooters().clear();
        State.JOINING.substates.clear();
        State.NOT_LOADED.substates.clear();
        State.RESUMING.substates.clear();
        inGameDelegate.cancelGame();
        game.end();
    }

    /**
     * Checks the requested transition against the rules below in order and returns false on the
     * first one it breaks; on success it records the states, stores the new state, fires that
     * state's one-shot listeners, tells the delegate and retries a session start. For example
     * LOADED to STARTING is refused because STARTING is only allowed from AUTHORIZED or CANCELLED.
     */
    default boolean changeState(State state) {
        State prevState = getState();
        // Asking for the current state returns true with no side effects: no listeners fire, the
        // delegate is not told and attemptToStartSession is not called, which is why callers such
        // as setGameModule retry the start themselves.
        if (prevState == state) {
            Log.debug(getTag(), "Not changing state, as new and old state are the same: " + state);
            return true;
        }
        // NOT_LOADED can never go straight to IN_GAME; the same pair is also refused by the
        // IN_GAME rule further down.
        if (Arrays.asList(State.NOT_LOADED).contains(prevState) && state == State.IN_GAME) {
            Log.error(getTag(), "Should not ever get here");

            String extra = state.getSubstate("com.miletor.basketball.extra.SESSION_UUID");

            return false;
        }
        // STARTING is reachable only from AUTHORIZED or CANCELLED.
        if (!Arrays.asList(State.AUTHORIZED, State.CANCELLED).contains(prevState) && state == State.STARTING) {
            Log.debug(getTag(), "Not changing state, illegal transition from " + getState() + " to " + state);
            return false;
        }
        // CANCELLED is reachable only from an active or ending state, so cancelling from
        // AUTHORIZED or NOT_LOADED is refused.
        if (!Arrays.asList(State.LOADED, State.IN_GAME, State.RESUMING, State.JOINING, State.DISCONNECTED, State.ENDED).contains(prevState) &&
                state == State.CANCELLED) {
            Log.debug(getTag(), "Not changing state, illegal transition from " + getState() + " to " + state);
            return false;
        }
        // CONNECTING is allowed only from LOADED or DISCONNECTED, so the EQUIPMENT_CONNECTING
        // handler's request is refused while still NOT_LOADED.
        if (!Arrays.asList(State.LOADED, State.DISCONNECTED).contains(prevState) && state == State.CONNECTING) {
            Log.debug(getTag(), "Not changing state, illegal transition from " + getState() + " to " + state);
            return false;
        }
        // IN_GAME is reachable only from CONNECTING or LOADED; SESSION_RESUMED and SESSION_STARTED
        // both depend on this.
        if (prevState != State.CONNECTING && prevState != State.LOADED && state == State.IN_GAME) {
            Log.debug(getTag(), "Not changing state, illegal transition from " + getState() + " to " + state);
            return false;
        }
        // AUTHORIZED can be entered only once, from UNINITIALIZED; later requests for it return
        // false.
        if (prevState != State.UNINITIALIZED && state == State.AUTHORIZED) {
            Log.debug(getTag(), "Not changing state, already " + state);
            return false;
        }
        // UNINITIALIZED may only leave to AUTHORIZED, so every event-driven transition is refused
        // until authorization succeeds.
        if (prevState == State.UNINITIALIZED && state != State.AUTHORIZED) {
            Log.debug(getTag(), "Not changing state, illegal transition from " + getState() + " to " + state);
            return false;
        }
        if (prevState == State.IN_GAME && state == State.NOT_LOADED) {
            Log.debug(getTag(), "Not changing state, illegal transition from " + getState() + " to " + state);
            return false;
        }
        // FINALIZED is reachable only from ENDED, NOT_LOADED or DISCONNECTED.
        if (!Arrays.asList(State.ENDED, State.NOT_LOADED, State.DISCONNECTED).contains(prevState) && state == State.FINALIZED) {
            Log.debug(getTag(), "Not changing state, illegal transition from " + getState() + " to " + state);
            return false;
        }
        Crashlytics.setCustomValue("shoot.prevState", prevState.toString());
        setState(state);
        Crashlytics.setCustomValue("shoot.state", state.toString());
        // The new state's substates are copied into a fresh map before being attached as custom
        // keys to crash reports.
        Crashlytics.setCustomKeysAndValues(new HashMap<>(state.substates));

        // activate runs after setState, so one-shot listeners such as the LOADED listener from
        // joinSession or the NOT_LOADED listener from setAuthorized see the new state through
        // getState.
        state.activate();
        if (getDelegate() != null) {
            Log.debug(getTag(), "Changed state from " + prevState + " to " + state + ", informing " + getDelegate().getClass()
                    .getSimpleName());

            getDelegate().updateState();
        } else {
            Log.debug(getTag(), "Changed state from " + prevState + " to " + state);
        }
        // Every accepted transition retries the session start; with null arguments only the
        // NOT_LOADED branch can do anything, calling playAgain when a game module is set.
        attemptToStartSession(null, null);

        return true;
    }

    /**
     * Grants access when the current game module exists and does not require a subscription, or
     * when the player's subscription timestamp is later than the current epoch milliseconds; for
     * example a subscription of now plus 1000 grants access, while null or a past value calls
     * setAuthorized(false). A null module falls through to the subscription check. onAuthorized
     * runs before setAuthorized(true).
     */
    default void checkSubscription(Player player) {
        if (getGameModule() != null && !getGameModule().isRequiresSubscription()) {
            Log.debug(getTag(), "Subscription not required, start session");
            onAuthorized(player);
            setAuthorized(true);
        } else if (player.getSubscription() != null && player.getSubscription() > System.currentTimeMillis()) {
            Log.debug(getTag(), "Subscription valid, start session");
            onAuthorized(player);
            setAuthorized(true);
        } else {
            setAuthorized(false);
            Log.debug(getTag(), "Subscription required, for " + player.getIdentifier() + ", " + player.getSubscription());
        }
    }

    /**
     * Only an ATW session whose spots were not completed is undone: the calibration id is removed
     * from the stored session's player data and the calibration record is deleted from storage and
     * from the player. The calibration ids are cleared at the end for every module.
     */
    default void clearCalibrationIds() {
        if (getGameModule() != null) {
            switch (getGameModule().getAbbr()) {
                case "ATW":
                    // The spots flag is set by the SPOTS_COMPLETED event and reset to false at the
                    // start of startSession.
                    if (!getSpotsCompleted()) {
                        Log.debug(getTag(), "Did not finish ATW session");

                        if (getSessionUUID() != null) {
                            // The session lookup is asynchronous, so the stored session may be
                            // updated after this method has already returned.
                            getPersistenceService().get(getSessionUUID().toString(), Session.class, new PersistenceService.Callback<Session>() {
                                @Override
                                public void onCompleted(List<Session> results) {
                                    if (results != null && !results.isEmpty()) {
                                        Session session = results.get(0);
                                        session.getPlayerData(getPersistenceService().getCurrentPlayer().getIdentifier()).setCalibrationId(null);
                                        getPersistenceService().store(session);
                                    }
                                }
                            });
                        }
                        Player currentPlayer = getPersistenceService().getCurrentPlayer();
                        String playerId = currentPlayer.getIdentifier();

                        // getCalibrationIds().get(playerId) is evaluated now, before
                        // setCalibrationIds(null) below, so the asynchronous removal still targets
                        // the id that was current when this ran.
                        if (getCalibrationIds() != null && getCalibrationIds().containsKey(playerId)) {
                            Map<String, String> filterValues = new HashMap<>();

                            filterValues.put("$playerId", playerId);
                            // The $playerId filter restricts the calibration lookup to the current
                            // player's records.
                            getPersistenceService().get(getCalibrationIds().get(playerId), Calibration.class, filterValues, new PersistenceService.Callback<Calibration>() {
                                @Override
                                public void onCompleted(List<Calibration> results) {
                                    if (results != null && !results.isEmpty()) {
                                        Calibration calibration = results.get(0);

                                        getPersistenceService().remove(calibration);
                                        currentPlayer.removeCalibration(calibration);
                                        getPersistenceService().store(currentPlayer);
                                    }
                                }
                            });
                        }
                    }
                    break;
            }
        }
        setCalibrationIds(null);
    }

    /**
     * Resets the module on all three sub-delegates; getGameModule reads from gameIntroDelegate, so
     * it returns null afterwards.
     */
    default void clearGameModule() {
        Log.debug(getTag(), "Clearing game module");
        gameIntroDelegate.setGameModule(null);
        mainMenuDelegate.setGameModule(null);
        inGameDelegate.setGameModule(null);
    }

    /**
     * Delegates to onGameEnded(String), which also updates the stored session's duration.
     */
    default void endSession(String sessionId) {
        onGameEnded(sessionId);
    }

    /**
     * Supplies, per category from getEventTypes, the actions this listener subscribes to; any
     * other category yields an empty list. The achievement category string doubles as its own
     * action, matching the NEW_ACHIEVEMENT_CATEGORY case in onEvent.
     */
    @Override
    default List<String> getActions(String category) {
        switch (category) {
            case "com.miletor.shared.equipment.category.DISCOVERY":
                return Arrays.asList("com.miletor.shared.equipment.action.EQUIPMENT_BLUETOOTH_STATUS",
                        "com.miletor.shared.equipment.action.EQUIPMENT_FOUND",
                        "com.miletor.shared.equipment.action.EQUIPMENT_LOST",
                        "com.miletor.shared.equipment.action.EQUIPMENT_ADV",
                        "com.miletor.shared.services.action.NOTIFY");
            case "com.miletor.shared.equipment.category.SESSION":
                return Arrays.asList("com.miletor.shared.equipment.action.EQUIPMENT_TIMEDOUT",
                        "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTING",
                        "com.miletor.shared.equipment.action.EQUIPMENT_NEGOTIATING",
                        "com.miletor.shared.equipment.action.EQUIPMENT_UPDATING_PARAMS",
                        "com.miletor.shared.equipment.action.EQUIPMENT_UPDATING_CALIBRATION",
                        "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED",
                        "com.miletor.shared.equipment.action.EQUIPMENT_DISCONNECTED",
                        "com.miletor.shared.equipment.action.SPIN_RATE",
                        "com.miletor.shared.equipment.action.FLAT_BEGIN",
                        "com.miletor.shared.equipment.action.FLAT_END",
                        "com.miletor.shared.equipment.action.EQUIPMENT_TOO_MANY_DISCONNECTS");
            case "com.miletor.basketball.category.GAME_EVENT":
                return Arrays.asList("com.miletor.shared.equipment.action.MAKE",
                        "com.miletor.basketball.action.TIMER_UPDATED",
                        "com.miletor.basketball.action.GAME_LOADED",
                        "com.miletor.basketball.action.SHOT_DECLINED",
                        "com.miletor.basketball.action.GAME_ENDED",
                        "com.miletor.basketball.action.SPOTS_COMPLETED"
                );
            case "com.miletor.basketball.category.FRIEND_EVENT":
                return Arrays.asList("com.miletor.basketball.action.FRIEND_FOUND", "com.miletor.basketball.action.FRIEND_LOST");
            case "com.miletor.basketball.category.SESSION_EVENT":
                return Arrays.asList("com.miletor.basketball.action.SESSION_ACTIVATE_BALL",
                        "com.miletor.basketball.action.SESSION_START",
                        "com.miletor.basketball.action.SESSION_STARTED",
                        "com.miletor.basketball.action.SESSION_PAUSED",
                        "com.miletor.basketball.action.SESSION_RESUMED",
                        "com.miletor.basketball.action.SESSION_ENDED",
                        "com.miletor.basketball.action.SESSION_FINALIZED",
                        "com.miletor.basketball.action.SESSION_ABORTED");
            case "com.miletor.shared.services.category.LOCATION_EVENT":
                return Arrays.asList("com.miletor.shared.services.action.LOCATION_UPDATED",
                        "com.miletor.shared.services.action.INCLINATION_UPDATED",
                        "com.miletor.shared.services.action.CURRENT_VENUE_UPDATED");
            case "NEW_ACHIEVEMENT_CATEGORY":
                return Arrays.asList("NEW_ACHIEVEMENT_CATEGORY");
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Session-wide mean release angle over shots not marked ignored, or 0 when there are none;
     * angles 40 and 50 plus an ignored 90 give 45.
     */
    default double getAngleAvg() {
        return getShots().values().stream()
                .filter(shot -> !shot.ignored)
                .mapToDouble(shot -> shot.releaseAngle)
                .average()
                .orElse(0);
    }

    /**
     * Counts all shots not marked ignored, across every shooter.
     */
    default long getAttempts() {
        return getShots().values().stream()
                .filter(shot -> !shot.ignored)
                .count();
    }

    /**
     * Looks up the FR module through getModule, which may return null if the implementation has no
     * such module.
     */
    default GameModule getDefaultGameModule() {
        return getModule("FR");
    }

    /**
     * Averages the value DisplayEntryAngleFunction produces for each non-ignored shot, or 0 when
     * there are none.
     */
    default double getDisplayEntryAngleAvg() {
        return getShots().values().stream()
                .filter(shot -> !shot.ignored)
                .mapToDouble(new DisplayEntryAngleFunction())
                .average()
                .orElse(0);
    }

    default double getDistanceAvg() {
        return getShots().values().stream()
                .filter(shot -> !shot.ignored)
                .mapToDouble(shot -> shot.distance)
                .average()
                .orElse(0);
    }

    default double getEntryAngleAvg() {
        return getShots().values().stream()
                .filter(shot -> !shot.ignored)
                .mapToDouble(shot -> shot.entryAngle)
                .average()
                .orElse(0);
    }

    /**
     * Categories passed to the event service when init registers this listener; each must have a
     * matching entry in getActions to receive anything.
     */
    @Override
    default List<String> getEventTypes() {
        return Arrays.asList("com.miletor.shared.services.category.LOCATION_EVENT",
                "com.miletor.basketball.category.SESSION_EVENT",
                "com.miletor.basketball.category.GAME_EVENT",
                "com.miletor.shared.equipment.category.DISCOVERY",
                "com.miletor.shared.equipment.category.SESSION",
                "NEW_ACHIEVEMENT_CATEGORY",
                "com.miletor.basketball.category.FRIEND_EVENT"
        );
    }

    /**
     * A make counts only if the shot is not ignored, matching the attempt count used as the
     * denominator elsewhere.
     */
    default long getMakes() {
        return getShots().values().stream()
                .filter(shot -> shot.make && !shot.ignored)
                .count();
    }

    /**
     * Largest per-shooter attempt count among the listed shooters; returns 0 when the shooter list
     * is empty.
     */
    default long getMaxAttempts() {
        long max = 0;

        for (String shooter : getShooters()) {
            max = Math.max(max, getAttempts(shooter));
        }
        return max;
    }

    default double getQuicknessAvg() {
        return getShots().values().stream()
                .filter(shot -> !shot.ignored)
                .mapToDouble(shot -> shot.quickness)
                .average()
                .orElse(0);
    }

    /**
     * Each non-ignored shot contributes 1 for a make and 0 otherwise; the mean is scaled to a
     * percentage and rounded. Two makes in three attempts give 0.6667, then 66.67, then 67; no
     * attempts give 0.
     */
    default long getShootingPercentage() {
        long perc = 0;
        double average = getShots().values().stream()
                .filter(shot -> !shot.ignored)
                .mapToDouble(shot -> shot.make ? 1 : 0)
                .average()
                .orElse(0);

        average *= 100;
        perc = Math.round(average);

        return perc;
    }

    /**
     * Shots whose spin rate is still NaN, its value until a SPIN_RATE event fills it, are left
     * out, so the average covers only measured shots; 0 when none are measured.
     */
    default double getSpinRateAvg() {
        return getShots().values().stream()
                .filter(shot -> !Double.isNaN(shot.spinRate) && !shot.ignored)
                .mapToDouble(shot -> shot.spinRate)
                .average()
                .orElse(0);
    }

    default double getSwishAvg() {
        return getShots().values().stream()
                .filter(shot -> !shot.ignored)
                .mapToDouble(shot -> shot.swish)
                .average()
                .orElse(0);
    }

    /**
     * A swish counts only when its value is strictly above 0.75, so exactly 0.75 is not counted.
     */
    default long getSwishes() {
        return getShots().values().stream()
                .filter(shot -> shot.swish > 0.75 && !shot.ignored)
                .count();
    }

    /**
     * Must run once the implementation's services are available: it registers this listener, hands
     * the services to the sub-delegates and the ball manager to the shared game, and only then
     * requests authorization, so events arriving during authorization are already delivered.
     */
    default void init() {
        EventService eventService = getEventService();
        PersistenceService persistenceService = getPersistenceService();
        SettingsService settingsService = getSettingsService();
        BallManager ballManager = getBallManager();

        eventService.registerEventListener(this);
        Log.debug(getTag(), "Registered for events");
        mainMenuDelegate.setEventService(eventService);

        gameIntroDelegate.setEventService(eventService);
        gameIntroDelegate.setPersistenceService(persistenceService);
        gameIntroDelegate.setSettingsService(settingsService);
        inGameDelegate.setEventService(eventService);
        inGameDelegate.setPersistenceService(persistenceService);
        inGameDelegate.setSettingsService(settingsService);

        game.setBallManager(ballManager);
        requestAuthorization();
    }

    /**
     * Joins as a new participant rather than a resume, with a callback that ignores the outcome.
     */
    default void joinSession(String sessionId) {
        joinSession(sessionId, false);
    }

    /**
     * Tells both the main delegate and the ball delegate, when present, to redraw the ball list.
     */
    default void notifyDelegateToUpdateBalls() {
        final Delegate delegate = getDelegate();
        final BallDelegate ballDelegate = getBallDelegate();

        if (delegate != null) {
            delegate.updateBalls();
        }
        if (ballDelegate != null) {
            ballDelegate.updateBalls();
        }
    }

    /**
     * Loads the current session synchronously, writes the venue into the player data of every
     * shooter the classifier reports, and stores it; without a session, classifier or persistence
     * service it only logs.
     */
    default void onCurrentVenueUpdated(String venueId) {
        if (getSessionUUID() != null && getShooterClassifier() != null && getPersistenceService() != null) {
            Session session = getPersistenceService().get(getSessionUUID().toString(), Session.class);

            for (String playerId : getShooterClassifier().getShooters()) {
                session.getPlayerData(playerId).setVenueId(venueId);
            }
            getPersistenceService().store(session);
        } else {
            Log.debug(getTag(), "Cannot set current venue");
        }
    }

    /**
     * Dispatches on the event's action alone, not its category; most branches first record the
     * action as a crash-report custom value. Delegates and the persistence service are read once
     * at the start, so branches and listeners created here keep using those references.
     */
    @Override
    default void onEvent(final Event event) {
        final Delegate delegate = getDelegate();
        final BallDelegate ballDelegate = getBallDelegate();
        final PersistenceService persistenceService = getPersistenceService();

        switch (event.getAction()) {
            // Attaches a spin rate to a shot already in the local map by its UUID; an unknown shot
            // is ignored. The VALUE extra must be a Double, since it is cast directly.
            case "com.miletor.shared.equipment.action.SPIN_RATE": {
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());

                String shotId = event.getValue("com.miletor.shared.equipment.extra.UUID")
                        .toString();
                Shot shot = getShots().get(shotId);

                if (shot != null) {
                    shot.spinRate = (double) event.getValue("com.miletor.shared.equipment.extra.VALUE");

                    if (delegate != null) {
                        delegate.updateShots();
                    }
                }
            }
            return;
            // Resuming moves to IN_GAME, which changeState accepts only from CONNECTING or LOADED.
            case "com.miletor.basketball.action.SESSION_RESUMED":
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());
                changeState(State.IN_GAME);
                return;
            // The two times are read only to log how long the ball was silent; the status becomes
            // TIMED_OUT only when the equipment exists and its state is 2. Both extras must be
            // Long values, since they are cast directly.
            case "com.miletor.shared.equipment.action.EQUIPMENT_TIMEDOUT": {
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());

                String equipmentId = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT")
                        .toString();
                long sentAt = (long) event.getValue("com.miletor.shared.equipment.action.PACKET_RECEIVE_TIME");
                long gotAt = (long) event.getValue("com.miletor.shared.equipment.extra.TIME");
                long duration = (gotAt - sentAt);

                synchronized (ballStatusSync) {
                    Equipment e = getBallManager().findEquipment(equipmentId);

                    Log.debug(getTag(), "Ball " + equipmentId + " timed out after " + duration + " ms, current status: " + (e == null ? 0 : e.getState()));
                    if (e != null && e.getState() == 2) {
                        updateBallStatus(equipmentId, new Status(Status.TIMED_OUT, 0));
                    }
                }
            }
            return;
            case "NEW_ACHIEVEMENT_CATEGORY":
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());
                onNewAchievement(event);
                return;
            // Both friend actions refresh the whole friend list from the friend module and notify
            // listeners; without a friend module the event is dropped.
            case "com.miletor.basketball.action.FRIEND_LOST":
            case "com.miletor.basketball.action.FRIEND_FOUND":
                if (getFriendsModule() != null) {
                    Crashlytics.setCustomValue("shoot.latestAction", event.getAction());
                    setFriends(getFriendsModule().getFriends());
                    onFriendsChanged();
                    if (delegate != null) {
                        delegate.updateFriends();
                    }
                }
                return;
            // An aborted session leads to CANCELLED and a finalized one to FINALIZED; the session
            // id from the event is carried in the target state's substates. The local session UUID
            // is cleared only when its text equals the event's id, so an id extra that is not a
            // String never matches.
            case "com.miletor.basketball.action.SESSION_FINALIZED":
            case "com.miletor.basketball.action.SESSION_ABORTED": {
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());

                State state = "com.miletor.basketball.action.SESSION_ABORTED".equals(event.getAction()) ? State.CANCELLED : null;
                State nextState = state == null ? State.FINALIZED : state;
                Object sessionId = event.getValue("com.miletor.basketball.extra.SESSION_UUID");

                // The target state's substates are replaced even if changeState then refuses the
                // transition.
                nextState.substates.clear();
                if (sessionId != null) {
                    nextState.substates.put("com.miletor.basketball.extra.SESSION_UUID", sessionId.toString());
                }
                changeState(nextState);
                if (getSessionUUID() != null) {
                    if (Objects.equals(getSessionUUID().toString(), sessionId)) {
                        setSessionUUID(null);
                    }
                }
            }
            return;
            // Clears the carried session ids, the ball list and all ball statuses, then detaches
            // the session update listener so later writes to the stored session no longer rebuild
            // local shots. A current session UUID is expected, as it is dereferenced to load the
            // session.
            case "com.miletor.basketball.action.SESSION_ENDED": {
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());

                State.JOINING.substates.clear();
                State.NOT_LOADED.substates.clear();
                State.RESUMING.substates.clear();

                getBalls().clear();
                getBallStatus().clear();
                if (delegate != null) {
                    delegate.updateBalls();
                }
                if (ballDelegate != null) {
                    ballDelegate.updateBalls();
                }
                Session session = persistenceService.get(getSessionUUID().toString(), Session.class);

                if (sessionListener.get() != null) {
                    session.removeUpdateListener(sessionListener.get());
                    sessionListener.set(null);
                }
                onSessionEnded(event);
            }
            return;
            // Builds IN_GAME's substates from the current state's plus the new session id and
            // stops if changeState refuses. Otherwise it registers the session's balls, records
            // the start time, adds shooters to the stored session, copies calibration ids into it
            // and attaches a listener that mirrors stored shots into the local map.
            case "com.miletor.basketball.action.SESSION_STARTED": {
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());

                State.IN_GAME.substates.clear();
                State.IN_GAME.substates.putAll(getState().substates);
                State.IN_GAME.substates.put("com.miletor.basketball.extra.SESSION_UUID", event.getValue("com.miletor.basketball.extra.SESSION_UUID")
                        .toString());
                if (!changeState(State.IN_GAME)) {
                    return;
                }
                Object ballUUIDs = event.getValue("com.miletor.basketball.extra.EQUIPMENT_UUID");

                Log.debug(getTag(), "Session started: got ball UUIDs: " + ballUUIDs);

                // The ball id extra may be a single String or a Set; anything else yields no
                // balls.
                List<String> balls = ((ballUUIDs instanceof String) ? Collections.singletonList((String) ballUUIDs) :
                        ((ballUUIDs instanceof Set) ?
                                ((Set<?>) ballUUIDs).stream()
                                        .map(Object::toString)
                                        .collect(Collectors.toList()) :
                                Collections.emptyList()));

                for (String id : balls) {
                    Equipment e = getBallManager().findEquipment(id);
                    // Each ball starts with its equipment's current state, or 0 when the ball
                    // manager does not know it; a fresh Status has didChange set, so addBall
                    // always stores it.
                    Status status = new Status(e == null ? 0 : e.getState(), 0);

                    addBall(id, status);
                }
                setSessionStartTime(System.currentTimeMillis());

                Map<String, Object> filterValues = new HashMap<>();
                Session session = persistenceService.get(getSessionUUID().toString(), Session.class);
                Player currentPlayer = persistenceService.getCurrentPlayer();

                // A runtime failure while adding players or storing the session is printed and the
                // start continues, so the listener below is still attached.
                try {
                    filterValues.put(currentPlayer.getIdentifier(), 1);

                    for (String shooter : getShooters()) {
                        filterValues.put(shooter, 1);
                        session.addPlayer(persistenceService.get(shooter, Player.class));
                    }
                    if (getShooterClassifier() != null) {
                        session.setModel(getShooterClassifier().toString());
                    }
                    persistenceService.store(session);
                } catch (RuntimeException exception) {
                    exception.printStackTrace();
                }
                onSessionStarted(event);

                Log.debug(getTag(), "XXX: prev shot cleared");
                // The previous shot is the source of the consistency value copied into each newly
                // seen shot, so clearing it keeps consistency from leaking in from an earlier
                // session.
                setPreviousShot(null);

                if (delegate != null) {
                    delegate.updateShots();
                }
                // Calibration ids are written into the session only when the current player has
                // one; every player in the map is then written, not just the current player.
                if (getCalibrationIds() != null && getCalibrationIds().containsKey(currentPlayer.getIdentifier())) {

                    for (Map.Entry<String, String> pair : getCalibrationIds().entrySet()) {
                        session.getPlayerData(pair.getKey()).setCalibrationId(pair.getValue());
                        if (getGameModule() != null && Objects.equals(getGameModule().getAbbr(), "ATW")) {
                            Map<String, String> filterCriteria = new HashMap<>();

                            filterCriteria.put("$playerId", pair.getKey());
                            // For ATW each calibration is also linked to this session once its
                            // asynchronous lookup returns.
                            persistenceService.get(pair.getValue(), Calibration.class, filterCriteria, results -> {
                                if (results != null && !results.isEmpty()) {
                                    Calibration calibration = results.get(0);

                                    calibration.setSession(session);
                                }
                            });
                        }
                    }
                    persistenceService.store(session);
                } else if (getGameModule() != null && Objects.equals(getGameModule().getAbbr(), "ATW")) {
                    // ATW requires a calibration for the current player; the exception leaves
                    // onEvent after the session has already been stored and the game started.
                    throw new RuntimeException("Gamemodule is ATW but no calibration is found");
                }
                Log.debug(getTag(), "Adding listener to " + session);

                // On each update of the stored session, every stored shot is walked: a shot not
                // yet in the local map gets a new local Shot, then each non-null stored field is
                // copied over, so later updates fill in values that arrive late.
                sessionListener.set(new Entity.UpdateListener() {
                    @Override
                    public void onUpdated(String abbr, String field) {
                        // Locks on the listener object, so two updates for this session are
                        // applied one after the other rather than interleaved.
                        synchronized (this) {
                            Log.debug(getTag(), "Session updated");
                            for (com.miletor.shared.model.Shot shot : session.getShots()) {
                                Shot s = getShots().get(shot.getIdentifier());

                                if (s == null) {
                                    Log.debug(getTag(), "Found shot " + shot.getIdentifier());

                                    // A shot without a player ends the whole pass, so later shots
                                    // and the final updateShots call are skipped until the next
                                    // update.
                                    if (shot.getPlayer() == null) {
                                        return;
                                    }

                                    String shooter = shot.getPlayer()
                                            .getIdentifier();
                                    String shotId = shot.getIdentifier();
                                    String ballId = "unknown";

                                    if (shot.getEquipment() != null) {
                                        ballId = shot.getEquipment()
                                                .getIdentifier();
                                    }
                                    s = new Shot(shotId, ballId, shooter);
                                    // A new shot inherits the previous shot's consistency until
                                    // the stored shot supplies its own value below.
                                    if (getPreviousShot() != null) {
                                        s.consistency = getPreviousShot().consistency;
                                    }
                                    setPreviousShot(s);
                                }

                                if (shot.getIgnored() != null) {
                                    s.ignored = shot.getIgnored();
                                }
                                if (shot.getPerfect() != null) {
                                    s.swish = shot.getPerfect()
                                            .floatValue();
                                }
                                if (shot.getDistance() != null) {
                                    s.distance = shot.getDistance()
                                            .floatValue();
                                }
                                if (shot.getMake() != null) {
                                    s.make = shot.getMake();
                                }
                                if (shot.getReleaseTime() != null) {
                                    s.quickness = shot.getReleaseTime()
                                            .floatValue();
                                }
                                if (shot.getDribbleTime() != null) {
                                    s.dribbleTime = shot.getDribbleTime()
                                            .floatValue();
                                }
                                if (shot.getAngle() != null) {
                                    s.releaseAngle = shot.getAngle()
                                            .floatValue();
                                }
                                if (shot.getEntryAngle() != null) {
                                    s.entryAngle = shot.getEntryAngle()
                                            .floatValue();
                                }
                                if (shot.getConsistency() != null) {
                                    s.consistency = shot.getConsistency();
                                }
                                if (shot.getBank() != null) {
                                    s.bankShot = shot.getBank();
                                }
                                if (shot.getType() != null) {
                                    s.shotType = shot.getType()
                                            .intValue();
                                }
                                if (shot.getFlightTime() != null) {
                                    s.flightTime = shot.getFlightTime()
                                            .floatValue();
                                }
                                Log.debug(getTag(), "Shot values: " + s);

                                // A fresh copy of the map is stored for each shot instead of
                                // changing the current one, so a caller still holding the previous
                                // map does not see it change.
                                Map<String, Shot> shots = new HashMap<>(getShots());

                                shots.put(s.id, s);
                                setShots(shots);
                                if (!getShooters().contains(s.shooter)) {
                                    // Shooters are only added when a delegate existed at the time
                                    // SESSION_STARTED was handled; the current player goes to the
                                    // front and anyone else is appended.
                                    if (delegate != null) {
                                        if (s.shooter.equals(currentPlayer.getIdentifier())) {
                                            addShooter(0, s.shooter);
                                        } else {
                                            addShooter(s.shooter);
                                        }
                                        if (getDelegate() != null) {
                                            getDelegate().updateShooters();
                                        }
                                    }
                                }
                            }
                            if (getDelegate() != null) {
                                getDelegate().updateShots();
                            }
                        }
                    }
                });
                session.setOnUpdateListener(sessionListener.get());
                break;
            }
            // A connected ball gets a new Status(2, 1); being new, its didChange flag is set, so
            // addBall replaces whatever status was stored.
            case "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED": {
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());

                String equipment = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT")
                        .toString();
                Status status = new Status(2, 1);

                addBall(equipment, status);
            }
            break;
            // Uses the no-argument onGameEnded, which sets the duration from the local start time
            // rather than from stored shot dates.
            case "com.miletor.basketball.action.GAME_ENDED": {
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());
                Log.debug(getTag(), "Game ended");

                onGameEnded();
                game.end();
                setJoinedSession(false);
                setResumedSession(false);
            }
            break;
            // Starting is only possible from NOT_LOADED. A session id that differs from the one
            // carried in the substates is only logged; the id from the event wins.
            case "com.miletor.basketball.action.SESSION_START": {
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());
                if (getState() != State.NOT_LOADED) {
                    Log.debug(getTag(), "Can't start session, session in state " + getState());
                    return;
                }
                final String sessionId = event.getValue("com.miletor.basketball.extra.SESSION_UUID")
                        .toString();

                if (!getState().substates.isEmpty()) {
                    String state = getState().substates.get("com.miletor.basketball.extra.SESSION_UUID");

                    if (state != null && !sessionId.equals(state)) {
                        Log.debug(getTag(),
                                "Something went wrong, session module [" + sessionId + "] != [" + state + "]");
                    }
                }
                // UUID.fromString throws IllegalArgumentException if the id is not valid UUID
                // text.
                setSessionUUID(UUID.fromString(sessionId));

                final Session session = persistenceService.get(sessionId, Session.class);

                // The session is looked up synchronously; when it is missing the UUID set just
                // above is cleared again so no later handler uses it.
                if (session == null) {
                    Log.warn(getTag(), "Can't start session, session " + sessionId + " not found");
                    setSessionUUID(null);
                    return;
                }
                startNewSessionIfAllowed(session);
            }
            break;
            // A known ball has its status reset to 0 with the reason stored in substatus and the
            // time reset; an unknown ball is removed from the list. Outside IN_GAME and NOT_LOADED
            // the session then moves to DISCONNECTED.
            case "com.miletor.shared.equipment.action.EQUIPMENT_DISCONNECTED": {
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());

                final String equipment = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT")
                        .toString();

                Log.debug(getTag(), "Ball " + equipment + " disconnected");

                Status status = getBallStatus().get(equipment);
                // The VALUE extra must be present and numeric text, as parseInt throws
                // NumberFormatException otherwise.
                int reason = Integer.parseInt(event.getValue("com.miletor.shared.equipment.extra.VALUE")
                        .toString());

                if (status != null) {
                    status.status = 0;
                    status.substatus = reason;
                    status.since = System.currentTimeMillis();
                    if (delegate != null) {
                        delegate.updateConnection(equipment);
                    }
                    if (ballDelegate != null) {
                        ballDelegate.updateConnection(equipment);
                    }
                } else {
                    Log.debug(getTag(), "Ball status not found for " + equipment + " removing.");
                    getBalls().remove(equipment);
                    notifyDelegateToUpdateBalls();
                }
                // Per the log messages, 257 reports a BLE stack error and 2 reports that BLE is
                // unsupported; both are passed on to the delegate's error callback.
                if (reason == 257) {
                    Log.warn(getTag(), "Underlying BLE stack indicates BLE stack error.");
                    if (delegate != null) {
                        delegate.error(reason);
                    }
                }
                if (reason == 2) {
                    Log.warn(getTag(), "Underlying BLE stack indicates that BLE unsupported.");

                    if (delegate != null) {
                        delegate.error(reason);
                    }
                }
                if (!Arrays.asList(State.IN_GAME, State.NOT_LOADED).contains(getState())) {
                    changeState(State.DISCONNECTED);
                }
            }
            break;
            case "com.miletor.shared.equipment.action.EQUIPMENT_TOO_MANY_DISCONNECTS": {
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());

                String equipment = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT")
                        .toString();

                event.getValue("com.miletor.shared.equipment.extra.BLE")
                        .toString();
                // Replaces the stored status with a fresh TOO_MANY_DISCONNECTS one, losing the
                // earlier RSSI history and BLE address.
                updateBallStatus(equipment, new Status(Status.TOO_MANY_DISCONNECTS, 0));
            }
            return;
            // LOADED inherits the current state's substates, so the session id carried in
            // NOT_LOADED survives into LOADED.
            case "com.miletor.basketball.action.GAME_LOADED":
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());
                Log.debug(getTag(), "game loaded " + getState());
                State.LOADED.substates.clear();
                State.LOADED.substates.putAll(getState().substates);
                changeState(State.LOADED);
                break;
            case "com.miletor.basketball.action.SPOTS_COMPLETED":
                setSpotsCompleted(true);
                // The GAME extra must be a non-null String, since onSpotsCompleted switches on it.
                onSpotsCompleted((String) event.getValue("com.miletor.basketball.extra.GAME"));
                break;
            // A notification is only acted on when it has a category other than FRIEND_FOUND, the
            // delegate can start sessions and a ball id is present. Only the OWN_BALL_CATEGORY and
            // FIRMWARE_TOO_OLD_CATEGORY categories update the ball; any other category returns
            // without storing.
            case "com.miletor.shared.services.action.NOTIFY": {
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());

                Object categoryObj = event.getValue("com.miletor.shared.services.extra.CATEGORY");
                Log.debug(getTag(), "Received notification for type " + event.getType() + " in " + categoryObj);
                if (categoryObj != null && !Arrays.asList("com.miletor.basketball.action.FRIEND_FOUND").contains(categoryObj)) {
                    if (delegate != null && !delegate.canStartNewSession()) {
                        Log.debug(getTag(), "Do not show notification " + event.getType() + " because can't start a new session");
                        return;
                    }
                    if (event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT") == null) {
                        Log.debug(getTag(), "Not handling notification for type " + event.getType() + " it doesn't have ball id");
                        return;
                    }

                    String id = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT")
                            .toString();
                    String address = event.getValue("com.miletor.shared.equipment.extra.BLE")
                            .toString();
                    // RSSI falls back to -127 and battery to 0 when the extra is missing or not
                    // numeric.
                    int rssi = -127;

                    try {
                        rssi = Integer.parseInt(event.getValue("com.miletor.shared.equipment.extra.RSSI")
                                .toString());
                    } catch (RuntimeException ignored) {
                    }

                    int batteryLevel = 0;

                    try {
                        batteryLevel = Integer.parseInt(event.getValue("com.miletor.shared.equipment.extra.BATTERY")
                                .toString());
                    } catch (RuntimeException ignored) {
                    }

                    Boolean isCharging = Boolean.TRUE.equals(event.getValue("com.miletor.shared.equipment.extra.CHARGING"));
                    Status status = getBallStatus().get(id);

                    if (status == null) {
                        status = new Status(4, rssi);
                    }
                    // Here the RSSI goes into progress rather than the smoothed rssi field, so
                    // notifications do not affect ball ordering.
                    status.progress = rssi;
                    status.bleAddress = address;
                    // The charging substatus set here is overwritten by the category switch below;
                    // for example an OWN_BALL_CATEGORY notice while charging at 50 ends with
                    // substatus 7 and subprogress 50.
                    if (isCharging && status.subprogress != batteryLevel) {
                        status.substatus = 8;
                        status.subprogress = batteryLevel;
                        status.didChange = true;
                    }
                    switch (categoryObj.toString()) {
                        case "OWN_BALL_CATEGORY":
                            status.substatus = Status.NOT_PRIMARY_BALL;
                            status.didChange = true;
                            break;
                        case "FIRMWARE_TOO_OLD_CATEGORY":
                            status.substatus = Status.FIRMWARE_TOO_OLD;
                            status.didChange = true;
                            break;
                        default:
                            Log.debug(getTag(), "Not handling notification for type " + event.getType() + " and category " + categoryObj);
                            return;
                    }
                    updateBallStatus(id, status);
                    return;
                }
                Log.debug(getTag(), "Not handling notification for type " + event.getType());
            }
            return;
            // A lost ball is dropped only when its status is 4 and its substatus is not 3;
            // substatus 3 is what startDfu and setDfuStatus set during an update, so a ball being
            // updated stays listed.
            case "com.miletor.shared.equipment.action.EQUIPMENT_LOST": {
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());

                String equipment = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT")
                        .toString();
                Status status = getBallStatus().get(equipment);

                if (status != null && status.substatus != 3 && status.status == 4) {
                    getBallStatus().remove(equipment);
                    if (delegate != null) {
                        delegate.updateConnection(equipment);
                    }
                    if (ballDelegate != null) {
                        ballDelegate.updateConnection(equipment);
                    }
                    getBalls().remove(equipment);
                    sortBalls();
                    return;
                }
                Log.debug(getTag(), "Not removing equipment as status is " + (status == null ? "null" : status));
            }
            return;
            case "com.miletor.shared.equipment.action.EQUIPMENT_FOUND":
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());
                // a found ball is handled like an advertisement
            case "com.miletor.shared.equipment.action.EQUIPMENT_ADV": {
                // The first ball after the list was empty schedules a cleanup task every second on
                // the shared timer; the task cancels itself once both the ball list and the status
                // map are empty.
                if (getBalls().isEmpty()) {
                    Log.debug(getTag(), "Schedule a new timer task, balls: " + getBalls().size());
                    cleaner.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                long time = System.currentTimeMillis();
                                // Iterates over a snapshot of the keys, because the loop removes
                                // entries from the status map.
                                Set<String> balls = new HashSet<>(getBallStatus().keySet());

                                for (String ball : balls) {
                                    Status status = getBallStatus().get(ball);
                                    // Age of the status since its last reset; with the default
                                    // 10,000 ms timeout a status reset 12,000 ms ago is past due.
                                    long since = (time - status.since);

                                    Log.debug(getTag(), this + " found " + ball + " in state " + status.status + " since " + since);
                                    // A ball still at status 1, which the code logs as connecting,
                                    // past the timeout is disconnected and set to status 3.
                                    if (status.status == 1 && since > getConnectingTimeout()) {
                                        Equipment e = getBallManager().findEquipment(ball);

                                        if (e == null) {
                                            Log.warn(getTag(), "Could not find ball with id " + ball + " to disconnect");
                                        } else {
                                            Log.warn(getTag(), "Disconnecting ball " + ball + " due to timeout");
                                            e.disconnect();
                                            getBallStatus().get(ball).status = 3;
                                            if (delegate != null) {
                                                delegate.updateConnection(ball);
                                            }
                                            if (ballDelegate != null) {
                                                ballDelegate.updateConnection(ball);
                                            }
                                        }
                                    }
                                    // Status 0 or 3 past the timeout removes the ball; since the
                                    // ball marked 3 just above keeps its old since value, it is
                                    // removed in the same pass.
                                    if ((status.status == 0 || status.status == 3) && since > getConnectingTimeout()) {
                                        Log.warn(getTag(), "Removing ball " + ball + " due to being disconnected > timeout");
                                        getBalls().remove(ball);
                                        getBallStatus().remove(ball);
                                        sortBalls();
                                    }
                                }
                                if (getBalls().isEmpty() && getBallStatus().isEmpty()) {
                                    Log.debug(getTag(), "Cancel timer task");
                                    cancel();
                                }
                            } catch (Exception ex) {
                                Log.error(getTag(), "Error running timer task: " + ex);
                                Crashlytics.record(ex);
                            }
                        }
                    }, 1000, 1000);
                }
                String equipment = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT")
                        .toString();
                int rssi = -127;

                try {
                    rssi = Integer.parseInt(event.getValue("com.miletor.shared.equipment.extra.RSSI")
                            .toString());
                } catch (RuntimeException ignored) {
                }

                int batteryLevel = 0;

                try {
                    batteryLevel = Integer.parseInt(event.getValue("com.miletor.shared.equipment.extra.BATTERY")
                            .toString());
                } catch (RuntimeException ignored) {
                }

                Boolean isCharging = Boolean.TRUE.equals(event.getValue("com.miletor.shared.equipment.extra.CHARGING"));

                // Held across the read and the store so the timeout handler cannot swap the status
                // midway.
                synchronized (ballStatusSync) {
                    Status status = getBallStatus().get(equipment);

                    // Balls being connected keep their status; any status other than 4 is replaced
                    // by a fresh one, so an advertisement from a disconnected ball restarts its
                    // tracking.
                    if (status != null && status.status == 1) {
                        Log.debug(getTag(), "Ball " + equipment + " status is connecting.");
                        return;
                    }
                    if (status == null || status.status != 4) {
                        status = new Status(4, rssi);
                    }
                    // Feeds the smoothed RSSI used by sortBalls; the object is already in the map
                    // when reused, so the new rssi takes effect even if didChange stays false and
                    // the store is skipped.
                    status.addRssiMeasurement(rssi);
                    if (isCharging && status.substatus != 8) {
                        status.substatus = 8;
                        status.didChange = true;
                    }
                    if (status.subprogress != batteryLevel) {
                        status.subprogress = batteryLevel;
                        status.didChange = true;
                    }
                    addBall(equipment, status);
                }
            }
            return;
            // The VALUE extra is an Integer state that becomes a new Status, replacing the stored
            // one. Outside IN_GAME the session moves to CONNECTING, carrying the current
            // substates; changeState accepts this only from LOADED or DISCONNECTED.
            case "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTING": {
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());

                String equipment = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT")
                        .toString();
                final int state = (int) event.getValue("com.miletor.shared.equipment.extra.VALUE");

                Log.debug(getTag(), "ball " + equipment + " is (dis)connecting with state " + state);

                Status status = new Status(state, 0);

                updateBallStatus(equipment, status);
                if (getState() != State.IN_GAME) {
                    State.CONNECTING.substates.clear();
                    State.CONNECTING.substates.putAll(getState().substates);
                    changeState(State.CONNECTING);
                }
            }
            break;
            // Records the MTU and progress for a ball that already has a status; unknown balls are
            // ignored. MTU must be an Integer and VALUE a Float, as both are cast directly.
            case "com.miletor.shared.equipment.action.EQUIPMENT_NEGOTIATING": {
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());

                String equipment = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT")
                        .toString();
                Status status = getBallStatus().get(equipment);

                if (status == null) {
                    return;
                }
                status.mtu = (int) event.getValue("com.miletor.shared.equipment.extra.MTU");
                status.progress = (float) event.getValue("com.miletor.shared.equipment.extra.VALUE");
                status.since = System.currentTimeMillis();

                if (delegate != null) {
                    delegate.updateConnection(equipment);
                }
                if (ballDelegate != null) {
                    ballDelegate.updateConnection(equipment);
                }
            }
            break;
            // Parameter and calibration uploads share this handler: VALUE, a Float, goes to
            // subprogress, and substatus becomes 0 for parameters or 1 for calibration.
            case "com.miletor.shared.equipment.action.EQUIPMENT_UPDATING_PARAMS":
            case "com.miletor.shared.equipment.action.EQUIPMENT_UPDATING_CALIBRATION": {
                Crashlytics.setCustomValue("shoot.latestAction", event.getAction());

                String equipment = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT")
                        .toString();
                Status status = getBallStatus().get(equipment);

                if (status == null) {
                    return;
                }
                status.subprogress = (float) event.getValue("com.miletor.shared.equipment.extra.VALUE");
                status.since = System.currentTimeMillis();
                switch (event.getAction()) {
                    case "com.miletor.shared.equipment.action.EQUIPMENT_UPDATING_PARAMS":
                        status.substatus = 0;
                        break;
                    case "com.miletor.shared.equipment.action.EQUIPMENT_UPDATING_CALIBRATION":
                        status.substatus = 1;
                        break;
                    default:
                        status.substatus = 2;
                        break;
                }

                // Delegates are told before the reset below, so at 1.0 they see the update
                // substatus with full progress once, and later reads see -1.
                if (delegate != null) {
                    delegate.updateConnection(equipment);
                }
                if (ballDelegate != null) {
                    ballDelegate.updateConnection(equipment);
                }
                // a finished update clears the substatus
                if (status.subprogress == 1.0F) {
                    status.substatus = -1;
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Ends the game locally, forgets the last known session and clears carried ids; the cleanup
     * runs even if changeState refuses ENDED. The stored session then gets a duration if it has
     * none, and is stored only when there is no delegate.
     */
    default void onGameEnded(String sessionId) {
        clearCalibrationIds();
        changeState(State.ENDED);
        getShooters().clear();
        State.JOINING.substates.clear();
        State.NOT_LOADED.substates.clear();
        State.RESUMING.substates.clear();
        removeLastKnownSessionId();
        getPersistenceService().get(sessionId, Session.class, new PersistenceService.Callback<Session>() {
            @Override
            public void onCompleted(List<Session> results) {
                // results is expected to be non-null, since isEmpty is called on it directly.
                if (results.isEmpty()) {
                    Log.warn(getTag(), "No session found for id: " + sessionId);
                    return;
                }
                Session session = results.get(0);

                if (session.getDuration() == null) {
                    // Duration spans from the earliest of the session date and the shot dates to
                    // the latest shot date, rounded to seconds; a session at 10:00:00 with shots
                    // at 10:00:30 and 10:05:00 gives 300,000 ms and so 300. Without any dated shot
                    // maxTime stays at Long.MIN_VALUE and no duration is set.
                    long minTime = Long.MAX_VALUE;
                    long maxTime = Long.MIN_VALUE;

                    for (com.miletor.shared.model.Shot shot : session.getShots()) {
                        Date date = shot.getDate();

                        if (date != null) {
                            maxTime = Math.max(maxTime, date.getTime());
                            minTime = Math.min(minTime, date.getTime());
                        }
                    }
                    Date sessionDate = session.getDate();

                    long diff = maxTime - (sessionDate != null ? Math.min(minTime, sessionDate.getTime()) : minTime);

                    if (maxTime != Long.MIN_VALUE) {
                        session.setDuration((int) Math.round(diff / 1000.0));
                    }
                }
                if (getDelegate() == null) {
                    getPersistenceService().store(session);
                }
            }
        });
    }

    /**
     * Loads the current session synchronously, writes the inclination into the player data of
     * every classifier shooter, and stores it; otherwise it only logs.
     */
    default void onInclinationUpdated(double inclination) {
        if (getSessionUUID() != null && getShooterClassifier() != null && getPersistenceService() != null) {
            Session session = getPersistenceService().get(getSessionUUID().toString(), Session.class);

            for (String playerId : getShooterClassifier().getShooters()) {
                session.getPlayerData(playerId).setInclination(inclination);
            }
            getPersistenceService().store(session);
        } else {
            Log.debug(getTag(), "Cannot set inclination");
        }
    }

    /**
     * Same pattern as the inclination update, writing latitude and longitude for each classifier
     * shooter.
     */
    default void onLocationUpdated(double latitude, double longitude) {
        if (getSessionUUID() != null && getShooterClassifier() != null && getPersistenceService() != null) {
            Session session = getPersistenceService().get(getSessionUUID().toString(), Session.class);

            for (String playerId : getShooterClassifier().getShooters()) {
                session.getPlayerData(playerId).setLatitude(latitude);
                session.getPlayerData(playerId).setLongitude(longitude);
            }
            getPersistenceService().store(session);
        } else {
            Log.debug(getTag(), "Cannot set location");
        }
    }

    /**
     * Only PDM reacts, refreshing that module for the current session when one is set; a null game
     * throws in the switch.
     */
    default void onSpotsCompleted(String game) {
        switch (game) {
            case "PDM":
                if (getSessionUUID() != null) {
                    PdmModule.getInstance().refreshPdm(getSessionUUID().toString());
                }
                break;
        }
    }

    /**
     * Returns whether RESUMING was entered; the join itself is asynchronous and its outcome only
     * reaches the callback, which clears the carried session id in both cases.
     */
    default boolean resumeSession(final String sessionId) {
        if (changeState(State.RESUMING)) {
            // The id is stored after the transition, so RESUMING's listeners and the delegate's
            // updateState run before it is set.
            State.RESUMING.substates.put("com.miletor.basketball.extra.SESSION_UUID", sessionId);
            resumeSession(sessionId, new JoinSessionResult() {
                @Override
                public void failed() {
                    State.RESUMING.substates.clear();
                    changeState(State.AUTHORIZED);
                }

                @Override
                public void joined() {
                    State.RESUMING.substates.clear();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * false, outside UNINITIALIZED, arranges a move back to UNINITIALIZED the next time NOT_LOADED
     * is activated. true enters AUTHORIZED, allowed only from UNINITIALIZED, and then offers to
     * resume the last known session when there is one, a delegate and a known background state.
     * getLastKnownSessionId returns null by default, so the resume path needs an override.
     */
    default void setAuthorized(boolean authorized) {
        Log.debug(getTag(), "set authorized to " + authorized + ", current state " + getState() + ", last session: " +
                getLastKnownSessionId() + ", delegate: " + getDelegate());

        if (!authorized) {
            if (getState() != State.UNINITIALIZED) {
                // Each call adds another one-shot listener; all of them fire on the same
                // NOT_LOADED activation.
                State.NOT_LOADED.onStateActivated(new State.OnStateChangedListener() {
                    @Override
                    public void stateActivated() {
                        changeState(State.UNINITIALIZED);
                    }
                });
            }
            return;
        }
        if (!changeState(State.AUTHORIZED)) {
            return;
        }
        final String lastKnownSessionId = getLastKnownSessionId();

        Crashlytics.setCustomValue("lastKnownSessionId", lastKnownSessionId == null ? "null" : lastKnownSessionId);
        if (lastKnownSessionId != null) {
            if (getDelegate() != null) {
                State.RESUMING.substates.put("com.miletor.basketball.extra.SESSION_UUID", lastKnownSessionId);
                // Until the background state is known nothing is asked, and the RESUMING substate
                // stays set for a later call.
                if (isBackgroundSet()) {
                    if (changeState(State.RESUMING)) {
                        Log.debug(getTag(), "Asking to resume session " + lastKnownSessionId + ", with delegate " + getDelegate());
                        // The delegate decides: failed ends the last session through onGameEnded,
                        // joined resumes it with a callback that forgets the id when resuming
                        // fails.
                        getDelegate().askToResumeSession(lastKnownSessionId, new JoinSessionResult() {
                            @Override
                            public void failed() {
                                onGameEnded(lastKnownSessionId);
                            }

                            @Override
                            public void joined() {
                                resumeSession(getLastKnownSessionId(), new JoinSessionResult() {
                                    @Override
                                    public void failed() {
                                        State.RESUMING.substates.clear();
                                        removeLastKnownSessionId();
                                        changeState(State.AUTHORIZED);
                                    }

                                    @Override
                                    public void joined() {
                                        State.RESUMING.substates.clear();
                                    }
                                });
                            }
                        });
                    } else {
                        // When RESUMING is refused the last session is forgotten, so it is not
                        // offered again.
                        removeLastKnownSessionId();
                        State.RESUMING.substates.clear();
                    }
                } else {
                    Log.debug(getTag(), "Background state not yet set, waiting...");
                }
            }
        }
    }

    /**
     * Asynchronously loads the listed shooters and replaces the calibration ids with a
     * player-to-calibration map; SESSION_STARTED and clearCalibrationIds read that map later.
     */
    default void setCalibrations(String basketId) {
        Log.debug(getTag(), "Setting calibrations, basketId: " + basketId + ", shooters: " + getShooters());
        getPersistenceService().getAll(getShooters(), Player.class, players -> {
            // Each player gets their latest calibration for a basket whose id ends with basketId.
            // A calibration with no session or no session date counts as dated now, so it wins.
            // Entry i, null for a shooter with no calibration for the basket, is paired with
            // shooter i, so players are expected back in getShooters() order.
            List<Calibration> calibrations = players.stream().map(player -> player.getCalibrations().stream().filter(calibration -> calibration.getBasket().getIdentifier().endsWith(basketId)).max((o1, o2) -> {
                Date d1 = o1.getSession() == null || o1.getSession().getDate() == null ? new Date() : o1.getSession().getDate();
                Date d2 = o2.getSession() == null || o2.getSession().getDate() == null ? new Date() : o2.getSession().getDate();
                return Long.compare(d1.getTime(), d2.getTime());
            }).orElse(null)).collect(Collectors.toList());
            Map<String, String> map = new HashMap<>();

            for (int i = 0; i < getShooters().size(); i++) {
                if (calibrations.get(i) == null) {
                    Log.debug(getTag(), "playerId: " + getShooters().get(i) + " has no calibration");
                    continue;
                }
                Log.debug(getTag(), "playerId: " + getShooters().get(i) + ", calibrationId: " + calibrations.get(i).getIdentifier());
                map.put(getShooters().get(i), calibrations.get(i).getIdentifier());
            }
            setCalibrationIds(map);
        });
    }

    /**
     * Marks a ball's update as failed: substatus TOO_MANY_DISCONNECTS with the error code in
     * subprogress, and a status other than 0 becomes 3 with a connection update. Unknown balls are
     * ignored.
     */
    default void setDfuError(String equipment, int code) {
        Status status = getBallStatus().get(equipment);

        if (status == null) {
            Log.debug(getTag(), "Dfu error status not found");
            return;
        }

        status.since = System.currentTimeMillis();
        status.substatus = Status.TOO_MANY_DISCONNECTS;
        status.subprogress = code;
        if (status.status != 0) {
            status.status = 3;
            if (getDelegate() != null) {
                getDelegate().updateConnection(equipment);
            }
            if (getBallDelegate() != null) {
                getBallDelegate().updateConnection(equipment);
            }
        }
        if (getDelegate() != null) {
            getDelegate().updateBalls();
        }
        if (getBallDelegate() != null) {
            getBallDelegate().updateBalls();
        }
    }

    /**
     * Stores the update progress, narrowed from double to float, for a known ball and redraws the
     * ball list.
     */
    default void setDfuProgress(String equipment, double progress) {
        Status status = getBallStatus().get(equipment);

        if (status == null) {
            Log.debug(getTag(), "Dfu progress status not found");
            return;
        }

        status.since = System.currentTimeMillis();
        status.progress = (float) progress;
        if (getDelegate() != null) {
            getDelegate().updateBalls();
        }
        if (getBallDelegate() != null) {
            getBallDelegate().updateBalls();
        }
    }

    /**
     * ABORTED sets substatus 4 and then falls through to the COMPLETED handling, which sets status
     * 3 unless the ball is already at 0. Other steps set substatus 3 with the step's ordinal as
     * subprogress; UPLOADING, ordinal 3, gives 3.0.
     */
    default void setDfuStatus(String equipment, DfuStatus dfuStatus) {
        Status status = getBallStatus().get(equipment);

        if (status != null) {
            status.since = System.currentTimeMillis();
            switch (dfuStatus) {
                case ABORTED:
                    status.substatus = 4;
                    // FALL THROUGH
                case COMPLETED:
                    if (status.status != 0) {
                        status.status = 3;
                        status.since = System.currentTimeMillis();
                        if (getDelegate() != null) {
                            getDelegate().updateConnection(equipment);
                        }
                        if (getBallDelegate() != null) {
                            getBallDelegate().updateConnection(equipment);
                        }
                    }
                    break;
                default:
                    status.substatus = 3;
                    status.subprogress = dfuStatus.ordinal();
                    break;
            }
            if (getDelegate() != null) {
                getDelegate().updateBalls();
            }
            if (getBallDelegate() != null) {
                getBallDelegate().updateBalls();
            }
        }
    }

    /**
     * A null module is rejected here; otherwise the module is set with no session id.
     */
    default void setGameModule(GameModule gameModule) {
        if (gameModule == null) {
            Log.warn(getTag(), "Attempt to set null module");
            return;
        }
        setGameModule(gameModule, null);
    }

    /**
     * Offset in milliseconds is the zone's raw offset plus DST savings when now is in daylight
     * time; raw 3,600,000 plus 3,600,000 DST gives 7,200,000. It is written into every classifier
     * shooter's player data.
     */
    default void setTimezones() {
        if (getSessionUUID() != null && getShooterClassifier() != null && getPersistenceService() != null) {
            TimeZone tz = TimeZone.getDefault();
            long offset = tz.getRawOffset();

            if (tz.inDaylightTime(new Date())) {
                offset += tz.getDSTSavings();
            }
            Session session = getPersistenceService().get(getSessionUUID().toString(), Session.class);

            for (String playerId : getShooterClassifier().getShooters()) {
                session.getPlayerData(playerId).setTimezone(offset);
            }
            getPersistenceService().store(session);
        } else {
            Log.debug(getTag(), "Cannot set timezone");
        }
    }

    /**
     * Sorts balls ascending by smoothed RSSI, so -90 comes before -60, and notifies delegates only
     * when the order changed. Every listed ball needs a status, since a missing entry throws in
     * the comparator.
     */
    default void sortBalls() {
        synchronized (this) {
            List<String> hold = new ArrayList<>(getBalls());

            getBalls().sort(Comparator.comparingInt(o -> getBallStatus().get(o).rssi));

            if (!hold.equals(getBalls())) {
                notifyDelegateToUpdateBalls();
            }
        }
    }

    /**
     * Marks a known ball as updating: status 4 becomes 1, substatus becomes 3 and progress
     * restarts at 0, which also shields it from removal by EQUIPMENT_LOST.
     */
    default void startDfu(String equipment) {
        Status status = getBallStatus().get(equipment);

        if (status != null) {
            if (status.status == 4) {
                status.status = 1;
            }
            status.since = System.currentTimeMillis();
            status.substatus = 3;
            status.progress = 0;
            if (getDelegate() != null) {
                getDelegate().updateConnection(equipment);
            }
            if (getBallDelegate() != null) {
                getBallDelegate().updateConnection(equipment);
            }
        }
    }

    /**
     * A refusing delegate clears the session UUID and stops. Otherwise the session is started,
     * shooters are refreshed and onSessionStart is called, even if startSession itself declined
     * because the state was not NOT_LOADED.
     */
    default void startNewSessionIfAllowed(final Session session) {
        Log.debug(getTag(), "startNewSessionIfAllowed");

        if (getDelegate() != null) {
            if (!getDelegate().canStartNewSession()) {
                Log.debug(getTag(), "Can't start new session, delegate " + getDelegate() + " does not allow it");
                setSessionUUID(null);

                return;
            }
            Log.debug(getTag(), "Start new session, delegate " + getDelegate() + ", " + isBackground() + ", state: " + getState());
            startSession(session);
        } else {
            Log.debug(getTag(), "Start new session, no delegate");
            startSession(session);
        }
        if (getDelegate() != null) {
            getDelegate().updateShooters();
        }
        onSessionStart(session.getIdentifier(), getPreviousShot(), getDelegate());
    }

    /**
     * Runs only in NOT_LOADED; the spots flag is reset before that check. It rebuilds the local
     * shot map from the stored session, adds shooters when resuming, announces the join, binds the
     * script functions and starts the game with the module parameters.
     */
    default void startSession(Session session) {
        setSpotsCompleted(false);
        if (getState() != State.NOT_LOADED) {
            Log.warn(getTag(), "Can't start session, session in state: " + getState());
            return;
        }
        if (session != null) {
            State.NOT_LOADED.substates.put("com.miletor.basketball.extra.SESSION_UUID", session.getIdentifier());
        }
        Log.debug(getTag(), "Session in state " + getState());

        // The shot map is emptied first, so the copy taken below contains only this session's
        // stored shots.
        setShots(new HashMap<>());

        final GameSubmodule gameSubmodule = gameIntroDelegate.getCurrentSubModule();

        gameIntroDelegate.getCurrentGameModule();

        inGameDelegate.setObserver(this);
        game.setSubmodule(gameSubmodule);
        game.setSettingsService(getSettingsService());
        game.setEventService(getEventService());
        game.setSoundService(getSoundService());

        // The wrapper is obtained per session id and functions are bound to it only once, guarded
        // by isFunctionBound.
        final JavascriptWrapper wrapper = getWrapper(session.getIdentifier());

        Map<String, Object> parameters = gameSubmodule.getModule().getParams();

        Log.debug(getTag(), "Found session " + session.getIdentifier() + " with " + session.getShots()
                .size() + " shots");

        List<Player> shooters = new ArrayList<>();
        Map<String, Shot> shots = new HashMap<>(getShots());

        for (com.miletor.shared.model.Shot shot : session.getShots()) {
            String ball;
            com.miletor.shared.model.Equipment equipment = shot.getEquipment();

            ball = equipment != null ? equipment.getIdentifier() : "unknown";
            // Every stored shot must have a player, as its identifier is read without a check; a
            // shot without equipment is attributed to the ball id unknown.
            Shot s = new Shot(shot.getIdentifier(), ball, shot.getPlayer()
                    .getIdentifier());

            if (!shooters.contains(shot.getPlayer())) {
                shooters.add(shot.getPlayer());
            }
            if (shot.getPerfect() != null) {
                s.swish = shot.getPerfect()
                        .floatValue();
            }
            if (shot.getReleaseTime() != null) {
                s.quickness = shot.getReleaseTime()
                        .floatValue();
            }
            if (shot.getDistance() != null) {
                s.distance = shot.getDistance()
                        .floatValue();
            }
            if (shot.getAngle() != null) {
                s.releaseAngle = shot.getAngle()
                        .floatValue();
            }
            if (shot.getEntryAngle() != null) {
                s.entryAngle = shot.getEntryAngle()
                        .floatValue();
            }
            if (shot.getMake() != null) {
                // A make is accepted as either Boolean true or the Integer 1.
                s.make = Boolean.TRUE.equals(shot.getMake()) || Integer.valueOf(1)
                        .equals(shot.getMake());
            }
            if (shot.getIgnored() != null) {
                s.ignored = shot.getIgnored();
            }
            shots.put(shot.getIdentifier(), s);
        }
        setShots(shots);

        Log.debug(getTag(), "Found " + shooters.size() + " shooters");
        // Shooters from the stored shots are added only for a resumed session; otherwise the
        // shooter list is left as it is.
        if (isResumedSession()) {
            Log.debug(getTag(), "Session is resumed");
            for (Player shooter : shooters) {
                Log.debug(getTag(), "Found player " + shooter.getIdentifier());
                addShooter(shooter.getIdentifier());
            }
        }
        loadShooterClassifier();

        Map<String, Object> joinedExtras = new HashMap<>();

        // The live shooter list is passed in the event rather than a copy.
        joinedExtras.put("com.miletor.basketball.extra.PLAYERS", getShooters());
        joinedExtras.put("com.miletor.basketball.extra.JOINING_MODE", "LOCAL");
        joinedExtras.put("com.miletor.basketball.extra.SESSION_UUID", session.getIdentifier());
        Event event = getEventService().createEvent("com.miletor.basketball.category.SESSION_EVENT",
                "com.miletor.basketball.action.JOINED_SESSION", joinedExtras);

        getEventService().fireEvent(event);

        Log.debug(getTag(), "Found " + getMakes() + "/" + getAttempts() + " shots from " + session.getIdentifier());
        // The game receives the non-ignored shot count as its starting shot total.
        parameters.put("shots", getAttempts());

        if (session.getDate() != null) {
            long time = session.getDate()
                    .getTime();
            long local = System.currentTimeMillis();
            // Seconds since the stored session date, rounded; a session created 95,400 ms ago
            // gives 95.
            long diff = Math.round((local - time) / 1000.0);

            Log.debug(getTag(), "Found session time: " + time + ", local: " + local + ", diff: " + diff);
            parameters.put("timer", (int) diff);
        }
        inGameDelegate.setScoreboard(game.scoreboard);

        if (!wrapper.isFunctionBound("setText")) {
            Log.debug(getTag(), "Binding setText");
            wrapper.bindJavaMethodAsJavascriptFunction("setText", this, AbstractShootDelegate.class);
        }
        if (!wrapper.isFunctionBound("setFormatter")) {
            Log.debug(getTag(), "Binding setFormatter");
            wrapper.bindJavaMethodAsJavascriptFunction("setFormatter", this, AbstractShootDelegate.class);
        }
        if (!wrapper.isFunctionBound("setBinding")) {
            Log.debug(getTag(), "Binding setBinding");
            wrapper.bindJavaMethodAsJavascriptFunction("setBinding", inGameDelegate);
        }
        game.setWrapper(wrapper);

        Log.debug(getTag(), "Starting game");
        game.start(parameters);
    }

    /**
     * Observer callback; the observable and data are ignored. Only in IN_GAME every bound label is
     * re-read from the in-game delegate and pushed through setText, so each bound value must be
     * non-null.
     */
    @Override
    default void update(Observable observable, Object data) {
        if (getState() == State.IN_GAME) {
            for (String label : inGameDelegate.getBindingLabels()) {
                setText(label, inGameDelegate.getBoundValueForLabel(label)
                        .toString());
            }
        }
    }

    /**
     * Skips statuses whose didChange flag is clear. Otherwise it stores the status under the ball
     * lock, notifies both delegates and clears the flag, so resending the same object is a no-op
     * until a handler sets didChange again.
     */
    default void updateBallStatus(String equipmentId, Status status) {
        final Delegate delegate = getDelegate();
        final BallDelegate ballDelegate = getBallDelegate();

        if (!status.didChange) {
            return;
        }
        synchronized (ballStatusSync) {
            getBallStatus().put(equipmentId, status);
            if (delegate != null) {
                delegate.updateConnection(equipmentId);
            }
            if (ballDelegate != null) {
                ballDelegate.updateConnection(equipmentId);
            }
        }
        status.didChange = false;
    }

    /**
     * Asks the in-game delegate to end the game; state and statistics are handled by the
     * GAME_ENDED event.
     */
    default void endSession() {
        inGameDelegate.endGame();
    }

    /**
     * The index-based overloads pick the shooter at that position when it exists and otherwise
     * fall back to the session-wide value.
     */
    default double getAngleAvg(int index) {
        if (index >= 0 && getShooters().size() > index) {
            return getAngleAvg(getShooters().get(index));
        }
        return getAngleAvg();
    }

    default long getAttempts(int index) {
        if (index >= 0 && getShooters().size() > index) {
            return getAttempts(getShooters().get(index));
        }
        return getAttempts();
    }

    default double getDisplayEntryAngleAvg(int index) {
        if (index >= 0 && getShooters().size() > index) {
            return getDisplayEntryAngleAvg(getShooters().get(index));
        }
        return getDisplayEntryAngleAvg();
    }

    default double getDistanceAvg(int index) {
        if (index >= 0 && getShooters().size() > index) {
            return getDistanceAvg(getShooters().get(index));
        }
        return getDistanceAvg();
    }

    default double getEntryAngleAvg(int index) {
        if (index >= 0 && getShooters().size() > index) {
            return getEntryAngleAvg(getShooters().get(index));
        }
        return getEntryAngleAvg();
    }

    default long getMakes(int index) {
        if (index >= 0 && getShooters().size() > index) {
            return getMakes(getShooters().get(index));
        }
        return getMakes();
    }

    default double getQuicknessAvg(int index) {
        if (index >= 0 && getShooters().size() > index) {
            return getQuicknessAvg(getShooters().get(index));
        }
        return getQuicknessAvg();
    }

    default long getShootingPercentage(int index) {
        if (index >= 0 && getShooters().size() > index) {
            return getShootingPercentage(getShooters().get(index));
        }
        return getShootingPercentage();
    }

    default double getSpinRateAvg(int index) {
        if (index >= 0 && getShooters().size() > index) {
            return getSpinRateAvg(getShooters().get(index));
        }
        return getSpinRateAvg();
    }

    default double getSwishAvg(int index) {
        if (index >= 0 && getShooters().size() > index) {
            return getSwishAvg(getShooters().get(index));
        }
        return getSwishAvg();
    }

    /**
     * Unlike the other index overloads, an index out of range returns 0 here rather than the
     * session-wide count.
     */
    default long getSwishes(int index) {
        if (index >= 0 && getShooters().size() > index) {
            return getSwishes(getShooters().get(index));
        }
        return 0L;
    }

    /**
     * Joins or resumes with a callback that ignores the outcome.
     */
    default void joinSession(String sessionId, boolean isResume) {
        joinSession(sessionId, isResume, new JoinSessionResult() {
            @Override
            public void failed() {
            }

            @Override
            public void joined() {
            }
        });
    }

    /**
     * Appends the shooter at the end of the list.
     */
    default void addShooter(String shooter) {
        addShooter(getShooters().size(), shooter);
    }

    default void joinSession(String sessionId, JoinSessionResult result) {
        joinSession(sessionId, false, result);
    }

    /**
     * Allowed only in the listed setup states. The same module only re-enters NOT_LOADED with the
     * session id when joining or resuming, or else retries the start. A new module sets its first
     * submodule on the delegates, which needs at least one, stores or removes the carried id and
     * moves to NOT_LOADED.
     */
    default void setGameModule(GameModule gameModule, String sessionId) {
        if (!Arrays.asList(State.AUTHORIZED, State.NOT_LOADED, State.STARTING, State.JOINING, State.RESUMING, State.LOADED)
                .contains(getState())) {
            Log.debug(getTag(), "Can't set module, session in state " + getState());
            return;
        }
        if (gameModule.equals(mainMenuDelegate.getSelectedGameModule())) {
            Log.debug(getTag(), "Not changing game module, game module is the same");
            if (Arrays.asList(State.JOINING, State.RESUMING).contains(getState())) {
                if (sessionId == null) {
                    Log.debug(getTag(), "Can't set module, no session id provided and session in state " + getState());
                    return;
                }
                // Entering NOT_LOADED with this id makes changeState call attemptToStartSession,
                // which reloads the game for that session through playAgain.
                State.NOT_LOADED.substates.put("com.miletor.basketball.extra.SESSION_UUID", sessionId);
                changeState(State.NOT_LOADED);
            } else {
                attemptToStartSession(null, null);
            }
            return;
        }
        Log.debug(getTag(), "Setting module " + gameModule.getAbbr() + ", session " + sessionId + " in state " + getState());
        mainMenuDelegate.setGameModule(gameModule);
        gameIntroDelegate.setSubmodule(gameModule.getSubmodules().get(0));
        inGameDelegate.setSubmodule(gameModule.getSubmodules().get(0));
        Crashlytics.setCustomValue("module", gameModule.getAbbr());
        Crashlytics.setCustomValue("shoot.sessionId", sessionId == null ? "null" : sessionId);
        if (sessionId != null) {
            State.NOT_LOADED.substates.put("com.miletor.basketball.extra.SESSION_UUID", sessionId);
        } else {
            State.NOT_LOADED.substates.remove("com.miletor.basketball.extra.SESSION_UUID");
        }
        // Already being in NOT_LOADED makes changeState return without retrying, so the start is
        // retried explicitly.
        if (!Arrays.asList(State.UNINITIALIZED, State.NOT_LOADED).contains(getState())) {
            changeState(State.NOT_LOADED);
        } else if (getState() == State.NOT_LOADED) {
            attemptToStartSession(null, null);
        }
    }

    /**
     * Same 0.75 threshold as the session-wide count, restricted to one shooter.
     */
    default long getSwishes(String shooter) {
        return getShots().values().stream()
                .filter(shot -> shot.swish > 0.75 && shooter.equals(shot.shooter) && !shot.ignored)
                .count();
    }

    /**
     * Sets the joined and resumed flags before the asynchronous lookup. A found session with a
     * known module and a date gets a one-shot LOADED listener that reports joined, then its module
     * is set with the session id. Otherwise the flags, or the last known session, are cleared and
     * failed is reported.
     */
    default void joinSession(String sessionId, boolean isResume, JoinSessionResult result) {
        setJoinedSession(!isResume);
        setResumedSession(isResume);
        getPersistenceService().get(sessionId, Session.class, new PersistenceService.Callback<Session>() {
            @Override
            public void onCompleted(List<Session> results) {
                if (results != null && results.size() > 0) {
                    Log.debug(getTag(), "Session " + sessionId + " found while " + (!isResume ? "joining" : "resuming"));

                    Session session = results.get(0);
                    GameModule gameModule = getModule(session.getModule());

                    // A session without a resolvable module or a date is treated as unusable: the
                    // default module may be selected first, then the session is cancelled.
                    if (gameModule == null || session.getDate() == null) {
                        Log.debug(getTag(), "Session has no module, cancelling");
                        removeLastKnownSessionId();
                        if (isAutoStartAllowed()) {
                            setGameModule(getDefaultGameModule());
                        }
                        cancelSession();
                        result.failed();
                        return;
                    }
                    State.LOADED.onStateActivated(new State.OnStateChangedListener() {
                        @Override
                        public void stateActivated() {
                            result.joined();
                        }
                    });
                    setGameModule(gameModule, session.getIdentifier());
                } else {
                    Log.debug(getTag(), "Session " + sessionId + " not found while " + (!isResume ? "joining" : "resuming"));
                    setJoinedSession(false);
                    setResumedSession(false);
                    result.failed();
                }
            }
        });
    }

    /**
     * Resuming is a join with isResume set, which sets the resumed flag instead of the joined
     * flag.
     */
    default void resumeSession(String sessionId, JoinSessionResult result) {
        joinSession(sessionId, true, result);
    }

    /**
     * Per-shooter averages apply the session-wide filters plus a shooter match; no matching shots
     * give 0. This form calls equals on each shot's shooter, so every stored shot needs one.
     */
    default double getAngleAvg(String shooter) {
        return getShots().values().stream()
                .filter(shot -> shot.shooter.equals(shooter) && !shot.ignored)
                .mapToDouble(shot -> shot.releaseAngle)
                .average()
                .orElse(0);
    }

    default long getAttempts(String shooter) {
        return getShots().values().stream()
                .filter(shot -> shooter.equals(shot.shooter) && !shot.ignored)
                .count();
    }

    default double getDisplayEntryAngleAvg(String shooter) {
        return getShots().values().stream()
                .filter(shot -> shot.shooter.equals(shooter) && !shot.ignored)
                .mapToDouble(new DisplayEntryAngleFunction())
                .average()
                .orElse(0);
    }

    default double getDistanceAvg(String shooter) {
        return getShots().values().stream()
                .filter(shot -> shot.shooter.equals(shooter) && !shot.ignored)
                .mapToDouble(shot -> shot.distance)
                .average()
                .orElse(0);
    }

    default double getEntryAngleAvg(String shooter) {
        return getShots().values().stream()
                .filter(shot -> shot.shooter.equals(shooter) && !shot.ignored)
                .mapToDouble(shot -> shot.entryAngle)
                .average()
                .orElse(0);
    }

    default long getMakes(String shooter) {
        return getShots().values().stream()
                .filter(shot -> shot.make && shooter.equals(shot.shooter) && !shot.ignored)
                .count();
    }

    default double getQuicknessAvg(String shooter) {
        return getShots().values().stream()
                .filter(shot -> shot.shooter.equals(shooter) && !shot.ignored)
                .mapToDouble(shot -> shot.quickness)
                .average()
                .orElse(0);
    }

    /**
     * Per-shooter form of the percentage; one make in four attempts gives 0.25, then 25.
     */
    default long getShootingPercentage(String shooter) {
        return Math.round(getShots().values().stream()
                .filter(shot -> shot.shooter.equals(shooter) && !shot.ignored)
                .mapToDouble(shot -> shot.make ? 1 : 0)
                .average()
                .orElse(0) * 100);
    }

    default double getSpinRateAvg(String shooter) {
        return getShots().values().stream()
                .filter(shot -> !Double.isNaN(shot.spinRate) && shot.shooter.equals(shooter) && !shot.ignored)
                .mapToDouble(shot -> shot.spinRate)
                .average()
                .orElse(0);
    }

    default double getSwishAvg(String shooter) {
        return getShots().values().stream()
                .filter(shot -> shot.shooter.equals(shooter) && !shot.ignored)
                .mapToDouble(shot -> shot.swish)
                .average()
                .orElse(0);
    }

    /**
     * Same cleanup as onGameEnded(String), but without touching storage; the duration is the local
     * elapsed time in whole seconds, so 125,900 ms gives 125.
     */
    default void onGameEnded() {
        clearCalibrationIds();
        changeState(State.ENDED);
        getShooters().clear();
        State.JOINING.substates.clear();
        State.NOT_LOADED.substates.clear();
        State.RESUMING.substates.clear();
        setDuration((System.currentTimeMillis() - getSessionStartTime()) / 1000L);
    }

    /**
     * Looks up the current player asynchronously, checks the subscription once and re-checks it on
     * every later update of that player. The listener reaches the player only through a weak
     * reference, so it does not keep the player object alive on its own.
     */
    default void authorize() {
        getPersistenceService().getCurrentPlayer(new PersistenceService.Callback<Player>() {
            @Override
            public void onCompleted(List<Player> results) {
                if (results.isEmpty()) {
                    Log.debug(getTag(), "No currently logged in user");
                } else {
                    Player player = results.get(0);
                    final WeakReference[] weakPlayer = {new WeakReference<>(player)};

                    Log.debug(getTag(), "Currently logged in user is " + player.getIdentifier());
                    checkSubscription(player);
                    player.setOnUpdateListener(new Entity.UpdateListener() {
                        @Override
                        public void onUpdated(String abbr, String field) {
                            Player updatedPlayer = (Player) weakPlayer[0].get();

                            if (updatedPlayer != null) {
                                checkSubscription(updatedPlayer);
                            } else {
                                weakPlayer[0] = null;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Advertising timeout in milliseconds.
     */
    default int getAdvertisingTimeout() {
        return 10000;
    }

    /**
     * The accessors below come from the implementing class. The default methods mutate the ball
     * list, status map, shot map and shooter list in place, so each getter must return the same
     * live, mutable collection every time.
     */
    BallDelegate getBallDelegate();

    BallManager getBallManager();

    Map<String, Status> getBallStatus();

    List<String> getBalls();

    /**
     * Fraction of non-ignored shots that were bank shots, from 0 to 1 rather than a percentage;
     * one bank in four shots gives 0.25.
     */
    default double getBankAvg(String shooter) {
        return getShots().values().stream()
                .filter(shot -> shooter.equals(shot.shooter) && !shot.ignored)
                .mapToDouble(shot -> shot.bankShot ? 1 : 0)
                .average()
                .orElse(0);
    }

    default long getBanks(String shooter) {
        return getShots().values().stream()
                .filter(shot -> shot.bankShot && shooter.equals(shot.shooter) && !shot.ignored)
                .count();
    }

    Map<String, String> getCalibrationIds();

    /**
     * Time in milliseconds after which the cleanup task disconnects a ball still at status 1 and
     * removes balls at status 0 or 3.
     */
    default int getConnectingTimeout() {
        return 10000;
    }

    Delegate getDelegate();

    long getDuration();

    EventService getEventService();

    default double getFlightTimeAvg(String shooter) {
        return getShots().values().stream()
                .filter(shot -> shot.shooter.equals(shooter) && !shot.ignored)
                .mapToDouble(shot -> shot.flightTime)
                .average()
                .orElse(0);
    }

    List<Player> getFriends();

    FriendModule getFriendsModule();

    /**
     * The current module is read from the instructions delegate, so it follows whatever
     * setGameModule last set there.
     */
    default GameModule getGameModule() {
        return gameIntroDelegate.getCurrentGameModule();
    }

    /**
     * Returns null unless overridden, which disables the resume offer in setAuthorized.
     */
    @SuppressWarnings("SameReturnValue")
    default String getLastKnownSessionId() {
        return null;
    }

    GameModule getModule(String abbr);

    PersistenceService getPersistenceService();

    Shot getPreviousShot();

    /**
     * Registers this listener at the event service's UI priority.
     */
    @Override
    default EventListener.Priority getPriority() {
        return EventListener.Priority.UI;
    }

    long getSessionStartTime();

    UUID getSessionUUID();

    SettingsService getSettingsService();

    SensorTracker.ShooterSource getShooterClassifier();

    List<String> getShooters();

    Map<String, Shot> getShots();

    SoundService getSoundService();

    Boolean getSpotsCompleted();

    State getState();

    /**
     * The tag combines the implementing class's simple name with the interface name, so log lines
     * identify which implementation logged them.
     */
    default String getTag() {
        return this.getClass()
                .getSimpleName() + ":" + AbstractShootDelegate.class.getSimpleName();
    }

    JavascriptWrapper getWrapper(String sessionId);

    /**
     * When true, a failed join selects the default module before cancelling.
     */
    default boolean isAutoStartAllowed() {
        return true;
    }

    boolean isBackground();

    boolean isBackgroundSet();

    boolean isDfuInProgress();

    boolean isGuestOnlySession();

    boolean isJoinedSession();

    boolean isResumedSession();

    @SuppressWarnings("unused")
    default void leaveSession() {

    }

    void loadShooterClassifier();

    void onAuthorized(Player currentPlayer);

    void onFriendsChanged();

    void onNewAchievement(Event event);

    void onSessionEnded(Event event);

    @SuppressWarnings("unused")
    default void onSessionResumed(Event event) {
    }

    void onSessionStart(String sessionId, Shot previousShot, Delegate delegate);

    void onSessionStarted(Event event);

    void removeLastKnownSessionId();

    void requestAuthorization();

    @SuppressWarnings("unused")
    void setBackground(boolean background);

    void setCalibrationIds(Map<String, String> calibrationIds);

    @SuppressWarnings("unused")
    void setDfuInProgress(boolean dfuInProgress);

    void setDuration(long duration);

    void setFormatter(String formatter, Function function);

    void setFriends(List<Player> friends);

    @SuppressWarnings("unused")
    void setGuestOnlySession(boolean guestOnlySession);

    void setJoinedSession(boolean joinedSession);

    void setPreviousShot(Shot shot);

    void setResumedSession(boolean resumedSession);

    void setSessionStartTime(long sessionStartTime);

    void setSessionUUID(UUID uuid);

    void setShooterClassifier(SensorTracker.ShooterSource source);

    void setShooters(List<String> shooters);

    void setShots(Map<String, Shot> shots);

    void setSpotsCompleted(Boolean spotsCompleted);

    void setState(State state);

    void setText(String labelId, String value);

    default void startLookingForMoreBalls() {
        getBallManager().startLookingForEquipment();
    }

    /**
     * Test helper: after one second it requests CONNECTING and stores a status for the fixed ball
     * id xxx, using a new Timer for each call.
     */
    @SuppressWarnings("unused")
    default void startSimulationBall() {
        Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                changeState(State.CONNECTING);
                Status status = new Status(2, 1);

                updateBallStatus("xxx", status);
            }
        }, 1000);
    }

    default void stopLookingForMoreBalls() {
        getBallManager().stopLookingForEquipment();
    }

    /**
     * Session lifecycle states. Each constant carries a mutable substates map and a list of
     * one-shot listeners, and since enum constants are singletons these are global; the code
     * clears and copies substates between constants to carry the session id across transitions.
     */
    enum State {
        UNINITIALIZED,
        AUTHORIZED,
        RESUMING,
        JOINING,
        STARTING,
        NOT_LOADED,
        LOADED,
        CONNECTING,
        IN_GAME,
        ENDED,
        CANCELLED,
        DISCONNECTED,
        FINALIZED;

        /**
         * Listeners are invoked once, the next time this state is activated.
         */
        private List<OnStateChangedListener> listeners = new ArrayList<>();
        /**
         * Key-value details of the state, mostly the session UUID; it is changed from several
         * handlers without locking.
         */
        public HashMap<String, String> substates = new HashMap<>();

        /**
         * Takes and clears the listener list under its lock, then runs the copy outside it, so a
         * listener that registers a new listener only gets it for the next activation.
         */
        public void activate() {
            List<OnStateChangedListener> copy;

            synchronized (listeners) {
                copy = new ArrayList<>(listeners);
                listeners.clear();
            }
            for (OnStateChangedListener stateChangedListener : copy) {
                stateChangedListener.stateActivated();
            }
        }

        public void onStateActivated(OnStateChangedListener stateChangedListener) {
            synchronized (listeners) {
                listeners.add(stateChangedListener);
            }
        }

        public String getSubstate(String key) {
            return substates.get(key);
        }

        @Override
        public String toString() {
            // Includes the substate keys but not their values, which is what appears in logs and
            // crash-report values.
            return super.toString() + ", substates: " + substates.keySet();
        }

        public interface OnStateChangedListener {
            void stateActivated();
        }
    }


    /**
     * Every method has an empty default, and canStartNewSession defaults to false, so a delegate
     * that does not override it blocks session starts in attemptToStartSession,
     * startNewSessionIfAllowed and the notification handler.
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "WeakerAccess"})
    interface Delegate {
        default boolean canStartNewSession() {
            return false;
        }

        default void updateBalls() {
        }

        default void updateConnection(String id) {
        }

        default void updateState() {
        }

        /**
         * Called when a ball disconnects because of a Bluetooth stack error.
         */
        default void error(int code) {
        }

        default void updateTimer() {
        }

        default void updateShooters() {
        }

        /**
         * Asks whether the last known session should be resumed; the answer is reported through the result.
         */
        default void askToResumeSession(String sessionUUID, JoinSessionResult result) {
        }

        default void updateFriends() {
        }

        default void updateShots() {
        }
    }

    /**
     * Secondary listener for ball list and ball connection changes; both methods are called
     * alongside the main delegate's equivalents.
     */
    interface BallDelegate {
        void updateBalls();

        void updateConnection(String equipmentId);
    }


    /**
     * Outcome callback for join and resume requests; exactly one method is called per attempt in
     * the paths shown.
     */
    interface JoinSessionResult {
        void joined();

        void failed();
    }

    /**
     * Mutable connection record for one ball, shared by reference between the status map and the
     * handlers, which change fields in place. The constructor's second argument goes into
     * progress, not rssi; rssi stays -127 until addRssiMeasurement runs.
     */
    class Status {
        public static final int NOT_PRIMARY_BALL = 7;
        public static final int FIRMWARE_TOO_OLD = 6;
        public static final int TIMED_OUT = 8;
        public static final int TOO_MANY_DISCONNECTS = 5;
        public int status = 0;
        public float progress = 0.f;
        public int substatus = -1;
        public float subprogress = 0.f;
        public long since = 0;
        public int mtu = -1;
        public String bleAddress = null;
        /**
         * Private, yet the interface's default methods read and write it, since nested members are
         * reachable throughout the enclosing type; a new Status starts with it set so its first
         * store is not skipped.
         */
        private boolean didChange = true;
        public int rssi = -127;

        public Status(int status, int signalStrength) {
            this.status = status;
            this.progress = signalStrength;
            this.subprogress = 0;
            this.substatus = -1;
            this.since = System.currentTimeMillis();
        }

        private ArrayDeque<Integer> rssiWindow = new ArrayDeque<>();

        /**
         * Ignores readings of 127 or -127, keeps the last five readings and sets rssi to their
         * rounded mean. A full window of -60, -62, -64, -70 and -66 that receives -58 drops -60
         * and averages -62, -64, -70, -66 and -58 to -64.
         */
        private void addRssiMeasurement(int m) {
            if (Math.abs(m) == 127) {
                return;
            }
            rssiWindow.add(m);
            if (rssiWindow.size() > 5) {
                rssiWindow.pop();
            }
            double avg = rssiWindow.stream()
                    .mapToInt(i -> i)
                    .average()
                    .orElse(-127.0);

            rssi = (int) Math.round(avg);
        }

        @Override
        public String toString() {
            return "Status{" +
                    "status=" + status +
                    ", progress=" + progress +
                    ", substatus=" + substatus +
                    ", subprogress=" + subprogress +
                    ", since=" + since +
                    ", mtu=" + mtu +
                    ", bleAddress='" + bleAddress + '\'' +
                    '}';
        }
    }

    /**
     * setDfuStatus reports a step's ordinal as subprogress, so reordering these constants changes
     * the values shown.
     */
    enum DfuStatus {
        CONNECTING,
        STARTING,
        ENABLING_DFU_MODE,
        UPLOADING,
        VALIDATING,
        DISCONNECTING,
        COMPLETED,
        ABORTED
    }

    /**
     * Local copy of a shot's measurements used for the statistics. spinRate starts as NaN so
     * unmeasured shots are left out of spin averages, and date is the time of construction, not
     * the stored shot's date.
     */
    class Shot {
        public String id;
        public float distance;
        public float swish;
        public boolean bankShot;
        public float quickness;
        public float releaseAngle;
        public float entryAngle;
        public boolean make;
        public float dribbleTime;
        public int shotType;
        public boolean ignored = false;
        public String ball;
        public String shooter;
        public Date date;
        public float flightTime;
        public double consistency;
        public double spinRate = Double.NaN;

        public Shot(String id, String ball, String shooter) {
            this.id = id;
            this.ball = ball;
            this.shooter = shooter;
            this.date = new Date();
        }

        /**
         * The sign of the entry angle is dropped for display, so -42 and 42 both show as 42.
         */
        public float getDisplayEntryAngle() {
            return Math.abs(this.entryAngle);
        }

        @Override
        public String toString() {
            return "Shot{" + id + ", " + ignored + ", " + ball + ", " + shooter + ", " + distance + ", " + swish + ", " + make + ", " +
                    quickness + ", " +
                    releaseAngle + ", " + consistency + ", " + spinRate + '}';
        }
    }

    /**
     * Scan filter that accepts a record only while the given delegate is in LOADED or IN_GAME; the
     * record, flags, protocol version, id and RSSI are not examined.
     */
    class GameModuleLoadedFilter implements SportIQTagResolver.Filter {
        List<State> allowedStates = Arrays.asList(State.LOADED, State.IN_GAME);
        AbstractShootDelegate outer;

        public GameModuleLoadedFilter(AbstractShootDelegate outer) {
            this.outer = outer;
        }

        @Override
        public boolean filter(BluetoothScanRecord record, int flags, int protocolVersion, String equipmentId, int rssi) {
            return allowedStates.contains(outer.getState());
        }
    }
}
