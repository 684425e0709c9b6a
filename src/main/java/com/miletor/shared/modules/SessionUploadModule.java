/*
 * Uploads session log files to remote storage for games listed in modules. A SESSION_START event
 * turns tracking on or off, and when it is on records the session UUID and a remote prefix. A
 * later LOGGING_ENDED event sends the logged file under that prefix. The storage service must be
 * set before events arrive, and attachEventService registers this module as a listener.
 */
package com.miletor.shared.modules;

import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventListener;
import com.miletor.shared.services.EventService;
import com.miletor.shared.services.StorageService;
import com.miletor.shared.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SessionUploadModule implements EventListener {
    private static final String TAG = "m8";
    private static Map actionsByCategory;

    protected EventService eventService;
    protected StorageService storageService;

    boolean tracking = false;
    String sessionId = null;
    String remotePrefix = null;
    List modules = new ArrayList();
    String basePath = "calibration/";

    protected SessionUploadModule() {
    }

    public void attachEventService(EventService eventService) {
        this.eventService = eventService;
        eventService.registerEventListener(this);
    }

    /**
     * The given list is kept without copying. contains compares its entries with the raw GAME
     * extra, so entries must equal that value's type.
     */
    public void setModules(List modules) {
        Log.debug(TAG, "setModules " + modules.toString());
        this.modules = modules;
    }

    @Override
    public void onEvent(Event event) {
        String action = event.getAction();
        if (action.equals("com.miletor.basketball.action.LOGGING_ENDED")) {
            if (tracking) {
                String sessionPath = event.getValue("com.miletor.basketball.extra.PATH").toString();
                String[] sessionPathElements = sessionPath.split("/");
                // The remote key is the prefix, the session id and the file name from the path's
                // last segment. For example, basePath "calibration/", game "Shooting", session
                // "abc" and path "/logs/run.txt" give "calibration/shooting/abc/run.txt". A failed
                // upload is only logged, and tracking stays on.
                if (!storageService.storeRemotely(sessionPath, "text/plain", remotePrefix + sessionId + "/" + sessionPathElements[sessionPathElements.length - 1], "")) {
                    Log.warn(TAG, "Failed to transport session " + sessionId);
                }
            }
        } else if (action.equals("com.miletor.basketball.action.SESSION_START")) {
            // Tracking is reset on every session start, so a game not in modules stops uploads
            // carried over from the previous session. sessionId and remotePrefix keep their old
            // values until the next tracked start.
            tracking = false;
            if (modules.contains(event.getValue("com.miletor.basketball.extra.GAME"))) {
                tracking = true;
                sessionId = event.getValue("com.miletor.basketball.extra.SESSION_UUID").toString();
                remotePrefix = basePath + event.getValue("com.miletor.basketball.extra.GAME").toString().toLowerCase() + "/";
                Log.debug(TAG, "Tracking session " + sessionId);
            }
        }
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setStorageService(StorageService service) {
        this.storageService = service;
    }

    public List getModules() {
        return modules;
    }

    @Override
    public List getActions(String category) {
        // Returns null for any category other than the two in the static map.
        return (List) SessionUploadModule.actionsByCategory.get(category);
    }

    @Override
    public List getEventTypes() {
        // Lists the logger and session categories in HashMap order.
        return Arrays.asList((String[]) actionsByCategory.keySet().toArray(new String[0]));
    }

    @Override
    public Priority getPriority() {
        return Priority.BACKGROUND;
    }

    static {
        // The map is made unmodifiable and links each category to the single action this module
        // handles.
        Map map = new HashMap();
        map.put("com.miletor.basketball.category.LOGGER_EVENT", Arrays.asList("com.miletor.basketball.action.LOGGING_ENDED"));
        map.put("com.miletor.basketball.category.SESSION_EVENT", Arrays.asList("com.miletor.basketball.action.SESSION_START"));
        actionsByCategory = Collections.unmodifiableMap(map);
    }
}
