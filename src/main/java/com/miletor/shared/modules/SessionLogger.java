/*
 * Writes one log file per ball for a session, driven by events from the event service. A
 * session-start action records the start time. The first equipment-connected event for a ball id
 * opens a file named from that time and the id, keeps its writer and path under the id, and fires
 * a logging-started event. Each later event carrying the equipment extra is turned into text by
 * the reducer and written to that ball's file. A session end closes every writer, fires a
 * logging-ended event per ball and clears both maps.
 */
package com.miletor.shared.modules;

import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventListener;
import com.miletor.shared.services.EventService;
import com.miletor.shared.services.StorageService;
import com.miletor.shared.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SessionLogger implements EventListener {

    protected EventService eventService;

    protected StorageService storageService;

    protected Date sessionStart = null;

    protected String storageDir;

    private final static String logTag = "e6";

    /**
     * timestamp format that is part of the file name where the log file is stored.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss_SSS");


    /**
     * Writer and file path per ball id, added together in openLogFile and cleared together in
     * stopLogging; as concurrent maps they can be read and changed from several threads without an
     * outer lock.
     */
    private Map writers = new ConcurrentHashMap();
    private Map filePaths = new ConcurrentHashMap();
    /**
     * Static, so actions added through registerActions on any instance apply to all instances.
     */
    private static Map<String,List<String>> actionsByType;

    static {
        Map<String, List<String>> at = new HashMap<>();
        at.put("com.miletor.basketball.category.SESSION_EVENT", Arrays.asList(
                "com.miletor.basketball.action.SESSION_START",
                "com.miletor.basketball.action.SESSION_ENDED"
        ));
        at.put("com.miletor.shared.equipment.category.SESSION",
                Arrays.asList("com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED")
        );
        actionsByType = at;
    }

    protected SessionLogger() {}

    /**
     * Builds a new list of the existing actions plus the given ones and replaces the entry;
     * duplicates are kept, and an unknown category is created.
     */
    public void registerActions(String category, String... action) {
        List<String> actions = new ArrayList<>();
        if (actionsByType.get(category) != null) {
            actions.addAll(actionsByType.get(category));
        }
        actions.addAll(Arrays.asList(action));
        SessionLogger.actionsByType.put(category, actions);
    }

    public void handleSessionEvent(Event event) {
        Log.debug(logTag, "SessionEvent got with action: " + event.getAction());
        switch (event.getAction()) {

            case "com.miletor.basketball.action.SESSION_START":
                Log.debug(logTag, "Session start");
                setSessionStart(new Date());
                break;

            case "com.miletor.basketball.action.SESSION_ENDED":
                Log.debug(logTag, "Session end");
                stopLogging();
                break;
        }
    }

    public void attachEventService(EventService eventService) {
        this.eventService = eventService;
        eventService.unregisterEventListener(this);
        eventService.registerEventListener(this);
    }

    /**
     * Open logging file for given session start time and ball id.
     * @param sessionStart session start time
     * @param ballId ball id
     * @throws IOException if the log file cannot be created or opened
     */
    public PrintWriter openLogFile(Date sessionStart, String ballId) throws IOException {
        // With no start time recorded, now is used and stored, so files opened later in the same
        // session share this timestamp.
        if (sessionStart == null) {
            sessionStart = new Date();
            this.sessionStart = sessionStart;
        }

        // The shared format is cloned because SimpleDateFormat holds mutable state; colons and
        // hyphens are stripped from the id, e.g. AA:BB-CC becomes AABBCC.
        String fileName = String.format("%s-%s", ((SimpleDateFormat) timestampFormat.clone()).format(sessionStart), ballId.replace(":", "").replace("-", ""));
        File logFile;

        if (storageDir != null) {
            logFile = new File(storageDir, fileName + ".txt");

            try {
                // createNewFile returns false rather than throwing when the file already exists,
                // and the FileWriter below then truncates it.
                logFile.createNewFile();
            } catch (IOException ioe) {
                // file could not be created in the log directory, use a temporary file instead
                logFile = File.createTempFile(fileName, ".txt", new File(storageService.getStoragePath()));
                logFile.createNewFile();
            }
        } else {
            // createTempFile inserts random characters between the name and .txt, so the file name
            // differs from the plain named form.
            logFile = File.createTempFile(fileName, ".txt", new File(storageService.getStoragePath()));
            logFile.createNewFile();
        }

        Log.debug(logTag, "storage path " + storageDir);
        Log.debug(logTag, "Session start received, opening file " + logFile.getAbsolutePath() + " for logging");
        PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(logFile)));
        // Both maps are keyed by the unstripped ball id, which is what onEvent looks up.
        writers.put(ballId, writer);
        filePaths.put(ballId, logFile.getAbsolutePath());

        Map<String,Object> data = new HashMap<>();
        data.put("com.miletor.basketball.extra.PATH", logFile.getAbsolutePath());
        Event loggingEvent = eventService.createEvent("com.miletor.basketball.category.LOGGER_EVENT", "com.miletor.basketball.action.LOGGING_STARTED", data);
        eventService.fireEvent(loggingEvent);

        return writer;
    }

    public String stopLogging() {
            Log.debug(logTag, "Stopping writing");

        // Closing flushes the buffered writer. Events for a ball that reach onEvent afterwards
        // find no writer until a new connection opens a new file.
        for (Object ball : writers.keySet()) {
            PrintWriter writer = (PrintWriter) writers.get(ball);
            writer.close();
            String filePath = (String) filePaths.get(ball);
            Log.debug(logTag, "Stopped writing to " + filePath + " for ball " + ball);
            Map<String,Object> data = new HashMap<>();
            data.put("com.miletor.basketball.extra.PATH", filePath);
            Event loggingEvent = eventService.createEvent("com.miletor.basketball.category.LOGGER_EVENT", "com.miletor.basketball.action.LOGGING_ENDED", data);
            eventService.fireEvent(loggingEvent);
        }
        // Clearing after the loop lets the next session's connections open fresh files.
        filePaths.clear();
        writers.clear();
        return null;
    }

    /**
     * Receiver for session and equipment events.
     */
    @Override
    public void onEvent(Event event) {

        // Session events are handled before the equipment check, since they carry no ball id.
        if (Objects.equals(event.getType(), "com.miletor.basketball.category.SESSION_EVENT")) {
            handleSessionEvent(event);
            return;
        }

        if (event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT") == null) {
            Log.warn(logTag,"Rejected event " + event.getAction() + " due to no ball id available");
            return;
        }

        String ballId = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT").toString();

        PrintWriter writer = (PrintWriter) writers.get(ballId);
        // Only a connection event opens a file; other events for a ball without a writer are
        // dropped below. A failed open is logged and the event discarded, and the next connection
        // event tries again.
        if (event.getAction().equals("com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED") && writer == null) {
            try {
                writer = openLogFile(sessionStart, ballId);
            } catch (Exception e) {
                Log.error(logTag, "Failed to open log file for " + ballId);
                e.printStackTrace();
                return;
            }
        }

        if (writer == null) {
            Log.debug(logTag, "writer is null");
            return;
        }

        // A reducer set to null through setReducer stops writing while the files stay open.
        if (reducer == null) {
            Log.debug(logTag, "reducer is null");
            return;
        }

        // Locking on the writer keeps the reducer call and the write for one ball from
        // interleaving with another thread's write to the same file.
        synchronized (writer) {

            String output = reducer.reduce(event);
            if (output == null) {
                // no line to output
                return;
            }

            writer.write(output);
        }
    }

    /**
     * Format event to human readable line.
     */
    private static String formatEvent(Event event) {
        // The default reducer: each event becomes its toString text on its own line.
        return event.toString() + "\n";
    }

    public void setLogDirectory(String s) {
        storageDir = s;
    }

    protected LineReducer reducer = SessionLogger::formatEvent;

    public void setReducer(LineReducer reducer) {
        this.reducer = reducer;
    }

    public void setStorageService(StorageService storageService) {
        this.storageService = storageService;
    }

    public void setSessionStart(Date date) {
        this.sessionStart = date;
    }

    public interface LineReducer {
        String reduce(Event event);
    }

    @Override
    public List getActions(String category) {
        return actionsByType.get(category);
    }


    @Override
    public List getEventTypes() {
        // A snapshot of the category keys.
        return Arrays.asList(actionsByType.keySet().toArray(new String[0]));
    }

    @Override
    public Priority getPriority() {
        return Priority.BACKGROUND;
    }

    /**
     * Line formatter that turns equipment events into log lines.
     */
    public class LineFormatter implements LineReducer {

        /**
         * Set by ACCELERATION, MAGNETOMETER and ANGULAR, which output nothing themselves, and used
         * by the next RAW event; e.g. ACCELERATION with value X, then RAW with value 12 at time
         * 40, gives the line "ACC, X, 12, 40".
         */
        String pendingPrefix;

        @Override
        public String reduce(Event event) {
            Object t = event.getValue("com.miletor.shared.equipment.extra.TIME");
            Object v = event.getValue("com.miletor.shared.equipment.extra.VALUE");

            switch(event.getAction()) {
                case "com.miletor.shared.equipment.action.SHOT":
                    // The time extra's text must be an integer; it is divided by 20 with
                    // truncation, e.g. 1019 gives 50.
                    return "MID, " + Long.parseLong(t.toString())/20 + ", " + v + "\n";

                case "com.miletor.shared.equipment.action.SHOT_TAKEN":
                    return "BEGIN, " + Long.parseLong(t.toString())/20 + ", " + v + "\n";

                case "com.miletor.shared.equipment.action.SHOT_CANCELLED":
                case "com.miletor.shared.equipment.action.MAKE":
                    return "END, " + Long.parseLong(t.toString())/20 + ", " + v + "\n";

                case "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED":
                    return "Connected: " + event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT") + "," + t + ",1," + v + "\n";

                case "com.miletor.shared.equipment.action.ACCELERATION":
                    pendingPrefix = "ACC, " + v + ", ";
                    return null;

                case "com.miletor.shared.equipment.action.MAGNETOMETER":
                    pendingPrefix = "MAG, " + v + ", ";
                    return null;

                case "com.miletor.shared.equipment.action.ANGULAR":
                    pendingPrefix = "ANG, " + v + ", ";
                    return null;

                case "com.miletor.shared.equipment.action.RAW":
                    // Completes the line begun by the preceding sensor-type event; the prefix is
                    // not cleared, so consecutive RAW events reuse it.
                    return pendingPrefix + v + ", " + t + "\n";

                case "com.miletor.shared.equipment.action.PACKET_COUNTER":
                    return "PC, " + v + ", " + t + "\n";

                case "com.miletor.shared.equipment.action.TOTAL_ACCELERATION":
                    return "GTOT, " + v + ", " + t + "\n";

                case "com.miletor.shared.equipment.action.RSSI":
                    return "RSSI, " + v + ", " + t + "\n";
            }

            // Unlisted actions yield null, which onEvent treats as nothing to write.
            return null;
        }
    }
}
