/*
 * Runs one ball-based session at a time as a state machine driven by events. UI events select and
 * start a game; equipment events report balls connecting, timing out and disconnecting; OS events
 * report background, foreground and low disk space; game events report the game module loading,
 * starting and ending. Each handler checks sessionState, changes it through setSessionState and
 * announces the outcome by firing a SESSION_EVENT through eventService. The usual order is select,
 * start (WAITING_FOR_BALL_START), ball connected (WAITING_FOR_GAME_TO_START), game started
 * (IN_SESSION), then pause and resume cycles, and finally game ended, which returns to NO_SESSION.
 * All handlers share the balls map, the connecting, connected and timed-out id sets, the duration
 * fields and the set of balls kept connected after a challenge session.
 */
package com.miletor.shared.modules;

import com.miletor.shared.equipment.BallManager;
import com.miletor.shared.equipment.model.Ball;
import com.miletor.shared.equipment.model.Equipment;
import com.miletor.shared.equipment.model.impl.AbstractBall;
import com.miletor.shared.model.GameModule;
import com.miletor.shared.model.Player;
import com.miletor.shared.model.Session;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.services.SettingsService;
import com.miletor.shared.services.SleepService;
import com.miletor.shared.util.Log;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import recognition.SensorTracker;

/**
 * Superclass for a session.
 */

public abstract class SessionModule extends EventListenerModule {

    private static final String TAG = SessionModule.class.getSimpleName();

    /**
     * Settings keys read as fallbacks when a start event carries no difficulty or court type.
     */
    private static final String DIFFICULTY_KEY = "difficulty";
    private static final String COURT_SIZE_KEY = "courtSize";

    /**
     * Pause reasons sent in EXTRA_REASON of SESSION_PAUSED. A pause caused by a ball disconnect
     * passes that event's VALUE instead, so receivers can also see other numbers.
     */
    public static final int REASON_USER_REQUESTED = 0;
    public static final int REASON_APP_PUSHED_TO_BACKGROUND = 1;

    /**
     * Lifecycle of a session. While ABORTED, onEvent drops every incoming event until a UI action
     * listed in ALLOWED_ACTIONS resets the state to NO_SESSION. The two WAITING_FOR_BALL states
     * advance when an EQUIPMENT_CONNECTED event finds a ball in state 2, or when kept connections
     * are restored.
     */
    private enum SessionState {
        NO_SESSION,
        WAITING_FOR_BALL_START,
        IN_SESSION,
        PAUSED,
        WAITING_FOR_BALL_RESUME,
        ABORTED,
        WAITING_FOR_GAME_TO_START
    }

    /**
     * Every action, category and extra name built below shares this prefix and is matched by exact
     * string equality. Changing it therefore changes every event name this class sends and
     * accepts.
     */
    private static final String PACKAGE = "com.miletor.basketball.";

    private static final String ACTION = PACKAGE + "action.";
    private static final String CATEGORY = PACKAGE + "category.";

    private static final String ACTION_LAUNCH_GAME = ACTION + "LAUNCH_GAME";
    private static final String ACTION_START_GAME = ACTION + "GAME_START";
    private static final String ACTION_PAUSE_GAME = ACTION + "GAME_PAUSE";
    private static final String ACTION_RESUME_GAME = ACTION + "GAME_RESUME";
    private static final String ACTION_END_GAME = ACTION + "GAME_END";
    private static final String ACTION_GAME_STARTED = ACTION + "GAME_STARTED";
    private static final String ACTION_GAME_ENDED = ACTION + "GAME_ENDED";
    private static final String ACTION_GAME_LOADED = ACTION + "GAME_LOADED";
    private static final String ACTION_SELECT_GAME = ACTION + "SELECT_GAME";
    public static final String ACTION_JOINED_SESSION = ACTION + "JOINED_SESSION";
    private static final String ACTION_SELECT_GAME_SUBMODULE = ACTION + "SELECT_SUBMODULE";
    private static final String ACTION_CANCEL_BALL_ACTIVATION = ACTION + "CANCEL_ACTIVATE_BALL";

    private static final String UI_EVENT = CATEGORY + "UI_EVENT";
    public static final String SESSION_EVENT = CATEGORY + "SESSION_EVENT";
    private static final String GAME_EVENT = CATEGORY + "GAME_EVENT";

    /**
     * Subscriptions returned by getEventTypes and getActions. Each key is an event category, and
     * its list holds the actions of that category this module handles.
     */
    private static final Map<String, List<String>> ACTIONS;

    static {
        Map<String, List<String>> tempMap = new HashMap<>();
        tempMap.put(UI_EVENT, Arrays.asList(new String[]{
                ACTION_LAUNCH_GAME, ACTION_START_GAME, ACTION_PAUSE_GAME, ACTION_RESUME_GAME, ACTION_END_GAME, ACTION_SELECT_GAME, ACTION_CANCEL_BALL_ACTIVATION
        }));
        tempMap.put(GAME_EVENT, Arrays.asList(new String[]{
                ACTION_GAME_STARTED, ACTION_GAME_ENDED, ACTION_GAME_LOADED
        }));
        tempMap.put("com.miletor.shared.services.category.OS_EVENT", Arrays.asList(new String[]{
                "com.miletor.shared.services.action.ENTER_BACKGROUND", "com.miletor.shared.services.action.ENTERED_FOREGROUND", "com.miletor.shared.services.action.LOW_DISK_SPACE"
        }));
        tempMap.put("com.miletor.shared.equipment.category.SESSION", Arrays.asList(new String[]{
                "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTING",
                "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED",
                "com.miletor.shared.equipment.action.EQUIPMENT_DISCONNECTED",
                "com.miletor.shared.equipment.action.EQUIPMENT_TIMEDOUT"
        }));
        tempMap.put("com.miletor.shared.equipment.category.DISCOVERY", Arrays.asList(new String[]{
                "com.miletor.shared.equipment.action.EQUIPMENT_FOUND"
        }));

        // Wrapped as unmodifiable so callers of getActions cannot change the shared map. The lists
        // inside come from Arrays.asList, which is fixed-size.
        ACTIONS = Collections.unmodifiableMap(tempMap);
    }

    /**
     * UI actions that begin a new selection or start. onEvent resets the state to NO_SESSION for
     * these before dispatching, which lets them lift an ABORTED state.
     */
    private static final List<String> ALLOWED_ACTIONS = Arrays.asList(new String[]{
            ACTION_START_GAME,
            ACTION_SELECT_GAME,
            ACTION_SELECT_GAME_SUBMODULE,
            ACTION_LAUNCH_GAME,
    });

    private static SessionModule singleton;

    private static final String EXTRA = PACKAGE + "extra.";
    public static final String EXTRA_SUBMODULE = EXTRA + "SUBMODULE";
    public static final String EXTRA_GAME = EXTRA + "GAME";
    public static final String EXTRA_MULTIPLAYER = EXTRA + "MULTIPLAYER";
    public static final String EXTRA_PERSISTENCE = EXTRA + "PERSISTENCE";
    public static final String EXTRA_JOINING = EXTRA + "JOINING";
    public static final String EXTRA_REASON = EXTRA + "REASON";
    public static final String EXTRA_JOINING_MODE = EXTRA + "JOINING_MODE";
    public static final String EXTRA_UUID = EXTRA + "SESSION_UUID";
    public static final String EXTRA_DURATION = EXTRA + "DURATION";
    public static final String EXTRA_DIFFICULTY = EXTRA + "DIFFICULTY";
    public static final String EXTRA_COURT_TYPE = EXTRA + "COURT_TYPE";
    public static final String EXTRA_BALL_COUNT = EXTRA + "BALLCOUNT";
    public static final String EXTRA_CHALLENGE_ID = EXTRA + "CHALLENGE_ID";
    public static final String EXTRA_ALGORITHM = EXTRA + "ALGORITHM";
    public static final String EXTRA_DATE = EXTRA + "DATE";
    public static final String EXTRA_EQUIPMENT_UUID = EXTRA + "EQUIPMENT_UUID";
    public static final String EXTRA_PLAYERS = EXTRA + "PLAYERS";

    public static final String ACTION_SESSION_START = ACTION + "SESSION_START";
    public static final String ACTION_SESSION_STARTED = ACTION + "SESSION_STARTED";
    public static final String ACTION_SESSION_PAUSED = ACTION + "SESSION_PAUSED";
    public static final String ACTION_SESSION_RESUMED = ACTION + "SESSION_RESUMED";
    public static final String ACTION_SESSION_ENDED = ACTION + "SESSION_ENDED";
    public static final String ACTION_SESSION_FINALIZED = ACTION + "SESSION_FINALIZED";
    public static final String ACTION_SESSION_ENDED_REMOTELY = ACTION + "SESSION_ENDED_REMOTELY";
    public static final String ACTION_SESSION_ACTIVATE_BALL = ACTION + "SESSION_ACTIVATE_BALL";
    public static final String ACTION_SESSION_ABORTED = ACTION + "SESSION_ABORTED";
    public static final String ACTION_SESSION_RESUME = ACTION + "SESSION_RESUME";

    public static final String CATEGORY_JOIN_SESSION = "JOIN_SESSION_CATEGORY";
    public static final String NOTIFICATION_JOIN_SESSION = "JOIN_SESSION";
    public static final String NOTIFICATION_SESSION_ENDED = "END_SESSION";

    /**
     * Current lifecycle state. Every later change goes through setSessionState, so each transition
     * is logged.
     */
    private SessionState sessionState = SessionState.NO_SESSION;
    /**
     * Selection stored by SELECT_GAME and passed to getGameModule at start. game is also the key
     * that every UI and game event is matched against.
     */
    private String game;
    private String multiPlayer;
    private String challengeId;
    private boolean isPersistence;
    /**
     * Resolved in actionStartGame, from the event or from fallbacks. While ballCount is null,
     * onDiscoveryEvent ignores found equipment.
     */
    private Number shotAlgorithm;
    private Number submodule;
    private Number courtType;
    private Number difficulty;
    private Number ballCount;
    /**
     * Start of the session: now for a new session, or the stored session date when joining.
     * startedSession measures duration from this point.
     */
    private Date startDate;
    /**
     * Time reported in SESSION_STARTED. For a new session it is the moment the first ball
     * connected; a joined session keeps the stored session date.
     */
    private Date startedDate;
    /**
     * Moment play last began or resumed. calculateDuration adds the time since this point at each
     * pause and at the end.
     */
    private Date latestContinueDate;
    /**
     * Elapsed milliseconds. startedSession sets it to the wait until a ball connected, and each
     * played stretch is then added. SESSION_ENDED reports it in seconds.
     */
    private long duration;
    /**
     * Id of the current session: reused when joining, otherwise a random UUID. It is null before
     * the first start, which is why outgoing events substitute "not-set" where it may be missing.
     */
    private String uuid;
    /**
     * True when the current session was joined from a stored Session. startedSession then keeps
     * the stored start date.
     */
    protected boolean joinedSession = false;
    /**
     * ENTER_BACKGROUND pauses an IN_SESSION session only while this is true.
     */
    protected boolean pauseInBackground = true;
    /**
     * When false, this class never starts or stops equipment scanning through ballManager.
     */
    protected boolean scanForNewBalls = true;
    /**
     * When true, the places that stop scanning after a ball is found, connecting or cancelled
     * leave it running, so only endSession stops it.
     */
    protected boolean scanForNewBallsWhileInSession = false;

    /**
     * Receives the user's answer to a join-session notification through handleAction. The default
     * only logs both answers.
     */
    public JoinSessionDelegate joinSessionDelegate = new JoinSessionDelegate() {
        @Override
        public void ignore(String sessionUuid, Event notificationEvent) {
            Log.debug(TAG, "ignore, sessionId: " + sessionUuid);
        }

        @Override
        public void join(String sessionId, Event notificationEvent) {
            Log.debug(TAG, "join, sessionId: " + sessionId);
        }
    };


    /**
     * Collaborators injected through setters. sleepService is null-checked at every use; the other
     * three are used directly once events arrive.
     */
    protected PersistenceService persistenceService;
    protected SettingsService settingsService;
    protected SleepService sleepService;
    protected BallManager ballManager;

    /**
     * Maps ball equipment id to BLE address for the current session. It is filled from the start
     * event, from discovery and from restored kept connections, and endSession clears it.
     */
    protected Map<String, String> balls = new HashMap<>();

    //ball device_id and ble mac address started to time out
    private Set<String> timedOutEquipment = new HashSet<>();
    //connecting balls uuid set
    private Set<String> connectingEquipment = new HashSet<>();
    //connected balls uuid set
    private Set<String> connectedEquipment = new HashSet<>();

    /**
     * Disconnect codes (the event's VALUE) that trigger an automatic reconnect when auto-reconnect
     * is enabled. A ball dropping with any other code stays disconnected while the session keeps
     * its state.
     */
    protected Set<Integer> disconnectCodes = new HashSet<>(
            Arrays.asList(new Integer[]{6, 8, 133}));

    public SessionModule() {
    }

    @Override
    public List<String> getActions(String eventType) {
        // Returns null for a category that is not a key of ACTIONS.
        return ACTIONS.get(eventType);
    }

    @Override
    public List<String> getEventTypes() {
        // Builds a fresh list on each call, in HashMap key order.
        return new ArrayList<>(ACTIONS.keySet());
    }

    @Override
    public List<String> getRemoteNotifications() {
        // Names of the remote notifications this module reacts to: an invitation to join a
        // session, and a session ending.
        return Arrays.asList(new String[]{
                NOTIFICATION_JOIN_SESSION, NOTIFICATION_SESSION_ENDED
        });
    }

    @Override
    public void handleAction(String action, Event notificationEvent) {
        // Dispatches the answer to a join-session notification. The session id is read from the
        // notification's EXTRA_UUID, which askToJoinSession puts there.
        switch (action) {
            case "join":
                joinSessionDelegate.join(notificationEvent.getValue(EXTRA_UUID).toString(), notificationEvent);
                break;

            case "ignore":
                joinSessionDelegate.ignore(notificationEvent.getValue(EXTRA_UUID).toString(), notificationEvent);
                break;

            default:
                Log.warn(TAG, "Don't know how to handle action " + action);
        }
    }

    /**
     * The state is reset before the ABORTED check, so a new select, launch, start or submodule
     * selection from the UI lifts an abort. Any other event arriving while ABORTED is dropped
     * before the superclass dispatch.
     */
    public void onEvent(Event event) {
        if (UI_EVENT.equals(event.getType()) && ALLOWED_ACTIONS.contains(event.getAction())) {
            setSessionState(SessionState.NO_SESSION);
        }

        if(sessionState == SessionState.ABORTED) return;

        super.onEvent(event);
    }

    /**
     * Events without an EXTRA_GAME detail are ignored. SELECT_GAME always overwrites the stored
     * selection. LAUNCH and START adopt the event's game only when no game is stored, and LAUNCH
     * stops there. Any action for a game other than the stored one is then dropped.
     */
    protected void onUIEvent(Event event) {

        if( event == null ) return;
        if( event.getDetails() == null ) return;
        if( event.getDetails().get(EXTRA_GAME) == null ) return;

        String game = event.getDetails().get(EXTRA_GAME).toString();

        if (ACTION_SELECT_GAME.equals(event.getAction())) {
            // SELECT_GAME must carry MULTIPLAYER and PERSISTENCE. Persistence counts as on when
            // its value prints as "true" or "1"; for example, Boolean.TRUE and the integer 1 both
            // turn it on.
            String multiPlayer = event.getDetails().get(SessionModule.EXTRA_MULTIPLAYER).toString();
            boolean isPersistence =
                    Objects.equals(event.getDetails().get(SessionModule.EXTRA_PERSISTENCE).toString(), "true")
                            || Objects.equals(event.getDetails().get(SessionModule.EXTRA_PERSISTENCE).toString(), "1");
            // CHALLENGE_ID is cast, so it must be a String or absent. When absent, challengeId is
            // null and the session is not a challenge, so shouldKeepBallConnected returns false.
            String challengeId = (String) event.getDetails().get(SessionModule.EXTRA_CHALLENGE_ID);

            Log.debug(TAG, "Selected game " + game + ", multiPlayer " + multiPlayer + ", isPersistence " + isPersistence);
            this.game = game;
            this.multiPlayer = multiPlayer;
            this.isPersistence = isPersistence;
            this.challengeId = challengeId;
            return;
        }
        else if (this.game == null && ACTION_LAUNCH_GAME.equals(event.getAction())) {
            Log.debug(TAG, "Launch game " + game);
            this.game = game;
            return;
        }
        else if (this.game == null && ACTION_START_GAME.equals(event.getAction())) {
            Log.debug(TAG, "Start game " + game);
            this.game = game;
        }

        // Pause, resume, cancel and start requests that name a different game than the stored one
        // are logged and ignored.
        if( this.game != null && !this.game.equals(game) ) {
            Log.debug(TAG, "######### GAME KEYS ("+this.game+" == "+game+") DON'T MATCH FOR UIEvent." + event.getAction() + " #########");
            return;
        }

        // Only these four UI actions change the session; SELECT_GAME and LAUNCH_GAME have already
        // returned above.
        switch (event.getAction()) {
            case ACTION_START_GAME:
                actionStartGame(event);
                break;
            case ACTION_PAUSE_GAME:
                actionPauseGame(event);
                break;
            case ACTION_RESUME_GAME:
                actionResumeGame(event);
                break;
            case ACTION_CANCEL_BALL_ACTIVATION:
                actionCancelBallActivation(event);
                break;
            default:
                Log.debug(TAG, "Not handling action: " + event.getAction());
        }
    }

    /**
     * Cancels a session that has not reached play or is paused. It disconnects every session ball,
     * stops scanning unless scanning should run during a session, fires SESSION_ABORTED with the
     * UI action as the reason and forgets the game. The balls map is left as it is.
     */
    private void actionCancelBallActivation(Event event) {
        //if there is no session or a game round has begun - let's not cancel session
        if( Arrays.asList(new SessionState[]{ SessionState.NO_SESSION, SessionState.IN_SESSION }).contains(sessionState)) {
            Log.debug(TAG, "######### SHOULD NOT REQUEST CANCEL BALL ACTIVATION FROM UI WHEN SESSION STATE "+sessionState+" #########");
            return;
        }

        // Set before disconnecting, so the disconnect events that follow reach an aborted module
        // and onEvent drops them.
        setSessionState(SessionState.ABORTED);

        for(String ballUuid : balls.keySet() ) {
            ballManager.findEquipment(ballUuid, balls.get(ballUuid), new BallManager.Callback() {
                @Override
                public void foundEquipment(Equipment equipment) {
                    equipment.disconnect();
                }
            });
        }

        if(scanForNewBalls && !scanForNewBallsWhileInSession) {
            ballManager.stopLookingForEquipment();
        }

        Map<String, Object> details = new HashMap<>();
        details.put(SessionModule.EXTRA_REASON, event.getAction());
        details.put(SessionModule.EXTRA_GAME, game==null?"not-set":game);
        details.put(EXTRA_UUID, uuid!=null?uuid:"not-set");

        Event notificationEvent = eventService.createEvent(
                SESSION_EVENT,
                ACTION_SESSION_ABORTED,
                details);

        eventService.fireEvent(notificationEvent);

        // Clearing game lets the next UI LAUNCH or START adopt whatever game it names.
        game = null;
    }

    private void actionPauseGame(Event event) {

        // A pause from the UI is honoured only during play; the waiting states and PAUSED ignore
        // it.
        if( sessionState != SessionState.IN_SESSION ) {
            Log.debug(TAG, "######### SHOULD NOT REQUEST GAME PAUSE FROM UI WITHOUT BEING IN SESSION #########");
            return;
        }

        pauseSession(REASON_USER_REQUESTED);
    }

    private void actionResumeGame(Event event) {

        //we don't resume session if its not paused or not yet paused
        if( sessionState != SessionState.PAUSED && sessionState != SessionState.WAITING_FOR_BALL_RESUME) {
            Log.debug(TAG, "######### SHOULD NOT REQUEST GAME RESUME FROM UI WHEN NOT PAUSED #########");
            return;
        }

        // In WAITING_FOR_BALL_RESUME, the next EQUIPMENT_CONNECTED that finds a ball in state 2
        // calls resumedSession, which returns to IN_SESSION.
        setSessionState(SessionState.WAITING_FOR_BALL_RESUME);

        resumeSession();
    }

    /**
     * Resolves the session parameters, records a ball if the event names one, and starts or joins
     * a session. Fallbacks are: submodule 1, shot algorithm and ball count from the game module,
     * and court type and difficulty from settings. For example, a start event carrying only
     * EXTRA_GAME gets submodule 1 and the ballCount returned by the game module's getBallCount.
     */
    private void actionStartGame(Event event) {

        //if a session is already running, skip this event
        if (sessionState == SessionState.IN_SESSION) {
            Log.debug(TAG, "######### SHOULD NOT REQUEST GAME START FROM UI WHEN IN SESSION #########");
            return;
        }

        // Uses whatever SELECT_GAME last stored. Without any prior selection, multiPlayer and
        // challengeId are null and isPersistence is false.
        GameModule gameModule = getGameModule(game, multiPlayer, isPersistence, challengeId);

        submodule = (event.getDetails().get(SessionModule.EXTRA_SUBMODULE) == null ? 1 : (Number) event.getDetails().get(SessionModule.EXTRA_SUBMODULE));
        shotAlgorithm = (event.getDetails().get(SessionModule.EXTRA_ALGORITHM) == null ? gameModule.getAlgorithmVersion() : (Number) event.getDetails().get(SessionModule.EXTRA_ALGORITHM));
        courtType = (event.getDetails().get(SessionModule.EXTRA_COURT_TYPE) == null ? (Number) settingsService.settingForPreferenceKey(COURT_SIZE_KEY) : (Number) event.getDetails().get(SessionModule.EXTRA_COURT_TYPE));
        difficulty = (event.getDetails().get(SessionModule.EXTRA_DIFFICULTY) == null ? (Number) settingsService.settingForPreferenceKey(DIFFICULTY_KEY) : (Number) event.getDetails().get(SessionModule.EXTRA_DIFFICULTY));
        ballCount = (event.getDetails().get(SessionModule.EXTRA_BALL_COUNT) == null ? gameModule.getBallCount() : (Number) event.getDetails().get(SessionModule.EXTRA_BALL_COUNT));

        // A start event may name one ball. When it gives the equipment id, it must also carry the
        // BLE address, which becomes the value in balls.
        Object bleAddress = event.getDetails().get("com.miletor.shared.equipment.extra.BLE");
        Object equipmentId = event.getDetails().get("com.miletor.shared.equipment.extra.EQUIPMENT");

        if (equipmentId != null) {
            balls.put(equipmentId.toString(), bleAddress.toString());
        }

        // Set before startSession so that an EQUIPMENT_CONNECTED arriving afterwards leads to
        // startedSession.
        setSessionState(SessionState.WAITING_FOR_BALL_START);

        // Persistence is passed as true for "true" or "1" and false for any other value. It is
        // passed as null when absent, and startSession then omits EXTRA_PERSISTENCE.
        Object value = event.getValue(EXTRA_PERSISTENCE);
        if (value != null) {
            startSession(event.getValue(EXTRA_UUID), value.toString().equals("true") || value.toString().equals("1"));
        } else {
            startSession(event.getValue(EXTRA_UUID), null);
        }
    }

    /**
     * Adds the milliseconds since the last continue point to duration; with no continue point it
     * adds nothing. Example: latestContinueDate at 1000000 ms and nowDate at 1090500 ms add 90500
     * ms. latestContinueDate is not moved here, so one stretch must be counted only once;
     * endSession skips this call when the session is already paused.
     */
    private void calculateDuration(Date nowDate) {
        if (latestContinueDate == null) {
            return;
        }
        duration += (nowDate.getTime() - latestContinueDate.getTime());
    }

    @Override
    protected void onEquipmentSessionEvent(Event event) {

        // Every equipment session action must carry EQUIPMENT and BLE values. uuid is the id of
        // the ball the event is about, and the handlers below capture it.
        String uuid = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT").toString();
        String address = event.getValue("com.miletor.shared.equipment.extra.BLE").toString();
        switch (event.getAction()) {
            case "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTING":
                // VALUE "1" stops scanning, and "3" restarts it while still waiting for a ball to
                // start or resume. Any other value is ignored.
                switch (event.getValue("com.miletor.shared.equipment.extra.VALUE").toString()) {
                    case "1":
                        Log.debug(TAG, "Stop looking for equipment");
                        if (scanForNewBalls && !scanForNewBallsWhileInSession) {
                            ballManager.stopLookingForEquipment();
                        }
                        break;

                    case "3":

                        if (scanForNewBalls && Arrays.asList(new SessionState[]{
                                SessionState.WAITING_FOR_BALL_START,
                                SessionState.WAITING_FOR_BALL_RESUME
                        }).contains(sessionState)) {

                            Log.debug(TAG, "Start looking for equipment");
                            ballManager.startLookingForEquipment();
                        }
                        break;
                }
                break;
            case "com.miletor.shared.equipment.action.EQUIPMENT_TIMEDOUT":

                // Time-outs are handled only during play or while waiting for the game to start;
                // in other states they are ignored.
                switch (sessionState) {
                    case IN_SESSION:
                    case WAITING_FOR_GAME_TO_START:
                        if (event.getValue("com.miletor.shared.equipment.extra.TYPE").equals(Ball.class.getSimpleName())) {

                            // While a ball sits in timedOutEquipment, its disconnect events do not
                            // trigger a reconnect. The timer below removes it after 20 s (20 *
                            // 1000 ms) and reconnects that one ball if it is still in the session.
                            // Each timeout starts its own Timer.
                            timedOutEquipment.add(uuid);
                            Log.debug(TAG, "Timed out: " + uuid);
                            final long delay = 20 * 1000L;
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Cancelling its own Timer lets the Timer's background thread
                                    // finish after this single run.
                                    timer.cancel();
                                    timedOutEquipment.remove(uuid);
                                    // A ball that left the session during the delay is not
                                    // reconnected; for example, endSession clears balls.
                                    if (!balls.containsKey(uuid)) {
                                        return;
                                    }
                                    Log.debug(TAG, "Reconnecting to: " + uuid + " after " + delay + " ms");
                                    requestBallActivation(uuid, address);
                                }
                            }, delay);
                        }
                        break;
                }
                break;
            case "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED":

                // Each session ball is looked up, not only the ball in the event, and any ball
                // found in state 2 advances the state. The connecting and connected sets and the
                // sensor reset use the event's id, uuid.
                for (String ball : balls.keySet()) {

                    ballManager.findEquipment(ball, balls.get(ball), new BallManager.Callback() {
                        @Override
                        public void foundEquipment(Equipment equipment) {

                            Log.debug(TAG, "Equipment " + equipment + " state: " + equipment.getState());

                            if (equipment.getState() == 2) {
                                connectingEquipment.remove(uuid);
                                connectedEquipment.add(uuid);
                                Log.debug(TAG, "On connected session state " + sessionState);
                                switch (sessionState) {
                                    case WAITING_FOR_BALL_START:
                                        // The shot recognizer is reset so that shot detection for
                                        // this ball starts from a clean state. startedSession then
                                        // moves to WAITING_FOR_GAME_TO_START, so a later callback
                                        // for another ball does not call it again.
                                        if (equipment instanceof AbstractBall) {
                                            SensorTracker sensorTracker = ((AbstractBall) equipment).getShotRecognizer();
                                            if (sensorTracker != null) {
                                                sensorTracker.reset(uuid);
                                            }
                                        }
                                        startedSession();
                                        break;
                                    case WAITING_FOR_BALL_RESUME:
                                        resumedSession();
                                        break;
                                }
                            }
                        }
                    });
                }
                break;

            case "com.miletor.shared.equipment.action.EQUIPMENT_DISCONNECTED":
                // During play or while waiting for the game, a dropped ball is either reconnected
                // or pauses the session. While waiting for a ball, a new activation is requested.
                // In other states, the ball leaves the session.
                switch (sessionState) {
                    case IN_SESSION:
                    case WAITING_FOR_GAME_TO_START:
                        if (event.getValue("com.miletor.shared.equipment.extra.TYPE").equals(Ball.class.getSimpleName())) {

                            // VALUE must hold an Integer here, because the cast fails for any
                            // other type.
                            int disconnectCode = (int) event.getValue("com.miletor.shared.equipment.extra.VALUE");
                            // Auto-reconnect is on when the setting prints as "1" or "true".
                            // Without it, a ball dropping during play pauses the session and
                            // passes the disconnect code as the pause reason.
                            if (settingsService.settingForPreferenceKey("default.enabled_autoreconnect") != null
                                    && (settingsService.settingForPreferenceKey("default.enabled_autoreconnect").toString().equals("1")
                                    || settingsService.settingForPreferenceKey("default.enabled_autoreconnect").toString().equals("true"))) {

                                Log.debug(TAG, "Disconnected: " + uuid + ", timed out balls: " + timedOutEquipment.size()
                                        + ", connected balls: " + connectedEquipment.size()
                                        + ", connecting: " + connectingEquipment.size()
                                        + ", disconnect code: " + disconnectCode);

                                // Reconnects only a ball that is outside its time-out window, was
                                // connected or connecting, and dropped with a code in
                                // disconnectCodes. For example, a connected ball dropping with
                                // code 8 is reconnected, while the same ball dropping with code 19
                                // is not.
                                if (!timedOutEquipment.contains(uuid)
                                        && ((connectedEquipment.contains(uuid) || connectingEquipment.contains(uuid)) &&
                                        disconnectCodes.contains(disconnectCode))) {
                                    requestBallActivation(uuid, address);
                                }
                            } else {
                                pauseSession(Integer.parseInt(event.getValue("com.miletor.shared.equipment.extra.VALUE").toString()));
                            }
                        }
                        break;

                    case WAITING_FOR_BALL_START:
                        // Before the session starts, a dropped ball leaves the session and control
                        // falls through to the resume case. A fresh activation then follows: kept
                        // connections are restored, or the module scans and connects.
                        Log.debug(TAG, "Removing ball " + uuid + " from session in state " + sessionState.name());
                        balls.remove(uuid);
                    case WAITING_FOR_BALL_RESUME: {

                        if (event.getValue("com.miletor.shared.equipment.extra.TYPE").equals(Ball.class.getSimpleName())) {
                            requestBallActivation();
                        }
                        break;
                    }

                    default:
                        // In the remaining states, such as NO_SESSION or PAUSED, the ball is just
                        // removed from the session.
                        Log.debug(TAG, "Removing ball " + uuid + " from session in state " + sessionState.name());
                        balls.remove(uuid);
                        break;
                }

                // Runs for every disconnect in any state, so connectedEquipment drops the ball
                // even when the session ignored the event.
                connectedEquipment.remove(uuid);
                break;
        }
    }

    @Override
    protected void onOSEvent(Event event) {
        switch (event.getAction()) {
            case "com.miletor.shared.services.action.ENTERED_FOREGROUND":
                // Returning to the foreground reconnects a paused session only when auto-reconnect
                // is on. Otherwise the session stays PAUSED until a resume comes from the UI.
                if (sessionState == SessionState.PAUSED
                        && settingsService.settingForPreferenceKey("default.enabled_autoreconnect") != null
                        && (settingsService.settingForPreferenceKey("default.enabled_autoreconnect").toString().equals("1")
                        || settingsService.settingForPreferenceKey("default.enabled_autoreconnect").toString().equals("true"))) {
                    setSessionState(SessionState.WAITING_FOR_BALL_RESUME);
                    requestBallActivation();
                }
                break;

            case "com.miletor.shared.services.action.LOW_DISK_SPACE": {
                // Aborts in any state without disconnecting balls, and the abort reason is the OS
                // action name. From then on, onEvent drops events until a new UI start or
                // selection.
                setSessionState(SessionState.ABORTED);

                Map<String, Object> details = new HashMap<>();
                details.put(SessionModule.EXTRA_REASON, event.getAction());
                details.put(SessionModule.EXTRA_GAME, game == null ? "not-set" : game);
                details.put(EXTRA_UUID, uuid != null ? uuid : "not-set");

                Event notificationEvent = eventService.createEvent(
                        SESSION_EVENT,
                        ACTION_SESSION_ABORTED,
                        details);

                eventService.fireEvent(notificationEvent);
                break;
            }

            case "com.miletor.shared.services.action.ENTER_BACKGROUND":
                // Leaving the foreground pauses only during play, and only while pauseInBackground
                // is set.
                if (sessionState == SessionState.IN_SESSION && pauseInBackground) {
                    pauseSession(REASON_APP_PUSHED_TO_BACKGROUND);
                }
                break;
        }
    }

    protected void onGameEvent(Event event) {

        // Game events must carry EXTRA_GAME. If no game is stored yet, the event's game is
        // adopted. GAME_LOADED is accepted even when it names another game, though the stored game
        // is not replaced.
        String game = event.getDetails().get(EXTRA_GAME).toString();

        if( this.game == null ){
            Log.warn(TAG, "######### GAME KEYS game is null, using game from event"+ game +" #########");
            this.game = game;
        }
        else if( !event.getAction().equals(ACTION_GAME_LOADED) && !this.game.equals(game) ) {
            Log.debug(TAG, "######### GAME KEYS ("+this.game+" == "+game+") DON'T MATCH FOR GameEvent." + event.getAction() + " #########");
            return;
        }

        switch (event.getAction()) {
            case ACTION_GAME_STARTED:
                Log.debug(TAG, "GAME_STARTED, state: " + sessionState);
                // Only a GAME_STARTED that arrives after a ball connected starts play. The
                // latestContinueDate set here is the point from which played time counts.
                if (sessionState != SessionState.WAITING_FOR_GAME_TO_START) {
                    Log.debug(TAG, "######### SHOULD NOT START GAME MODULE WITHOUT BEING IN SESSION #########");
                    return;
                }
                setSessionState(SessionState.IN_SESSION);
                latestContinueDate = new Date();
                break;

            case ACTION_GAME_ENDED: {
                Log.debug(TAG, "GAME_ENDED, state: " + sessionState);
                // An unexpected state is only logged; endSession still runs, so a matching
                // GAME_ENDED finishes the session in any state.
                if (sessionState != SessionState.IN_SESSION && sessionState != SessionState.PAUSED && sessionState != SessionState.WAITING_FOR_BALL_RESUME) {
                    Log.debug(TAG, "######### SHOULD NOT END GAME MODULE WITHOUT BEING IN SESSION OR BEING PAUSED #########");
                }
                endSession();
                break;
            }
            case ACTION_GAME_LOADED:
                Log.debug(TAG, "GAME_LOADED, state: " + sessionState + ", session: " + uuid);
                // The time-out set is cleared first, so disconnects of balls activated now can
                // trigger reconnects again.
                timedOutEquipment.clear();
                requestBallActivation();
                break;

        }
    }

    @Override
    protected void onDiscoveryEvent(Event event) {
        switch (event.getAction()) {
            case "com.miletor.shared.equipment.action.EQUIPMENT_FOUND":
                if (sessionState == SessionState.NO_SESSION) {
                    Log.debug(TAG, "No session, ignore equipment found event");
                    return;
                }
                if (ballCount == null) {
                    Log.debug(TAG, "No ball count, ignore equipment found event");
                    return;
                }
                if (ballCount.intValue() != 0
                        && sessionState != SessionState.WAITING_FOR_BALL_START && sessionState != SessionState.WAITING_FOR_BALL_RESUME) {
                    return;
                }

                if (ballCount.intValue() != 0) {
                    if (scanForNewBalls && !scanForNewBallsWhileInSession) {
                        ballManager.stopLookingForEquipment();
                    }
                }

                String uuid = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT").toString();
                String address = event.getValue("com.miletor.shared.equipment.extra.BLE").toString();

                Log.debug(TAG, "Found tag id: " + uuid + ", addr: " + address + ", state: " + sessionState);

                if (uuid == null || address == null) {

                    if (scanForNewBalls) {
                        ballManager.startLookingForEquipment();
                    }
                    return;
                }
                // The callback adds the ball, stores its equipment record and then tries to
                // connect every session ball. connectBalls aborts the session if the size of balls
                // now differs from a non-zero ballCount.
                ballManager.findEquipment(uuid, address, new BallManager.Callback() {
                    @Override
                    public void foundEquipment(Equipment equipment) {

                        // An unknown ball restarts scanning, if allowed, so that another ball can
                        // be found.
                        if (equipment == null) {
                            Log.warn(TAG, "No equipment found matching id: " + uuid + ", addr: " + address + ", start scan: " + scanForNewBalls);
                            if( scanForNewBalls ) {
                                ballManager.startLookingForEquipment();
                            }
                            return;
                        }

                        Log.debug(TAG, "Found equipment (id: " + equipment.getId() + ", addr: " + equipment.getAddress() + ")");
                        balls.put(uuid, address);
                        storeEquipment(uuid, event);
                        connectBalls(null, null);
                    }
                });
                break;
        }
    }

    /**
     * Creates or updates the persisted equipment record keyed by the ball id. Every piece of
     * equipment gets its TYPE. Balls also get the firmware and hardware versions, which must be
     * decimal integer strings, and the BLE address. Extras that are missing leave the stored
     * values unchanged.
     */
    protected void storeEquipment(String uuid, Event event) {

        com.miletor.shared.model.Equipment equipment = persistenceService.get(uuid, com.miletor.shared.model.Equipment.class);

        if (equipment == null) {
            equipment = persistenceService.newInstance(com.miletor.shared.model.Equipment.class, uuid);
        }
        String type = event.getValue("com.miletor.shared.equipment.extra.TYPE").toString();
        equipment.setType(type);

        if(Ball.class.getSimpleName().equals(type)) {
            if(event.getValue("com.miletor.shared.equipment.extra.FIRMWARE") != null) {
                equipment.setFirmwareVersion(Integer.parseInt(event.getValue("com.miletor.shared.equipment.extra.FIRMWARE").toString()));
            }
            if(event.getValue("com.miletor.shared.equipment.extra.HARDWARE") != null) {
                equipment.setHardwareVersion(Integer.parseInt(event.getValue("com.miletor.shared.equipment.extra.HARDWARE").toString()));
            }
            if(event.getValue("com.miletor.shared.equipment.extra.BLE") != null) {
                equipment.setAddress(event.getValue("com.miletor.shared.equipment.extra.BLE").toString());
            }
        }

        persistenceService.store(equipment);
    }

    protected void askToJoinSession(String sessionUuid) {

        // A join invitation is refused while this device is playing, paused or resuming. Otherwise
        // the session and then its owner are loaded asynchronously, and each lookup must return
        // exactly one result before a NOTIFY event is fired that names the owner.
        if( Arrays.asList(new SessionState[]{
                SessionState.IN_SESSION, SessionState.PAUSED, SessionState.WAITING_FOR_BALL_RESUME
        }).contains(sessionState)) {
            Log.debug(TAG, "Can't ask to join session, session in state "+sessionState);
            return;
        }

        persistenceService.get(sessionUuid, Session.class, new PersistenceService.Callback() {
            @Override
            public void onCompleted(List results) {

                if(results == null || results.size() != 1) {
                    Log.warn(TAG, "No session found for id "+sessionUuid);
                    return;
                }

                Session session = (Session)results.get(0);
                final String owner = session.getOwner();

                persistenceService.get(owner, Player.class, new PersistenceService.Callback() {
                    @Override
                    public void onCompleted(List results) {

                        if(results == null || results.size() != 1) {
                            Log.warn(TAG, "No session owner found for id "+sessionUuid+", owner: "+owner);
                            return;
                        }
                        Player player = (Player)results.get(0);


                        // The notification id is "J" followed by characters 1 to 7 of the owner
                        // id, so the owner id needs at least 8 characters. For example, owner
                        // "p12345678" gives "J1234567". remoteSessionEnded builds the same id to
                        // cancel this notification.
                        String eventId = "J"+(owner.substring(1, 8));

                        Map<String, Object> params = new HashMap<>();
                        params.put("com.miletor.shared.services.extra.EVENT_ID", eventId);
                        params.put("com.miletor.shared.services.extra.TITLE", "sessionmodule_join");
                        params.put("com.miletor.shared.services.extra.ALERT", "sessionmodule_join_desc");
                        params.put("com.miletor.shared.services.extra.PRIORITY", 4);
                        params.put("com.miletor.shared.services.extra.CHANNEL_ID", "siq-user-interaction" );
                        params.put("com.miletor.shared.services.extra.ALERT_PARAMS", player.getName());

                        params.put("com.miletor.shared.services.extra.CATEGORY", CATEGORY_JOIN_SESSION);
                        params.put("com.miletor.shared.services.extra.VIBRATE", true);
                        // handleAction reads the session id back from EXTRA_UUID of the answered
                        // notification event.
                        params.put(EXTRA_UUID, sessionUuid);
                        // The notification takes no null values: a session outside a challenge has no id.
                        if (session.getChallengeId() != null) params.put(EXTRA_CHALLENGE_ID, session.getChallengeId());
                        params.put(EXTRA_GAME, session.getModule() == null ? "not-set" : session.getModule());

                        Event notificationEvent = eventService.createEvent(
                                SESSION_EVENT,
                                "com.miletor.shared.services.action.NOTIFY",
                                params);

                        eventService.fireEvent(notificationEvent);
                    }
                });
            }
        });
    }

    /**
     * Begins a new session or joins a stored one, then fires SESSION_START. Play has not begun
     * yet: startedSession follows only when a ball connects or a kept connection is restored.
     */
    protected void startSession(Object sessionUuid, Boolean isPersistenceOn) {
        Log.debug(TAG, "startSession: sessionId=" + sessionUuid + " isPersistenceOn=" + isPersistenceOn);

        // A new session takes over any kept connections, so the pending auto-disconnect is
        // cancelled before activation can restore them.
        cancelKeepConnectionTimer();

        if (sleepService != null) {
            sleepService.preventSleep();
        }

        Map<String, Object> details = new HashMap<>();
        //if we are trying to join existing session
        if (sessionUuid != null) {

            uuid = sessionUuid.toString();
            Session session = persistenceService.get(uuid, Session.class);
            //session has expired
            if(session == null) {
                // An id with no stored session falls through to the new-session branch below,
                // which replaces uuid with a random one.
                sessionUuid = null;
            }
            else {
                // A stored session without a date starts now. duration is set to the time since
                // the session began; for example, a session stored 120000 ms ago joins with
                // duration 120000.
                startDate = session.getDate() == null ? new Date() : session.getDate();
                startedDate = session.getDate() == null ? new Date() : session.getDate();
                duration = System.currentTimeMillis() - startDate.getTime();
                game = session.getModule();
                submodule = session.getSubmodule();
                courtType = session.getCourtType();
                difficulty = session.getDifficulty();
                joinedSession = true;
                details.put(EXTRA_JOINING, true);
                Log.debug(TAG, "Join old session: " + uuid);
            }
        }

        if (sessionUuid == null) {
            // A new session gets a random id and a new Session instance carrying the selected
            // challengeId. None of its other fields are set here.
            uuid = UUID.randomUUID().toString();
            Session session = persistenceService.newInstance(Session.class, uuid);
            session.setChallengeId(challengeId);
            startDate = new Date();
            duration = 0;
            joinedSession = false;
            Log.debug(TAG, "Start new session: " + uuid);
        }

        // EXTRA_PERSISTENCE is sent only when the start event said something about persistence.
        if (isPersistenceOn != null) {

            details.put(EXTRA_PERSISTENCE, isPersistenceOn);
        }
        details.put(EXTRA_GAME, game);
        details.put(EXTRA_SUBMODULE, submodule);
        details.put(EXTRA_CHALLENGE_ID, challengeId);
        details.put(EXTRA_UUID, uuid);
        details.put(EXTRA_DATE, startDate.getTime());
        // A single ball is sent as its id; zero or several balls are sent as the key set of balls.
        if (balls.size() == 1) {
            details.put(EXTRA_EQUIPMENT_UUID, balls.keySet().iterator().next());
        } else {
            details.put(EXTRA_EQUIPMENT_UUID, balls.keySet());
        }
        details.put(EXTRA_COURT_TYPE, courtType);
        details.put(EXTRA_DIFFICULTY, difficulty);

        Event notificationEvent = eventService.createEvent(
                SESSION_EVENT,
                ACTION_SESSION_START,
                details);

        eventService.fireEvent(notificationEvent);
    }

    /**
     * Disconnects balls kept connected after an earlier session. It runs on the keep-connection
     * Timer thread. The ids are copied and cleared under the set's lock, so a concurrent restore
     * sees either all of them or none. Only balls still in state 2 are disconnected.
     */
    protected void disconnectKeptConnections() {
        cancelKeepConnectionTimer();

        List<String> ballIds;
        synchronized (keepConnectedBallIds) {
            ballIds = new ArrayList<>(keepConnectedBallIds);
            keepConnectedBallIds.clear();
        }
        Log.debug(TAG, "Disconnecting " + ballIds.size() + " kept connections");

        for (String ballId : ballIds) {
            Equipment ball = ballManager.findEquipment(ballId);
            if (ball == null || ball.getState() != 2) {
                continue;
            }
            ball.disconnect();
        }
    }

    /**
     * Closes the session. It stops scanning and sleep prevention, finalizes duration and returns
     * to NO_SESSION. It then disconnects or keeps each ball, clears balls and fires SESSION_ENDED
     * with the duration in whole seconds and the end time.
     */
    protected void endSession() {
        Log.debug(TAG, "Ending session: " + uuid);
        final Date nowDate = new Date();

        if (scanForNewBalls) {
            ballManager.stopLookingForEquipment();
        }

        if (sleepService != null) {
            sleepService.allowSleep();
        }

        // A paused session already counted its last stretch at pause time, so the stretch is added
        // only when ending from another state. Four seconds are then subtracted and the result is
        // floored at zero: 64000 ms becomes 60000, and 3000 ms becomes 0.
        if (sessionState != SessionState.PAUSED && sessionState != SessionState.WAITING_FOR_BALL_RESUME) {
            calculateDuration(nowDate);
            duration -= 4000;
            if (duration < 0) {
                duration = 0;
            }
        }

        setSessionState(SessionState.NO_SESSION);

        if( balls.keySet().isEmpty()) {
            Log.debug(TAG, "No balls in session.");
        }

        for (final String ball : balls.keySet()) {

            ballManager.findEquipment(ball, balls.get(ball), new BallManager.Callback() {
                @Override
                public void foundEquipment(Equipment equipment) {
                    if (equipment == null) {
                        Log.debug(TAG, "Could not find ball " + ball + " to disconnect");
                    } else if (shouldKeepBallConnected() && equipment.getState() == 2) {
                        Log.debug(TAG, "Keep ball connected - skip disconnecting ball " + ball);
                        keepConnectedBallIds.add(ball);
                    } else {
                        Log.debug(TAG, "Disconnect ball " + ball + ", state=" + equipment.getState());
                        equipment.disconnect();
                    }
                }
            });
        }

        // Kept balls are disconnected by the timer after keepConnectionTimeout. With a null
        // timeout no timer is scheduled, and they stay connected until restored or until
        // disconnectKeptConnections runs.
        if (!keepConnectedBallIds.isEmpty() && keepConnectionTimeout != null) {
            scheduleKeepConnectionTimer();
        }

        balls.clear();

        Map<String, Object> details = new HashMap<>();
        details.put(SessionModule.EXTRA_GAME, game);
        details.put(SessionModule.EXTRA_CHALLENGE_ID, challengeId);
        details.put(SessionModule.EXTRA_UUID, uuid);
        // Rounds milliseconds to whole seconds: 60500 ms gives 61, and 60499 ms gives 60.
        details.put(SessionModule.EXTRA_DURATION, Math.round(duration / 1000.0));
        details.put(SessionModule.EXTRA_DATE, nowDate.getTime());

        Event notificationEvent = eventService.createEvent(
                SESSION_EVENT,
                ACTION_SESSION_ENDED,
                details);

        eventService.fireEvent(notificationEvent);
    }

    /**
     * Handles a session that ended elsewhere. It cancels the join notification that
     * askToJoinSession built for the same owner and fires SESSION_ENDED_REMOTELY with the given
     * duration. Local state, balls and sleep handling are left unchanged.
     */
    protected void remoteSessionEnded(String sessionId, String ownerId, int duration) {
        Log.debug(TAG, "Ending session " + sessionId + " remotely");

        String eventId = "J" + (ownerId.substring(1, 8));
        eventService.cancelNotification(eventId);

        Map<String, Object> details = new HashMap<>();
        details.put(EXTRA_UUID, sessionId);
        details.put(EXTRA_CHALLENGE_ID, challengeId);
        details.put(EXTRA_DURATION, duration);
        details.put(EXTRA_GAME, game == null ? "not-set" : game);

        Event notificationEvent = eventService.createEvent(
                SESSION_EVENT,
                ACTION_SESSION_ENDED_REMOTELY,
                details);

        eventService.fireEvent(notificationEvent);
    }

    /**
     * Reuses balls kept from the previous session when it can; it scans and connects only when
     * none could be restored.
     */
    public void requestBallActivation() {
        if (!restoreKeptConnections()) {
            requestBallActivation(null, null);
        }
    }

    /**
     * With no uuid, it starts scanning (if allowed) and connects every known ball; with a uuid, it
     * connects only that ball. SESSION_ACTIVATE_BALL is fired in both cases, with "not-set" for a
     * game or session id that does not exist yet.
     */
    public void requestBallActivation(String uuid, String address) {
        Log.debug(TAG, "Request ball activation, balls: " + balls.size() + ", equipment: " + uuid + ", start scan: " + scanForNewBalls);
        if (uuid == null) {
            if (scanForNewBalls) {
                ballManager.startLookingForEquipment();
            }
            if (!balls.isEmpty()) {
                connectBalls(null, null);
            }
        } else {
            Log.debug(TAG, "Connecting to ball: " + uuid + ", addr: " + address);
            connectBalls(uuid, address);
        }

        Map<String, Object> details = new HashMap<>();
        details.put(SessionModule.EXTRA_GAME, game == null ? "not-set" : game);
        details.put(EXTRA_UUID, this.uuid != null ? this.uuid : "not-set");

        Event notificationEvent = eventService.createEvent(
                SESSION_EVENT,
                ACTION_SESSION_ACTIVATE_BALL,
                details);

        eventService.fireEvent(notificationEvent);
    }

    /**
     * Disconnects every session ball, stops preventing sleep and moves to PAUSED. It adds the
     * played stretch to duration and then fires SESSION_PAUSED with the reason and the pause time.
     */
    private void pauseSession(final int reason) {
        Log.debug(TAG, "Pausing session: " + uuid + ", reason: " + reason);

        for (String ball : balls.keySet()) {

            ballManager.findEquipment(ball, balls.get(ball), new BallManager.Callback() {
                @Override
                public void foundEquipment(Equipment equipment) {
                    if (equipment != null) {
                        equipment.disconnect();
                    }
                }
            });
        }

        if (sleepService != null) {
            sleepService.allowSleep();
        }

        // The state change, the duration update and the event all use the same nowDate, so the
        // pause time sent matches the stretch that was counted.
        Date nowDate = new Date();
        setSessionState(SessionState.PAUSED);

        calculateDuration(nowDate);

        Map<String, Object> details = new HashMap<>();
        details.put(SessionModule.EXTRA_GAME, game);
        details.put(SessionModule.EXTRA_CHALLENGE_ID, challengeId);
        details.put(SessionModule.EXTRA_UUID, uuid);
        details.put(EXTRA_REASON, reason);
        details.put(EXTRA_DATE, nowDate.getTime());

        Event notificationEvent = eventService.createEvent(
                SESSION_EVENT,
                ACTION_SESSION_PAUSED,
                details);

        eventService.fireEvent(notificationEvent);
    }

    /**
     * Connects either one named ball or every session ball in state 0, passing the equipment
     * settings stored under "equipmentConfig.". A non-zero ballCount must first equal the number
     * of session balls. For example, with ballCount 2 and one ball known, 1 != 2, so the session
     * is aborted with the too-few-balls reason and nothing connects. ballCount must already be set
     * when this runs.
     */
    private void connectBalls(final String uuid, final String address) {
        //if amount of balls differs from number of balls supposed to be connected
        if (balls.size() != ballCount.intValue() && ballCount.intValue() != 0) {
            setSessionState(SessionState.ABORTED);
            Map<String, Object> details = new HashMap<>();
            details.put(SessionModule.EXTRA_REASON, "bouncetoactivate_error_too_few_balls");
            details.put(SessionModule.EXTRA_GAME, game==null?"not-set":game);
            details.put(EXTRA_UUID, this.uuid!=null?this.uuid:"not-set");

            Event notificationEvent = eventService.createEvent(
                    SESSION_EVENT,
                    ACTION_SESSION_ABORTED,
                    details);

            eventService.fireEvent(notificationEvent);

            return;
        }

        final Map<String, Object> settings;
        if (settingsService == null) {
            Log.debug(TAG, "settings service is null");
            settings = null;
        } else {

            // The settings map is given to each connect call as a key lookup. A null map makes
            // connectBall call connect() with no settings.
            settings = (Map<String, Object>) settingsService.settingForPreferenceKey("equipmentConfig.");
            if (settings == null) {
                Log.debug(TAG, "no prefs found");
            } else {
                Log.debug(TAG, "prefs found: " + Arrays.toString(settings.keySet().toArray()));
            }
        }

        // There is nothing to connect when no ball is known and none was named.
        if (balls.isEmpty() && uuid == null) {
            Log.warn(TAG, "balls is empty and no specific equipment was requested");
            return;
        }

        //whether we try to connect to a specific ball or to any balls
        if (uuid != null) {
            ballManager.findEquipment(uuid, address, new BallManager.Callback() {
                @Override
                public void foundEquipment(Equipment equipment) {
                    if (equipment == null) {
                        Log.debug(TAG, "equipment not found for " + uuid);
                    } else {
                        connectBall(equipment, settings);
                    }
                }
            });
            return;
        }

        //if we reached here it means that balls isn't empty than we can populate addreses to try and connect to
        for (final String ballId : balls.keySet()) {

            if(ballId == null) {
                Log.debug(TAG, "ball id is null, balls: "+balls.size());
                continue;
            }

            String ballAddress = balls.get(ballId);

            ballManager.findEquipment(ballId, ballAddress, new BallManager.Callback() {
                @Override
                public void foundEquipment(Equipment equipment) {
                    if (equipment == null) {
                        Log.debug(TAG, "equipment is null for " + ballId);
                        return;
                    }

                    // Only balls in state 0 are connected; any other state is logged and left
                    // alone.
                    if (equipment.getState() != 0) {
                        Log.debug(TAG, "Device address: " + equipment.getAddress() + ", id: " + equipment.getId() + " is already in state " + equipment.getState());
                        return;
                    }

                    connectBall(equipment, settings);
                }
            });
        }
    }

    /**
     * Tries to connect up to three times. The id is added to connectingEquipment before each
     * attempt and removed when the attempt throws, so the set holds only ids whose connect call
     * returned. After three failures a RuntimeException reaches the caller; for connectBalls, that
     * caller is inside the findEquipment callback.
     */
    protected void connectBall(Equipment equipment, Map<String, Object> settings) {
        Log.debug(TAG, "Requesting OS to connect to device id: " + equipment.getId() + ", addr: " + equipment.getAddress());
        boolean success = false;
        int i;
        for (i = 0; i < 3; i++) {

            try {
                connectingEquipment.add(equipment.getId());
                if (settings == null) {
                    equipment.connect();
                } else {
                    equipment.connect(key -> settings.get(key));
                }
                success = true;
                break;
            } catch (Throwable e) {

                connectingEquipment.remove(equipment.getId());
                Log.error(TAG, "Failed to connect, retrying attempt: " + i);
            }
        }
        if (!success) {
            throw new RuntimeException("failed to connect after " + (i + 1) + " attempts");
        }
    }

    /**
     * Called when a ball connects, or a kept one is restored, while waiting to start. It moves to
     * WAITING_FOR_GAME_TO_START and fires SESSION_STARTED, and the game's GAME_STARTED then moves
     * the state to IN_SESSION. duration becomes the time since startDate; for example, 5000 ms
     * when the ball connected five seconds after startSession.
     */
    protected void startedSession() {
        Log.debug(TAG, "Started session: " + uuid);

        if (sleepService != null) {
            sleepService.preventSleep();
        }

        setSessionState(SessionState.WAITING_FOR_GAME_TO_START);


        Date nowDate = new Date();

        // A joined session keeps the stored session date that startSession put in startedDate.
        if (!joinedSession) {
            startedDate = nowDate;
        }
        duration = nowDate.getTime() - startDate.getTime();

        Map<String, Object> details = new HashMap<>();
        details.put(SessionModule.EXTRA_GAME, game);
        details.put(EXTRA_SUBMODULE, submodule);
        details.put(EXTRA_UUID, uuid);
        details.put(EXTRA_DATE, startedDate.getTime());
        details.put(EXTRA_CHALLENGE_ID, challengeId);
        if (balls.size() == 1) {
            details.put(EXTRA_EQUIPMENT_UUID, balls.keySet().iterator().next());
        } else {
            details.put(EXTRA_EQUIPMENT_UUID, balls.keySet());
        }
        details.put(EXTRA_COURT_TYPE, courtType);
        details.put(EXTRA_DIFFICULTY, difficulty);

        Event notificationEvent = eventService.createEvent(
                SESSION_EVENT,
                ACTION_SESSION_STARTED,
                details);

        eventService.fireEvent(notificationEvent);
    }

    /**
     * Completes a resume once a ball has reconnected: the state returns to IN_SESSION with a new
     * continue point for calculateDuration.
     */
    private void resumedSession() {
        Log.debug(TAG, "Resumed session: " + uuid);

        if (sleepService != null) {
            sleepService.preventSleep();
        }

        setSessionState(SessionState.IN_SESSION);
        latestContinueDate = new Date();

        Map<String, Object> details = new HashMap<>();
        details.put(SessionModule.EXTRA_GAME, game);
        details.put(SessionModule.EXTRA_CHALLENGE_ID, challengeId);
        details.put(SessionModule.EXTRA_UUID, uuid);

        Event notificationEvent = eventService.createEvent(
                SESSION_EVENT,
                ACTION_SESSION_RESUMED,
                details);

        eventService.fireEvent(notificationEvent);
    }

    /**
     * Starts a resume requested from the UI. It reconnects balls and fires SESSION_RESUME, while
     * the state stays WAITING_FOR_BALL_RESUME until a ball connects and resumedSession runs. If
     * kept connections are restored instead, requestBallActivation calls startedSession.
     */
    private void resumeSession() {
        Log.debug(TAG, "Resuming session: " + uuid);

        if (sleepService != null) {
            sleepService.preventSleep();
        }

        requestBallActivation();
        // Set after activation is requested; resumedSession sets it again when a ball actually
        // connects.
        latestContinueDate = new Date();

        Map<String, Object> details = new HashMap<>();
        details.put(SessionModule.EXTRA_GAME, game);
        details.put(SessionModule.EXTRA_CHALLENGE_ID, challengeId);
        details.put(SessionModule.EXTRA_UUID, uuid);
        details.put(EXTRA_DATE, latestContinueDate.getTime());

        Event notificationEvent = eventService.createEvent(
                SESSION_EVENT,
                ACTION_SESSION_RESUME,
                details);

        eventService.fireEvent(notificationEvent);
    }

    /**
     * The single place where the state changes, so every transition appears in the log.
     */
    private void setSessionState(SessionState newState) {
        Log.debug(TAG, "Change sessionState to "+newState);
        sessionState = newState;
    }

    private boolean shouldKeepBallConnected() {
        // Balls are kept only for challenge sessions, and only while keeping is enabled through
        // setCanKeepBallConnected.
        return canKeepBallConnected && challengeId != null;
    }

    protected void setCanKeepBallConnected(boolean canKeepBallConnected, int keepConnectionSeconds) {
        this.canKeepBallConnected = canKeepBallConnected;
        // keepConnectionSeconds of zero or less means no timeout, so no auto-disconnect timer is
        // scheduled. For example, 90 keeps balls connected for 90 s after a session ends.
        this.keepConnectionTimeout = keepConnectionSeconds <= 0 ? null : Duration.ofSeconds(keepConnectionSeconds);
    }

    /**
     * Moves balls kept from the last session back into balls. A kept id is restored only if it is
     * not connecting, is in connectedEquipment, can be found and is still in state 2; its shot
     * recognizer is then reset. The kept set is cleared either way. If any ball came back, the
     * session starts directly through startedSession without waiting for a connect event. Returns
     * whether any ball was restored.
     */
    private boolean restoreKeptConnections() {
        Log.debug(TAG, "restoreKeptConnections: balls=" + balls.size()
                + " connecting=" + connectingEquipment.size()
                + " connected=" + connectedEquipment.size()
                + " kept=" + keepConnectedBallIds.size());

        if (keepConnectedBallIds.isEmpty()) {
            return false;
        }

        boolean balledRestored = false;
        // Iterating a synchronized set needs the set's own lock; disconnectKeptConnections, which
        // runs on the timer thread, takes the same lock.
        synchronized (keepConnectedBallIds) {
        for (String uuid : keepConnectedBallIds) {
            if (connectingEquipment.contains(uuid)) {
                Log.debug(TAG, "Already connecting to " + uuid + " - skip restoring kept connection");
                continue;
            }

            if (!connectedEquipment.contains(uuid)) {
                Log.debug(TAG, "Kept connection disconnected " + uuid);
                continue;
            }

            Equipment equipment = ballManager.findEquipment(uuid);
            if (equipment == null) {
                Log.debug(TAG, "Kept connection no longer found " + uuid);
                continue;
            }

            if (equipment.getState() != 2) {
                Log.debug(TAG, "Kept connection no longer active " + uuid);
                continue;
            }

            //Reset sensor so can detect shots on this ball
            if (equipment instanceof AbstractBall) {
                SensorTracker sensorTracker = ((AbstractBall) equipment).getShotRecognizer();
                if (sensorTracker != null) {
                    sensorTracker.reset(equipment.getId());
                }
            }

            balls.put(uuid, equipment.getAddress());
            balledRestored = true;
        }

        keepConnectedBallIds.clear();
        }

        if (balledRestored && sessionState != SessionState.IN_SESSION) {
            startedSession();
        }

        return balledRestored;
    }

    /**
     * Keeps one timer at a time: any pending timer is cancelled before a new one runs
     * KeepConnectionTimerTask after keepConnectionTimeout, which must be non-null here.
     */
    private void scheduleKeepConnectionTimer() {
        cancelKeepConnectionTimer();
        keepConnectionTimer = new Timer();
        keepConnectionTimer.schedule(new KeepConnectionTimerTask(), keepConnectionTimeout.toMillis());
        Log.debug(TAG, "Auto-disconnect kept connections in " + keepConnectionTimeout.getSeconds() + " seconds");
    }

    private void cancelKeepConnectionTimer() {
        if (keepConnectionTimer != null) {
            keepConnectionTimer.cancel();
            keepConnectionTimer = null;
        }
    }

    /**
     * Ids of balls left connected after a challenge session ended. The timer thread reads and
     * clears it, so it is a synchronized set.
     */
    private final Set<String> keepConnectedBallIds = Collections.synchronizedSet(new HashSet<>());
    private Timer keepConnectionTimer;
    private boolean canKeepBallConnected = true;
    /**
     * By default, kept balls are disconnected one minute after the session ends.
     */
    private Duration keepConnectionTimeout = Duration.ofMinutes(1);

    /**
     * Supplies the game module for the stored selection. actionStartGame reads its algorithm
     * version and ball count as defaults, so it must not return null.
     */
    protected abstract GameModule getGameModule(String game, String multiPlayer, boolean isPersistence, String challengeId);

    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    public void setBallManager(BallManager ballManager) {
        this.ballManager = ballManager;
    }

    public void setSleepService(SleepService sleepService) {
        this.sleepService = sleepService;
    }

    public void setScanForNewBalls(boolean scanForNewBalls) {
        this.scanForNewBalls = scanForNewBalls;
    }

    public void setPauseInBackground(boolean pauseInBackground) {
        this.pauseInBackground = pauseInBackground;
    }

    /**
     * The argument must not be null, because the auto-reconnect setting is read at once for the
     * log line.
     */
    public void setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
        Log.debug(TAG, "is auto-reconnect enabled? " + (settingsService.settingForPreferenceKey("default.enabled_autoreconnect") != null
                && (settingsService.settingForPreferenceKey("default.enabled_autoreconnect").toString().equals("1")
                || settingsService.settingForPreferenceKey("default.enabled_autoreconnect").toString().equals("true"))));
    }

    /**
     * Runs on keepConnectionTimer's thread, not on the thread that delivers events.
     */
    private class KeepConnectionTimerTask extends TimerTask {
        @Override
        public void run() {
            disconnectKeptConnections();
        }
    }

    /**
     * Receives the answers to a join-session notification, routed from handleAction; both methods
     * get the session id and the answered notification event.
     */
    public interface JoinSessionDelegate {
        public void join(String sessionUuid, Event notificationEvent);

        public void ignore(String sessionUuid, Event notificationEvent);
    }
}
