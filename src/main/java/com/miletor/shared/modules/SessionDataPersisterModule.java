/*
 * Keeps an in-memory picture of the sessions and pending shots on this device, driven by session,
 * game, equipment, location and persistence-store events, and writes Session and Shot objects
 * through a PersistenceService. SESSION_START loads or creates a session in sessionsById,
 * SESSION_STARTED fills in its settings and equipment, and JOINED_SESSION records the local
 * players that per-player updates target. Shots are built either from equipment events (create on
 * SHOT_TAKEN, fill fields, finalize on MAKE) or in one step from SHOT_CLASSIFIED, and
 * persistOnGameEvents picks which of the two is active. SESSION_ENDED drops an empty session or
 * stores its duration, and a later store update for that ended session fires SESSION_FINALIZED and
 * forgets it. setPersistenceService must be called before events arrive, because nearly every path
 * goes through getPersistenceService().
 */
package com.miletor.shared.modules;

import com.miletor.shared.model.Equipment;
import com.miletor.shared.model.GameModule;
import com.miletor.shared.model.Player;
import com.miletor.shared.model.PlayerData;
import com.miletor.shared.model.Session;
import com.miletor.shared.model.Shot;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.util.Crashlytics;
import com.miletor.shared.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Subclasses only supply initSession. The on*Event overrides handle the categories listed in
 * actionsByCategory, which getEventTypes and getActions report.
 */
public abstract class SessionDataPersisterModule extends EventListenerModule {

    private static final String TAG = "SessionDataPersisterModule";

    /**
     * Maps each subscribed event category to the action names this module wants; getEventTypes
     * returns the keys and getActions returns the lists. It is wrapped unmodifiable after the
     * static block fills it, and it is raw-typed, so getActions casts.
     */
    private final static Map actionsByCategory;
    static {

        Map map = new HashMap<String, List<String>>();

        map.put("com.miletor.basketball.category.GAME_EVENT",
                Arrays.asList("com.miletor.basketball.action.SHOT_CONFIRMED",
                "com.miletor.basketball.action.POINTS",
                "com.miletor.basketball.action.GAME_ENDED",
                "com.miletor.basketball.action.SHOT_CLASSIFIED",
                "com.miletor.basketball.action.SHOT_CANCELLED",
                "com.miletor.basketball.action.SHOT_TAKEN",
                "com.miletor.basketball.action.FEEDBACK",
                "com.miletor.basketball.action.HOME_SCORED",
                "com.miletor.basketball.action.VISITOR_SCORED",
                "com.miletor.basketball.action.RESULT")
        );

        map.put("com.miletor.basketball.category.SESSION_EVENT",
                Arrays.asList("com.miletor.basketball.action.SESSION_STARTED",
                "com.miletor.basketball.action.SESSION_ENDED",
                "com.miletor.basketball.action.SESSION_ABORTED",
                "com.miletor.basketball.action.SESSION_START",
                "com.miletor.basketball.action.JOINED_SESSION")
        );

        map.put("com.miletor.shared.services.category.LOCATION_EVENT",
                Arrays.asList(
                "com.miletor.shared.services.action.LOCATION_UPDATED",
                "com.miletor.shared.services.action.INCLINATION_UPDATED",
                "com.miletor.shared.services.action.CURRENT_VENUE_UPDATED"
                )
        );

        map.put("com.miletor.shared.equipment.category.SESSION",
                Arrays.asList(
                        "com.miletor.shared.equipment.action.SHOT",
                        "com.miletor.shared.equipment.action.SWISH",
                        "com.miletor.shared.equipment.action.BANK_SHOT",
                        "com.miletor.shared.equipment.action.RELEASE_TIME",
                        "com.miletor.shared.equipment.action.DRIBBLE_TIME",
                        "com.miletor.shared.equipment.action.VELOCITY",
                        "com.miletor.shared.equipment.action.FLIGHT_TIME",
                        "com.miletor.shared.equipment.action.SHOT_TYPE",
                        "com.miletor.shared.equipment.action.SHOT_TAKEN",
                        "com.miletor.shared.equipment.action.MAKE",
                        "com.miletor.shared.equipment.action.DRIBBLE")
        );

        map.put("com.miletor.shared.services.category.PERSISTENCE_STORE_EVENT",
                Arrays.asList("com.miletor.shared.services.action.PERSISTENCE_STORE_UPDATED")
        );


        actionsByCategory = Collections.unmodifiableMap( map );
    }

    /**
     * Compared with the OBJECT_TYPE extra in onPersistenceStoreEvent, so only stores of Session
     * objects can finalize a session.
     */
    @SuppressWarnings("StaticVariableName")
    private static final String sessionSimpleName = Session.class.getSimpleName();

    /**
     * Active sessions keyed by session UUID string. It is filled at SESSION_START and emptied by
     * forgetSession or the abort path; the broadcast methods and the equipment fallback iterate
     * it.
     */
    protected HashMap<String, Session> sessionsById = new HashMap<>();
    /**
     * Shots created but not yet finalized, keyed by shot id. createShot adds to it, finalizeShot
     * and removeCancelledShot remove from it, and it is cleared at SESSION_START when no session
     * is active.
     */
    protected Map<String, Shot> shotsByUuid = new HashMap<>();
    /**
     * Last lifecycle action recorded per session UUID. onPersistenceStoreEvent finalizes only when
     * this is SESSION_ENDED, and SESSION_ABORTED is ignored once it is.
     */
    protected HashMap<String, String> sessionStates = new HashMap<>();
    protected HashMap<String, Boolean> persistenceDisabled = new HashMap<>();
    /**
     * When true, equipment events other than DRIBBLE are ignored and shots come from
     * SHOT_CLASSIFIED. When false, SHOT_CLASSIFIED is ignored and shots are built from equipment
     * events.
     */
    protected boolean persistOnGameEvents = true;
    /**
     * Captured at SESSION_START. Ownership checks in SESSION_STARTED, SESSION_ABORTED and
     * SESSION_ENDED compare against it.
     */
    protected Player currentPlayer;
    /**
     * DATE extra from the last SESSION_ENDED that kept its session. It is sent in
     * SESSION_FINALIZED and, unchanged, in the synthetic SESSION_ABORTED.
     */
    protected long lastEventDate;
    /**
     * Player ids that joined each session in LOCAL mode, keyed by session UUID. Location, venue,
     * inclination, dribble, device-owner and timezone updates apply only to these players.
     */
    private final Map<String, Set<String>> joinedPlayers = new HashMap<>();

    /**
     * The persistence service.
     */

    private PersistenceService persistenceService;

    /**
     * Implemented by subclasses to configure a newly created session.
     */
    abstract void initSession( Session session );

    protected SessionDataPersisterModule() {

        Log.debug(TAG, "testing");
    }

    /**
     * Returns the live set for the session, or an immutable empty set when none was recorded, so
     * callers can test isEmpty and iterate without null checks.
     */
    private Set getJoinedPlayers(String sessionId) {

        Set joinedPlayers = this.joinedPlayers.get(sessionId);
        if (joinedPlayers == null) {
            joinedPlayers = Collections.emptySet();
        }
        return joinedPlayers;
    }

    /**
     * Each apply helper reads the equipment VALUE extra, parses it with parseNumber ("nan" gives
     * NaN) and sets one shot field. The extra must be present, because a null value fails at
     * toString.
     */
    private static void applyReleaseTime(Event event, Shot shot) {
        shot.setReleaseTime(parseNumber(event.getValue("com.miletor.shared.equipment.extra.VALUE").toString()));
    }

    private static void applyShotType(Event event, Shot shot) {
        shot.setType(parseNumber(event.getValue("com.miletor.shared.equipment.extra.VALUE").toString()));
    }

    private static void applyReleaseAngle(Event event, Shot shot) {
        shot.setAngle(parseNumber(event.getValue("com.miletor.shared.equipment.extra.VALUE").toString()));
    }

    private static void applyVelocity(Event event, Shot shot) {
        shot.setVelocity(parseNumber(event.getValue("com.miletor.shared.equipment.extra.VALUE").toString()));
    }

    private static void applyFlightTime(Event event, Shot shot) {
        shot.setFlightTime(parseNumber(event.getValue("com.miletor.shared.equipment.extra.VALUE").toString()));
    }

    private void applyMake(Event event, Shot shot) {
        // A value equal to 1 counts as a make: "1" and "1.0" give true, while "0" and "nan" give
        // false. finalizeShot then stores the shot and evicts it from shotsByUuid, so later
        // equipment events for this uuid find no shot.
        finalizeShot(shot, parseNumber(event.getValue("com.miletor.shared.equipment.extra.VALUE").toString()) == 1);
    }

    private static void applyPerfect(Event event, Shot shot) {
        shot.setPerfect(parseNumber(event.getValue("com.miletor.shared.equipment.extra.VALUE").toString()));
    }

    private static void applyBank(Event event, Shot shot) {
        // Same equal-to-1 test as applyMake, but this only sets the bank flag and stores nothing.
        shot.setBank(parseNumber(event.getValue("com.miletor.shared.equipment.extra.VALUE").toString()) == 1);
    }

    private static void applyDistance(Event event, Shot shot) {
        shot.setDistance(parseNumber(event.getValue("com.miletor.shared.equipment.extra.VALUE").toString()));
    }

    private static void applyX(Event event, Shot shot) {
        shot.setX(parseNumber(event.getValue("com.miletor.shared.equipment.extra.VALUE").toString()));
    }

    private static void applyY(Event event, Shot shot) {
        shot.setY(parseNumber(event.getValue("com.miletor.shared.equipment.extra.VALUE").toString()));
    }

    /**
     * Adds one to the player's dribble count, treating a null count as 0. session.getPlayerData
     * must return an entry for playerId, otherwise this throws.
     */
    private static void countDribble(Session session, String playerId) {
        session.getPlayerData(playerId).setDribbles(
            Optional.ofNullable(session.getPlayerData(playerId).getDribbles()).orElse(0) + 1);
    }

    private static void applyDribbleTime(Event event, Shot shot) {
        shot.setDribbleTime(parseNumber(event.getValue("com.miletor.shared.equipment.extra.VALUE").toString()));
    }

    /**
     * Null-safe read used when dribbles are summed at SESSION_ENDED: a missing PlayerData or a
     * null count counts as 0.
     */
    private static int countDribbles(PlayerData p) {

        if (p == null) {
            return 0;
        }

        Integer dribbles = p.getDribbles();

        if (dribbles == null) {
            return 0;
        }

        return dribbles;
    }

    /**
     * Writes the inclination into every locally joined player's data and then stores the session
     * once. A session with no joined players is neither changed nor stored.
     */
    private void updateInclination(Double inclination, String sessionId, Session session) {

        Set set = getJoinedPlayers(session.getIdentifier());

        if (set.isEmpty()) {
            return;
        }

        set.forEach(
            (pId) -> setInclinationFor(session, inclination, (String) pId)
        );

        getPersistenceService().store(session);

    }

    /**
     * Sets both coordinates on the player's data. The caller stores the session after all players
     * are updated.
     */
    private static void setLocationFor(Session session, Double latitude, Double longitude, String playerId) {

        session.getPlayerData(playerId).setLatitude(latitude);
        session.getPlayerData(playerId).setLongitude(longitude);

    }

    /**
     * Same pattern as updateInclination: update each joined player, then make one store, skipping
     * sessions without joined players.
     */
    private void updateLocation(Double latitude, Double longitude, String sessionId, Session session) {

        Set set = getJoinedPlayers(session.getIdentifier());

        if (set.isEmpty()) {
            return;
        }

        set.forEach(
            (playerId) -> setLocationFor(session, latitude, longitude, (String) playerId)
        );

        getPersistenceService().store(session);
    }

    /**
     * Same pattern for the current venue id.
     */
    private void updateVenue(String venueId, String sessionId, Session session) {

        Set set = getJoinedPlayers(session.getIdentifier());

        if (set.isEmpty()) {
            return;
        }

        set.forEach(
            (playerId) -> setVenueFor(session, venueId, (String) playerId)
        );

        getPersistenceService().store(session);
    }

    /**
     * Builds a complete shot in one step from the basketball extras. Missing values take defaults:
     * points 0; distance, release time, entry angle and shot type NaN; swish, release angle,
     * velocity and flight time 0; bank and make false; time and scoreboard 0. Missing key fields
     * are also recorded as the Crashlytics custom value "null" for crash context. Nothing happens
     * without a session or when persistOnGameEvents is false.
     */
    private void handleShotClassified(Session session, Object uuid, Event event) {

        if (session == null) {
            return;
        }

        if (persistOnGameEvents == false) {
            return;
        }

        // Tags any later crash report with the shot being processed.
        Crashlytics.setCustomValue("shotId", uuid.toString());

        int points = 0;
        if (event.getValue("com.miletor.basketball.extra.POINTS") == null) {
            Crashlytics.setCustomValue("com.miletor.basketball.extra.POINTS", "null");
        }
        else {
            // Parsed as a float and truncated: "2.0" gives 2, "2.9" gives 2.
            points = (int) Float.parseFloat(event.getValue("com.miletor.basketball.extra.POINTS").toString());
        }

        String shooter = null;
        if (event.getValue("com.miletor.basketball.extra.SHOOTER") == null) {
            Crashlytics.setCustomValue("com.miletor.basketball.extra.SHOOTER", "null");
        }
        else {
            shooter = event.getValue("com.miletor.basketball.extra.SHOOTER").toString();
        }

        double distance = Double.NaN;
        if (event.getValue("com.miletor.basketball.extra.DISTANCE") == null) {
            Crashlytics.setCustomValue("com.miletor.basketball.extra.DISTANCE", "null");
        }
        else {
            distance = parseNumber(event.getValue("com.miletor.basketball.extra.DISTANCE").toString());
        }

        double releaseTime = Double.NaN;
        if (event.getValue("com.miletor.basketball.extra.RELEASETIME") == null) {
            Crashlytics.setCustomValue("com.miletor.basketball.extra.RELEASETIME", "null");
        }
        else {
            releaseTime = parseNumber(event.getValue("com.miletor.basketball.extra.RELEASETIME").toString());
        }

        double swish = 0;
        if (event.getValue("com.miletor.basketball.extra.SWISH") != null) {
            swish = parseNumber(event.getValue("com.miletor.basketball.extra.SWISH").toString());
        }

        double releaseAngle = 0;
        if (event.getValue("com.miletor.basketball.extra.RELEASEANGLE") != null) {
            releaseAngle = parseNumber(event.getValue("com.miletor.basketball.extra.RELEASEANGLE").toString());
        }

        double entryAngle = Double.NaN;
        if (event.getValue("com.miletor.basketball.extra.ENTRYANGLE") != null) {
            entryAngle = parseNumber(event.getValue("com.miletor.basketball.extra.ENTRYANGLE").toString());
        }

        double velocity = 0;
        if (event.getValue("com.miletor.basketball.extra.VELOCITY") != null) {
            velocity = parseNumber(event.getValue("com.miletor.basketball.extra.VELOCITY").toString());
        }

        double time = 0;
        if (event.getValue("com.miletor.basketball.extra.FLIGHTTIME") != null) {
            time = parseNumber(event.getValue("com.miletor.basketball.extra.FLIGHTTIME").toString());
        }

        boolean bank = false;
        if (event.getValue("com.miletor.basketball.extra.BANK") != null) {
            bank = parseFlag(event.getValue("com.miletor.basketball.extra.BANK").toString());
        }

        double shotType = Double.NaN;
        if (event.getValue("com.miletor.basketball.extra.SHOTTYPE") == null) {
            Crashlytics.setCustomValue("com.miletor.basketball.extra.SHOTTYPE", "null");
        }
        else {
            shotType = parseNumber(event.getValue("com.miletor.basketball.extra.SHOTTYPE").toString());
        }

        String equipment = null;
        if (event.getValue("com.miletor.basketball.extra.BALL") == null) {
            Crashlytics.setCustomValue("com.miletor.basketball.extra.BALL", "null");
        }
        else {
            equipment = event.getValue("com.miletor.basketball.extra.BALL").toString();
        }

        long date = 0;
        if (event.getValue("com.miletor.basketball.extra.TIME") == null) {
            Crashlytics.setCustomValue("com.miletor.basketball.extra.TIME", "null");
        }
        else {
            // Treated as an offset that initShot adds to the session date: "2500" becomes 2500.0
            // and then 2500L.
            date = parseNumber(event.getValue("com.miletor.basketball.extra.TIME").toString()).longValue();
        }

        int sessionTime = 0;
        if (event.getValue("com.miletor.basketball.extra.SCOREBOARD") == null) {
            Crashlytics.setCustomValue("com.miletor.basketball.extra.SCOREBOARD", "null");
        }
        else {
            // Integer.parseInt is strict, so "12" works but "12.0" throws NumberFormatException.
            sessionTime = Integer.parseInt(event.getValue("com.miletor.basketball.extra.SCOREBOARD").toString());
        }

        boolean make = false;
        Object obj = event.getValue("com.miletor.basketball.extra.MAKE");
        if (obj == null) {
            Crashlytics.setCustomValue("com.miletor.basketball.extra.MAKE", "null");
        }
        else {
            make = parseFlag(obj.toString());
        }

        int height;

        obj = event.getValue("com.miletor.basketball.extra.HEIGHT");

        // Without a HEIGHT extra, the shooter's stored height is used, falling back to 180 when
        // the player or the height is missing.
        if (obj == null) {
            Crashlytics.setCustomValue("com.miletor.basketball.extra.HEIGHT", "null");
            Player player = getPersistenceService().get(shooter, Player.class);
            if (player == null || player.getHeight() == null) {
                height = 180;
            }
            else {
                height = player.getHeight();
            }
        }
        else {
            height = Integer.parseInt(obj.toString());
        }

        List<String> feedback = null;

        obj = event.getValue("com.miletor.basketball.extra.FEEDBACK");

        if (obj != null) {
            // Comma-separated: "a,b" gives ["a", "b"]. The list is fixed-size because it comes
            // from Arrays.asList.
            feedback = java.util.Arrays.asList(obj.toString().split(","));
        }

        boolean ignored = false;
        // True only when IGNORED is present and parseFlag accepts it ("1" or "true").
        if (event.getValue("com.miletor.basketball.extra.IGNORED") != null && parseFlag(event.getValue("com.miletor.basketball.extra.IGNORED").toString())) {
            ignored = true;
        }

        // Position is stored only when X is present. Y is then read unconditionally, so it must
        // come with X.
        if (event.getValue("com.miletor.basketball.extra.X") != null) {
            double x = parseNumber(event.getValue("com.miletor.basketball.extra.X").toString());
            double y = parseNumber(event.getValue("com.miletor.basketball.extra.Y").toString());
            storeShot(session, uuid.toString(), ignored, points, shooter, height, equipment, date, sessionTime, distance, releaseTime, releaseAngle, entryAngle, swish, shotType, time, velocity, bank, make, feedback, x, y);
        }
        else {
            // Same shot without coordinates; storeShotWithoutPosition passes null x and y.
            storeShotWithoutPosition(session, uuid.toString(), ignored, points, shooter, height, equipment, date, sessionTime, distance, releaseTime, releaseAngle, entryAngle, swish, shotType, time, velocity, bank, make, feedback);
        }
    }

    /**
     * Null gives false and "1" gives true. Anything else goes to Boolean.parseBoolean, so "TRUE"
     * is true and "0", "yes" and "" are false.
     */
    protected static boolean parseFlag(String val) {
        if (val == null) {
            return false;
        }
        if (val.equalsIgnoreCase("1")) {
            return true;
        }
        else {
            return Boolean.parseBoolean(val);
        }
    }

    /**
     * Null gives null, and "nan" in any case gives NaN. Other text goes to Double.parseDouble,
     * which throws NumberFormatException on non-numeric input.
     */
    protected static Double parseNumber(String val) {
        if (val == null) {
            return null;
        }
        if (val.equalsIgnoreCase("nan")) {
            return Double.NaN;
        }
        else {
            return Double.parseDouble(val);
        }
    }

    /**
     * Clear current models for session.
     *
     * @param id the id.
     */

    private void forgetSession(String id) {

        // Drops the session, its state and its joined players. Cached shots in shotsByUuid and the
        // persistenceDisabled entry are left in place.
        sessionsById.remove(id);
        sessionStates.remove(id);
        joinedPlayers.remove(id);
    }

    /**
     * Records the current device's player id as deviceOwner on each joined player's data, read
     * fresh from the persistence service, then stores the session once.
     */
    private void updateDeviceOwner(Session session) {
        String id = getPersistenceService().getCurrentPlayer().getIdentifier();

        final Set set = getJoinedPlayers(session.getIdentifier());

        if (set.isEmpty()) {
            return;
        }

        set.forEach(
            (player) -> setDeviceOwnerFor(session, id, (String) player)
        );

        getPersistenceService().store(session);

    }

    /**
     * The offset is in milliseconds: the raw offset plus the DST savings if DST applies right now.
     * For example, 3600000 raw plus 3600000 DST gives 7200000 in summer and 3600000 in winter.
     */
    private void updateTimezone(Session session) {

        TimeZone tz = TimeZone.getDefault();
        long diff = tz.inDaylightTime(new Date()) ? tz.getDSTSavings() : 0;
        long timezone = tz.getRawOffset() + diff;

        Set set = getJoinedPlayers(session.getIdentifier());

        if (set.isEmpty()) {
            return;
        }

        set.forEach(
            (player) -> setTimezoneFor(session, timezone, (String) player)
        );

        getPersistenceService().store(session);

    }

    /**
     * Sets the make flag, attaches the shot to its session and stores the shot, then the session,
     * then evicts the shot from shotsByUuid. A shot without a session is neither stored nor
     * evicted.
     */
    protected void finalizeShot(Shot shot, boolean make) {

        if (shot == null || shot.getSession() == null) {
            Log.warn(TAG, "Can't finalize shot, shot does not exist");
            return;
        }

        Session session = shot.getSession();
        Log.debug(TAG, "Storing shot " + shot.getIdentifier() + " in session: " + session.getIdentifier());

        shot.setMake(make);
        session.addShot(shot);

        getPersistenceService().store(shot);

        getPersistenceService().store(session);

        // A miss here only logs a warning; the shot has already been stored.
        Shot removedShot = shotsByUuid.remove(shot.getIdentifier());

        if (removedShot == null) {
            Log.warn(TAG, "Can't remove shot from local cache, shot " + shot.getIdentifier() + " does not exist");
        } else {
            Log.debug(TAG, "Removed shot from local cache "+shot.getIdentifier());
        }

    }

    /**
     * The shot date is the session date plus the offset: a session date of 1,000,000 ms and an
     * offset of 2,500 give 1,002,500. The session and its date must be non-null, and
     * SESSION_STARTED sets that date only on the owner's device.
     */
    protected void initShot(Shot shot, long date, int scoreboardTime, int points, double distance) {

        if (shot == null) {
            return;
        }

        Session session = shot.getSession();

        Date shotDate = new Date(session.getDate().getTime() + date);

        shot.setDate(shotDate);
        shot.setSessionTime(scoreboardTime);
        shot.setPoints(points);
        shot.setDistance(distance);
    }

    /**
     * Looks up the player and returns null if the session or player is missing. Adds the player to
     * the session if no player there has the same id, then creates the Shot through newInstance,
     * fills in date, equipment, player and session, and caches it under id for the equipment
     * handlers and finalizeShot.
     */
    protected Shot createShot(Session session, String id, int points, String playerId, String ball, boolean cancel) {

        Shot shot;

        if (session == null) {
            return null;
        }

        Player player = getPersistenceService().get(playerId, Player.class);

        if (player == null) {
            Log.error(TAG, "Current session has only " + session.getPlayers() + " players, could't find a player with id " + playerId);
            return null;
        }

        boolean isPlayerExists = false;

        for (Player p : session.getPlayers()) {
            if (p.getIdentifier().equals(playerId)) {
                isPlayerExists = true;
            }
        }

        if (isPlayerExists == false) {
            Log.debug(TAG, "Added player " + playerId + " to session");
            session.addPlayer(player);
        }

        Log.error(TAG, "Current session " + session.getPlayers().size() + " players");

        // The "$playerId" entry is handed to newInstance together with the shot id.
        Map matchers = new HashMap<>();
        matchers.put("$playerId", player.getIdentifier());

        shot = getPersistenceService().newInstance(Shot.class, id, matchers, null);

        // Creation time. storeShot overwrites it through initShot, while shots from equipment
        // events keep it.
        shot.setDate( new Date() );
        shot.setEquipment( getPersistenceService().get(ball, Equipment.class) );
        shot.setPlayer(player);
        shot.setSession(session);
        shotsByUuid.put(id, shot);

        return shot;
    }



    /**
     * Handle equipment events.
     *
     * @param event the miletor session event.
     */

    @Override
    protected void onEquipmentSessionEvent( final Event event ) {

        // Resolves the target session from SESSION_UUID. If that fails and exactly one session is
        // active, that session is used; with zero or several sessions the event is dropped.
        Object sessionUuid = event.getValue("com.miletor.basketball.extra.SESSION_UUID");
        Session session = sessionsById.get(sessionUuid);
        final String action = event.getAction();
        final boolean isDribble = Arrays.asList("com.miletor.shared.equipment.action.DRIBBLE").contains(action);

        // When game events drive persistence, only dribbles are counted here, because shot data
        // arrives through SHOT_CLASSIFIED instead.
        if (persistOnGameEvents && !isDribble) {
            Log.debug(TAG, "persistOnGameEvents is set to true, returning");
            return;
        }

        if (session == null) {
            if (sessionsById.size() == 1) {
                session = sessionsById.values().stream().findFirst().get();
            } else {
                Log.debug(TAG, "Could not find session with id: " + sessionUuid + " for equipment event " + event.getAction());
                return;
            }
        }

        // Effectively final copy so the lambdas below can capture the resolved session.
        final Session targetSession = session;

        Object uuid = event.getValue("com.miletor.shared.equipment.extra.UUID");
        // Looks up the shot by the equipment UUID. When it is absent, every per-field case below
        // does nothing.
        Optional<Shot> optional = Optional.ofNullable(shotsByUuid.get(uuid));

        if (optional.isPresent() == false && isDribble == false) {
            Log.debug(TAG, "No shot found for action: " + event.getAction());
        }

        switch (action) {
            case "com.miletor.shared.equipment.action.SHOT":
                optional.ifPresent(
                    (shot) -> applyDistance(event, shot)
                );
                break;
            case "com.miletor.shared.equipment.action.SWISH":
                optional.ifPresent(
                    (shot) -> applyPerfect(event, shot)
                );
                break;
            case "com.miletor.shared.equipment.action.BANK_SHOT":
                optional.ifPresent(
                    (shot) -> applyBank(event, shot)
                );
                break;
            case "com.miletor.shared.equipment.action.FLIGHT_TIME":
                optional.ifPresent(
                    (shot) -> applyFlightTime(event, shot)
                );
                break;
            case "com.miletor.shared.equipment.action.VELOCITY":
                optional.ifPresent(
                    (shot) -> applyVelocity(event, shot)
                );
                break;
            case "com.miletor.shared.equipment.action.RELEASE_TIME":
                optional.ifPresent(
                    (shot) -> applyReleaseTime(event, shot)
                );
                break;
            case "com.miletor.shared.equipment.action.RELEASE_ANGLE":
                optional.ifPresent(
                    (shot) -> applyReleaseAngle(event, shot)
                );
                break;
            case "com.miletor.shared.equipment.action.SHOT_TYPE":
                optional.ifPresent(
                    (shot) -> applyShotType(event, shot)
                );
                break;
            case "com.miletor.shared.equipment.action.MAKE":
                // MAKE stores and evicts the shot, so measurements that arrive after it are not
                // applied.
                optional.ifPresent(
                    (shot) -> applyMake(event, shot)
                );
                break;
            case "com.miletor.shared.equipment.action.SHOT_CANCELLED":
                // Removes the shot from the session, from persistence and from the cache.
                optional.ifPresent(
                    (shot) -> cancelShot(targetSession, shot)
                );
                break;
            case "com.miletor.shared.equipment.action.DRIBBLE":
                // The session-wide count always goes up. Per-player counts go up only for locally
                // joined players, and with none the method simply returns.
                targetSession.setDribbles(Optional.ofNullable(targetSession.getDribbles()).orElse(0) + 1);
                Set dribbleSet = getJoinedPlayers(targetSession.getIdentifier());

                if (dribbleSet.isEmpty()) {
                    return;
                }

                dribbleSet.forEach(
                    (pId) -> countDribble(targetSession, (String) pId)
                );

                break;
            case "com.miletor.shared.equipment.action.DRIBBLE_TIME":

                optional.ifPresent(
                    (shot) -> applyDribbleTime(event, shot)
                );

                break;
            case "com.miletor.shared.equipment.action.LOCATION_X":
                optional.ifPresent(
                    (shot) -> applyX(event, shot)
                );
                break;
            case "com.miletor.shared.equipment.action.LOCATION_Y":
                optional.ifPresent(
                    (shot) -> applyY(event, shot)
                );
                break;
            case "com.miletor.shared.equipment.action.SHOT_TAKEN":

                // Starts a shot keyed by the equipment UUID, with the ball id from EQUIPMENT and
                // the shooter id from VALUE. All three extras must be present, because each is
                // read with toString.
                String ball = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT").toString();
                String shooter = event.getValue("com.miletor.shared.equipment.extra.VALUE").toString();

                int defaultPoints = 2;
                createShot(targetSession, uuid.toString(), defaultPoints, shooter, ball, false);
                break;

        }

    }

    @Override
    protected void onGameEvent( final Event event) {

        // Only GAME_ENDED and SHOT_CLASSIFIED do anything; the other subscribed game actions fall
        // to default. A missing session is only logged, because handleShotClassified and
        // updateScore each handle null themselves.
        Object shotUuid = event.getValue("com.miletor.basketball.extra.UUID");
        Shot shot = shotsByUuid.get(shotUuid);

        Object sessionUuid = event.getValue("com.miletor.basketball.extra.SESSION_UUID");
        Session session = sessionsById.get(sessionUuid);

        if (session == null) {
            Log.debug(TAG, "Could not find session with id: " + sessionUuid + " for game event" +event.getAction() );
        }

        switch (event.getAction()) {

            case "com.miletor.basketball.action.GAME_ENDED":
                updateScore(event);
                break;
            case "com.miletor.basketball.action.SHOT_CLASSIFIED":
                handleShotClassified(session, shotUuid, event);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onLocationEvent( final Event event) {

        // Each update fans out to every active session. Latitude, longitude and inclination are
        // cast to Double, so other number types fail with ClassCastException.
        switch (event.getAction()) {
            case "com.miletor.shared.services.action.CURRENT_VENUE_UPDATED":
                broadcastVenue(event.getValue("com.miletor.shared.services.extra.VENUE_ID").toString());
                break;
            case "com.miletor.shared.services.action.LOCATION_UPDATED":
                broadcastLocation((Double) event.getValue("com.miletor.shared.services.extra.LATITUDE"), (Double) event.getValue("com.miletor.shared.services.extra.LONGITUDE"));
                break;
            case "com.miletor.shared.services.action.INCLINATION_UPDATED":
                broadcastInclination((Double) event.getValue("com.miletor.shared.services.extra.INCLINATION"));
                break;
            default:
                break;
        }

    }

    @Override
    protected void onPersistenceStoreEvent(Event event) {

        // Finalization needs three things: the object id is an active session, its state is
        // SESSION_ENDED, and the stored object is a Session. The store made at the end of a kept
        // SESSION_ENDED satisfies this.
        String sessionId = (String) event.getValue("com.miletor.shared.services.extra.OBJECT_ID");
        Session s = sessionsById.get(sessionId);
        Object objectType = event.getValue("com.miletor.shared.services.extra.OBJECT_TYPE");

        if (s == null) {
            Log.debug(TAG, "onPersistenceStoreEvent sessionId: " + sessionId + ", uuid: " + sessionId + ", type: " + objectType + ", current session is null, state: " + sessionStates.get(sessionId));
            return;
        } else if ("com.miletor.basketball.action.SESSION_ENDED".equals(sessionStates.get(sessionId)) == false) {
            Log.debug(TAG, "onPersistenceStoreEvent sessionId: " + sessionId + ", uuid: " + sessionId + ", type: " + objectType + ", session state not ended, state: " + sessionStates.get(sessionId));
            return;
        }

        Log.debug(TAG, "onPersistenceStoreEvent sessionId: " + sessionId + ", uuid: " + sessionId + ", type: " + objectType);

        switch (event.getAction()) {
            case "com.miletor.shared.services.action.PERSISTENCE_STORE_UPDATED":
                if (sessionSimpleName.equals(objectType) == false) { return; }
                if (s.getIdentifier().equals(sessionId) == false) { return; }

                Map<String, Object> ev = new HashMap<>();

                ev.put("com.miletor.basketball.extra.SESSION_UUID", s.getIdentifier());
                ev.put("com.miletor.basketball.extra.DATE", lastEventDate);

                // Announces the finished session with the date captured at SESSION_ENDED, then
                // forgets it, so later store updates for the same id stop at the null check above.
                eventService.fireEvent(eventService.createEvent("com.miletor.basketball.category.SESSION_EVENT", "com.miletor.basketball.action.SESSION_FINALIZED", ev));
                forgetSession(sessionId);

                break;

        }

    }

    /**
     * Handles session events.
     *
     * @param event the miletor session event.
     */

    @Override
    protected void onSessionEvent( final Event event ) {

        // Dispatches the session lifecycle. The session is looked up once up front, so cases that
        // create or forget it see the earlier state.
        String uuid = (String) event.getValue("com.miletor.basketball.extra.SESSION_UUID");
        String module = (String) event.getValue("com.miletor.basketball.extra.GAME");
        Session s = sessionsById.get(uuid);

        switch (event.getAction()) {
            case "com.miletor.basketball.action.SESSION_START":

                // Recorded before the player check, so the state is kept even when the method
                // returns for a missing player.
                sessionStates.put(uuid, "com.miletor.basketball.action.SESSION_START");

                currentPlayer = getPersistenceService().getCurrentPlayer();

                // Pending shots are cleared only when no session is active, so another session's
                // unfinished shots survive a new start.
                if (sessionsById.isEmpty()) {
                    Log.debug(TAG, "Clearing current shots as there are no current sessions");
                    shotsByUuid.clear();
                }

                if (currentPlayer == null) {
                    Log.error(TAG, "No player.");
                    return;
                }


                Object obj = event.getValue("com.miletor.basketball.extra.PERSISTENCE");
                if (obj == Boolean.FALSE || (event.getValue("com.miletor.basketball.extra.PERSISTENCE") != null && "0".equals(event.getValue("com.miletor.basketball.extra.PERSISTENCE").toString()))) {
                    persistenceDisabled.put(uuid, false);
                    Log.debug(TAG, "Persistence is turned off for session " + uuid);
                }

                // When joining, the stored session is tracked as is and its owner is left
                // unchanged. Otherwise this device becomes the owner: it sets a short id and
                // owner, lets the subclass configure the session, and stores it.
                if (event.getValue("com.miletor.basketball.extra.JOINING") != null) {
                    Log.debug(TAG, "Current player is " + currentPlayer.getIdentifier() + ", joining session: " + uuid);
                    Session session = getPersistenceService().get(uuid, Session.class);
                    sessionsById.put(uuid, session);
                 }
                else {
                    Log.debug(TAG, "Current player is " + currentPlayer.getIdentifier() + ", creating a new session: " + uuid);
                    Session session = getPersistenceService().get(uuid, Session.class);
                    // The short id is the hex form of the UUID's hashCode; a hashCode of -1 gives
                    // "ffffffff". UUID.fromString throws IllegalArgumentException if uuid is not
                    // in UUID form.
                    session.setShortIdentifier(Integer.toHexString(UUID.fromString(uuid).hashCode()));
                    session.setOwner(currentPlayer.getIdentifier());
                    initSession(session);
                    getPersistenceService().store(session);
                    sessionsById.put(uuid, session);
                }
                break;

            case "com.miletor.basketball.action.SESSION_STARTED":

                if (currentPlayer == null) {
                    Log.error(TAG, "com.miletor.basketball.action.SESSION_STARTED: current player is null");
                    return;
                }

                if (s == null) {
                    Log.error(TAG, "com.miletor.basketball.action.SESSION_STARTED: session " + uuid + " is null");
                    return;
                }

                // EQUIPMENT_UUID may be a single id string or a collection of id strings.
                Object equipmentUuids = event.getValue("com.miletor.basketball.extra.EQUIPMENT_UUID");
                List<String> uuids = new ArrayList<>();

                if (equipmentUuids instanceof String) {
                    uuids.add(equipmentUuids.toString());
                }
                else {
                    uuids.addAll((Collection<? extends String>) equipmentUuids);
                }

                sessionStates.put(uuid, "com.miletor.basketball.action.SESSION_STARTED");
                Log.debug(TAG, "Started session: " + uuid);

                // Only the owner writes the settings. DATE must be a boxed long for the cast, and
                // court type and difficulty default to 1 and submodule to 0 when absent.
                if (s.getOwner().equals(currentPlayer.getIdentifier())) {
                    s.setDate(new Date((long) event.getValue("com.miletor.basketball.extra.DATE")));

                    if (event.getValue("com.miletor.basketball.extra.COURT_TYPE") != null) {
                        s.setCourtType(Integer.parseInt(event.getValue("com.miletor.basketball.extra.COURT_TYPE").toString()));
                    } else {
                        s.setCourtType(1);
                    }

                    if (event.getValue("com.miletor.basketball.extra.DIFFICULTY") != null) {
                        s.setDifficulty(Integer.parseInt(event.getValue("com.miletor.basketball.extra.DIFFICULTY").toString()));
                    } else {
                        s.setDifficulty(1);
                    }

                    s.setModule(module);

                    if (event.getValue("com.miletor.basketball.extra.SUBMODULE") != null) {
                        s.setSubmodule(Integer.parseInt(event.getValue("com.miletor.basketball.extra.SUBMODULE").toString()));
                    } else {
                        s.setSubmodule(0);
                    }

                    s.setChallengeId((String)event.getValue("com.miletor.basketball.extra.CHALLENGE_ID"));

                }

                for (String id : uuids) {
                    // Each equipment item is fetched through a callback. A found item is added and
                    // the session stored again; a missing one is only logged.
                    getPersistenceService().get(id, Equipment.class, new PersistenceService.Callback() {

                        @Override
                        public void onCompleted(List result) {
                            if (result == null || result.size() == 0) {
                                Log.error(TAG, "Equipment " + id + " not found.");
                            } else {
                                s.addEquipment((Equipment) result.get(0));
                                getPersistenceService().store(s);
                            }
                        }
                    });
                }
                break;

            case "com.miletor.basketball.action.JOINED_SESSION":

                // Only LOCAL joins are tracked; other modes change nothing here.
                if ("LOCAL".equals((String)event.getValue("com.miletor.basketball.extra.JOINING_MODE"))) {

                    // Creates a mutable set on the first join and reuses it on later joins, so
                    // repeated player ids collapse. PLAYERS must be a collection of id strings.
                    Set<String> joinedPlayers = this.joinedPlayers.computeIfAbsent(uuid, SessionDataPersisterModule::createPlayerSet);

                    joinedPlayers.addAll((Collection)event.getValue("com.miletor.basketball.extra.PLAYERS"));

                    getJoinedPlayers(uuid).forEach(
                        (playerId) -> addPlayerToSession(s, (String) playerId)
                    );

                    // Stamps the device owner and timezone on every joined player. Each call
                    // stores the session.
                    updateDeviceOwner(s);
                    updateTimezone(s);
                }

                break;

            case "com.miletor.basketball.action.SESSION_ABORTED":

                // Ignored for unknown or already ended sessions. Only the owner's session with no
                // shots is removed from memory and persistence; otherwise it stays tracked.
                // currentPlayer must be set at this point.
                if (s == null) {
                    Log.debug(TAG, "Can't remove session " + uuid + ", session is null");
                    return;
                }
                if ("com.miletor.basketball.action.SESSION_ENDED".equals(sessionStates.get(uuid))) {
                    return;
                }
                else if (s.getOwner().equals(currentPlayer.getIdentifier()) && s.getShots().isEmpty()) {
                    Log.debug(TAG, "Removing session " + s.getIdentifier() + " due to " + event.getValue("com.miletor.basketball.extra.REASON"));
                    sessionsById.remove(s.getIdentifier());

                    this.joinedPlayers.remove(s.getIdentifier());

                    getPersistenceService().remove(s);
                }
                break;
            case "com.miletor.basketball.action.SESSION_ENDED":

                sessionStates.put(uuid, "com.miletor.basketball.action.SESSION_ENDED");

                // With exactly one active session, every cached shot that has an id is deleted
                // from persistence as unclassified. Those shots stay in shotsByUuid until a later
                // SESSION_START with no active session clears it. With two or more sessions
                // nothing is deleted.
                for (Shot shot : shotsByUuid.values()) {
                    if (shot.getIdentifier() == null) {
                        continue;
                    }
                    if (sessionsById.size() == 1) {
                        Log.debug(TAG, "Removing shot " + shot.getIdentifier() + " as it has not been classified by session end");
                        getPersistenceService().remove(shot);
                    }
                }

                // For an unknown session, a missing player or a session owned by someone else,
                // only the state entries are dropped. A session with a null owner goes on as if
                // owned.
                if (s == null) {
                    sessionStates.remove(uuid);
                    persistenceDisabled.remove(uuid);
                    return;
                }

                if (currentPlayer == null) {
                    sessionStates.remove(uuid);
                    persistenceDisabled.remove(uuid);
                    return;
                }
                if (s.getOwner() != null && s.getOwner().equals(currentPlayer.getIdentifier()) == false) {
                    sessionStates.remove(uuid);
                    persistenceDisabled.remove(uuid);
                    return;
                }
                int shots = s.getShots() == null ? 0 : s.getShots().size();
                // Total dribbles across all player data, with missing counts counted as 0.
                int dribbles = s.getPlayerData() == null ? 0 : s.getPlayerData().values().stream().mapToInt(SessionDataPersisterModule::countDribbles).sum();

                GameModule gameModule = s.getGameModule();
                boolean isDribblesOnly = gameModule != null ? gameModule.isStoreDribblesOnly() : false;

                Log.debug(TAG, shots + " shot attempts and " + dribbles + " dribbles in session " + s.getIdentifier());

                // A session is discarded when it has no shots, unless its module stores dribbles
                // only and some were counted. For example, 0 shots and 12 dribbles is kept in a
                // dribbles-only module but removed otherwise.
                if (shots == 0 && (isDribblesOnly == false || dribbles == 0)) {
                    Log.debug(TAG, "Removing session " + s.getIdentifier() + " at session end due to no shots");

                    // The session is forgotten before the abort is fired. If that SESSION_ABORTED
                    // comes back to this module, it finds no session and only logs. lastEventDate
                    // still holds the previous value here.
                    forgetSession(uuid);

                    Map<String, Object> data = new HashMap<>();

                    data.put("com.miletor.basketball.extra.SESSION_UUID", s.getIdentifier());
                    data.put("com.miletor.basketball.extra.DATE", lastEventDate);

                    eventService.fireEvent(eventService.createEvent("com.miletor.basketball.category.SESSION_EVENT", "com.miletor.basketball.action.SESSION_ABORTED", data));

                    getPersistenceService().remove(s);

                } else {
                    // A kept session gets its end date and duration. The state stays
                    // SESSION_ENDED, so the store update that follows this store can finalize it.
                    lastEventDate = Long.parseLong(event.getValue("com.miletor.basketball.extra.DATE").toString());
                    s.setDuration(Integer.parseInt(event.getValue("com.miletor.basketball.extra.DURATION").toString()));

                    getPersistenceService().store(s);
                }

                break;


        }

    }

    /**
     * Creates the shot, sets date and scoreboard time from the offsets, copies the measurements
     * and finalizes it. A NaN entry angle, null feedback or null x leaves that field unset, and y
     * is set only together with x.
     */
    @SuppressWarnings("ParameterNumber")
    protected void storeShot(Session session, String uuid, boolean ignored, int points, String shooter, int height, String equipment, long date, int sessionTime, double distance, double releaseTime, double releaseAngle, double entryAngle, double swish, double shotType, double flightTime, double velocity, boolean bank, boolean make, List<String> feedback, Double x, Double y) {

        Shot shot = createShot(session, uuid, points, shooter, equipment, true);

        if (shot == null) {
            return;
        }

        initShot(shot, date, sessionTime, points, distance);

        shot.setIgnored(ignored);
        shot.setPerfect(swish);
        shot.setReleaseTime(releaseTime);
        shot.setAngle(releaseAngle);

        if (!Double.isNaN(entryAngle)) {
            shot.setEntryAngle(entryAngle);
        }

        shot.setType(shotType);
        shot.setHeight(height);
        shot.setBank(bank);
        shot.setVelocity(velocity);
        shot.setFlightTime(flightTime);

        if (feedback != null) {
            shot.setFeedback(feedback);
        }

        if (x != null) {
            shot.setX(x);
            shot.setY(y);
        }

        finalizeShot(shot, make);

    }

    @SuppressWarnings("ParameterNumber")
    protected void storeShotWithoutPosition(Session session, String uuid, boolean ignored, int points, String shooter, int height, String equipment, long date, int sessionTime, double distance, double releaseTime, double releaseAngle, double entryAngle, double swish, double shotType, double flightTime, double velocity, boolean bank, boolean make, List<String> feedback) {
        // Forwards with null coordinates, so storeShot skips position.
        storeShot(session, uuid, ignored, points, shooter, height, equipment, date, sessionTime, distance, releaseTime, releaseAngle, entryAngle, swish, shotType, flightTime, velocity, bank, make, feedback, null, null);

    }

    /**
     * Detaches the shot from the session, deletes it from persistence and evicts it from the
     * cache. session must be non-null when a shot is given.
     */
    protected void removeCancelledShot(Session session, Shot shot) {

        if (shot == null) {
            Log.debug(TAG, "Didn't find cancelled shot.");
            return;
        }

        Log.debug(TAG, "Removing cancelled shot " + shot.getIdentifier());

        session.removeShot(shot);

        getPersistenceService().remove(shot);
        shotsByUuid.remove(shot.getIdentifier());
    }

    /**
     * Sets the score text on the tracked session only. It stores nothing here, and a missing score
     * or session leaves everything unchanged.
     */
    protected void updateScore(Event event) {

        Object uuid = event.getValue("com.miletor.basketball.extra.SESSION_UUID");

        Session session = sessionsById.get(uuid);

        Object obj = event.getValue("com.miletor.basketball.extra.SCORE");

        if (obj == null) {
            return;
        }

        if (session == null) {
            return;
        }

        session.setScore(obj.toString());
    }

    private void cancelShot(Session session, Shot shot) {
        removeCancelledShot(session, shot);
    }

    /**
     * Mapping function for computeIfAbsent. The key is ignored and a fresh mutable set is
     * returned.
     */
    private static Set<String> createPlayerSet(String string) {
        return new HashSet<>();
    }

    /**
     * Adds the stored Player for this id to the session.
     */
    private void addPlayerToSession(Session session, String playerId) {
        session.addPlayer(getPersistenceService().get(playerId, Player.class));
    }

    /**
     * Like the other per-player setters, this needs getPlayerData to return an entry for the
     * player.
     */
    private static void setDeviceOwnerFor(Session session, String id, String player) {
        session.getPlayerData(player).setDeviceOwner(id);
    }

    private static void setInclinationFor(Session session, Double inclination, String playerId) {
        session.getPlayerData(playerId).setInclination(inclination);
    }

    private static void setTimezoneFor(Session session, long timezone, String player) {
        session.getPlayerData(player).setTimezone(timezone);
    }

    private static void setVenueFor(Session session, String venueId, String player) {
        session.getPlayerData(player).setVenueId(venueId);
    }

    /**
     * Applies the value to every active session; each session stores itself only if it has joined
     * players.
     */
    private void broadcastInclination(Double inclination) {

        sessionsById.forEach(
            (uuid, session) -> updateInclination(inclination, uuid, session)
        );
    }

    private void broadcastLocation(Double latitude, Double longitude) {

        sessionsById.forEach(
            (uuid, session) -> updateLocation(latitude, longitude, uuid, session)
        );

    }

    private void broadcastVenue(String venueId) {

        sessionsById.forEach(
            (uuid, session) -> updateVenue(venueId, uuid, session)
        );

    }


    @Override
    public List getActions(String category) {
        // Returns null for a category not in the map. The lists are fixed-size because they come
        // from Arrays.asList.
        return (List) actionsByCategory.get(category);
    }

    @Override
    public List getEventTypes() {
        // A fresh copy of the category names, so callers cannot change the map.
        return new ArrayList<>( actionsByCategory.keySet() );
    }

    /**
     * Getter for property `persistenceService`.
     *
     * @return Value of property `persistenceService`
     */

    protected PersistenceService getPersistenceService() {
        // Stays null until setPersistenceService is called.
        return persistenceService;
    }

    /**
     * Setter for property `persistOnGameEvents`.
     *
     * @param persistOnGameEvents Value to set for property `persistOnGameEvents`
     */

    public void setPersistOnGameEvents(boolean persistOnGameEvents) {
        // Switches shot building between SHOT_CLASSIFIED (true) and equipment events (false);
        // dribbles are counted either way.
        this.persistOnGameEvents = persistOnGameEvents;
    }

    /**
     * Setter for property `persistenceService`.
     *
     * @param persistenceService Value to set for property `persistenceService`
     */

    public void setPersistenceService( PersistenceService persistenceService ) {
        this.persistenceService = persistenceService;
    }

}
