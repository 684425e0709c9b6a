/*
 * Tracks sessions and their weekly progress for the UI. updateProgress makes one cloud function
 * call per week of a session; each reply fills that week's aggregate, ratio and reached flag, and
 * observers are notified once every week of the call has answered. The last finalized session id
 * is kept in memory and in settings under a key built from a prefix that loadLastSessionId must
 * set first. As an event listener it handles only the session finalized action, at background
 * priority.
 */
package com.miletor.shared.modules;

import com.miletor.shared.services.CloudFunctionsService;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventListener;
import com.miletor.shared.services.SettingsService;
import com.miletor.shared.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;


/**
 * This class uses external services to compute and advertise the status of each
 * active objectives, and provides an API that is meant for UI evaluate this
 * information.
 */
public abstract class SessionProgressModule extends EventListenerModule {
    /**
     * Maps each event category to the actions this listener handles; getActions and getEventTypes
     * both read from it.
     */
    private static final Map actionsByEvent;
    SettingsService settingsService;
    /**
     * Appended to the prefix to form the settings key, so prefix "p" gives the key "p.sessionId".
     */
    private final String sessionIdSuffix = ".sessionId";
    private final String logTag = SessionProgressModule.class.getSimpleName();
    String lastSessionId = null;
    long lastSyncTime = 0;
    Map<String, SessionInfo> sessions = new HashMap<>();

    static {
        Map m = new HashMap<>();
        m.put("com.miletor.basketball.category.SESSION_EVENT",
                Arrays.asList("com.miletor.basketball.action.SESSION_FINALIZED"));
        actionsByEvent = Collections.unmodifiableMap(m);
    }

    CloudFunctionsService cloudFunctions;
    private String preferenceKeyPrefix = null;

    private void applyWeekResult(SessionInfo.WeekProgress info,
                                 List doneIndices, int index, List result) {
        // Only the first element of the reply is read, as a map whose "agg" entry is the week's
        // aggregate.
        if (result != null && result.stream().findFirst().isPresent()) {
            Map answer = (Map) result.stream().findFirst().get();
            final double aggregate = ((Number) answer.get("agg")).doubleValue();
            info.aggregate = aggregate;

            final String targetValue = info.targetValue;
            final double targetVal = targetValue == null ? 1 : Double
                    .parseDouble(targetValue);
            // With agg 30 and target "40" the ratio is 0.75 and the week stays unreached; agg 50
            // gives 1.25 and sets reached, with a null target counting as 1.
            final double ratio = aggregate / targetVal;
            info.ratio = ratio;
            if (ratio >= 1) {
                info.reached = true;
            }
        }
        // Replies may finish on other threads, so marking and checking share one lock; an empty or
        // null reply still marks its week done.
        synchronized (doneIndices) {
            doneIndices.set(index, true);
            if (doneIndices.stream().allMatch(b -> isDone((Boolean) b))) {
                setChanged();
                notifyObservers();
            }
        }
    }

    private static boolean isDone(Boolean b) {
        return b;
    }

    private void requestWeek(SessionInfo session, List doneIndices, int index) {
        final SessionInfo.WeekProgress info = (SessionInfo.WeekProgress) session.weeks
                .get(index);
        // The reply arrives asynchronously and is handled by applyWeekResult with this week's
        // index.
        cloudFunctions.call("wsExtractByWeek", info.queryParams,
                o -> applyWeekResult(info, doneIndices, index, (List) o));
    }

    /**
     * Loads the state of the currently running session
     *
     * @param preferenceKeyPrefix from the {@link SettingsService}
     */
    protected void loadLastSessionId(String preferenceKeyPrefix) {
        // Kept so saveLastSessionId can build the same key later.
        this.preferenceKeyPrefix = preferenceKeyPrefix;
        Object raw = this.settingsService
                .settingForPreferenceKey(preferenceKeyPrefix + sessionIdSuffix);
        Log.debug(logTag, "Read last session id as " + raw);
        if (raw == null) {
            lastSessionId = null;
        } else {
            lastSessionId = raw.toString();
        }
    }

    /**
     * Clears the current log session from memory
     */
    protected void clearSession() {
        preferenceKeyPrefix = null;
        lastSessionId = null;
    }

    /**
     * Saves this session as the current log session to memory and the
     * SettingsService
     */
    public void saveLastSessionId(String value) {
        // Saves are dropped before loadLastSessionId sets the prefix or after clearSession resets
        // it.
        if (preferenceKeyPrefix == null) {
            return;
        }
        Log.debug(logTag, "Setting last session id to " + value);
        this.lastSessionId = value;
        this.settingsService.setPreferenceKey(
                preferenceKeyPrefix + sessionIdSuffix, value);
    }

    /**
     * Updates just the first session found whose date range contains now; sessions is a HashMap,
     * so with overlapping ranges which one is picked is not fixed.
     */
    public void updateActiveSession() {
        sessions.values().stream()
                .filter(SessionInfo::isActive).findFirst()
                .ifPresent(active -> updateSession(active));
    }

    public void updateProgress(String sessionId) {
        Log.debug(logTag, "updateProgress " + sessionId);
        final SessionInfo session = findSession(sessionId);
        final List doneIndices = new ArrayList<>();
        // One false flag per week; with zero weeks no call is made and observers are not notified.
        doneIndices.addAll(Collections.nCopies(session.weeks.size(), false));
        IntStream.range(0, session.weeks.size()).forEach(
                i -> requestWeek(session, doneIndices, i));
    }

    @Override
    protected void onSessionEvent(Event event) {
        // Runs the superclass handling before this listener's own.
        super.onSessionEvent(event);

        switch (event.getAction()) {
            case "com.miletor.basketball.action.SESSION_FINALIZED":
                // Stores the finalized session's id before observers are notified, so they can
                // read it through getLastSessionId.
                saveLastSessionId(event
                        .getValue("com.miletor.basketball.extra.SESSION_UUID")
                        .toString());
                setChanged();
                notifyObservers();
                break;
        }
    }

    private void updateSession(SessionInfo session) {
        updateProgress(session.sessionId);
    }

    public SessionInfo findSession(String id) {
        return sessions.get(id);
    }

    public String getLastSessionId() {
        return lastSessionId;
    }

    @Override
    public List getActions(String event) {
        return (List) actionsByEvent.get(event);
    }

    @Override
    public List getEventTypes() {
        // Returns a fresh list, so callers can change it without touching the shared map.
        return new ArrayList<>(actionsByEvent.keySet());
    }

    @Override
    public EventListener.Priority getPriority() {
        return EventListener.Priority.BACKGROUND;
    }

    public static class SessionInfo {
        public String sessionId;
        public String label;
        public String sessionType;
        public Date startDate;
        public Date endDate;
        public List weeks = new ArrayList<>();

        /**
         * Both bounds are inclusive, so a session whose end time equals now still counts as
         * active.
         */
        public Boolean isActive() {
            final Long now = new Date().getTime();
            if (startDate.getTime() <= now && endDate.getTime() >= now)
                return true;
            return false;
        }

        public static class WeekProgress {
            public String weekId;
            public Map queryParams;
            public String targetValue;
            public double aggregate = 0;
            public double ratio = 0;
            /**
             * Set only to true when a reply reaches the target and never reset here, so a later
             * lower ratio leaves it true.
             */
            public boolean reached = false;

        }
    }
}
