/*
 * Reports that a session was shared by firing a SESSION_SHARED UI event whose extras carry the
 * given session id and app id. setEventService must be called before sharedSession.
 */
package com.miletor.shared.viewcontroller;

import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventService;

import java.util.HashMap;
import java.util.Map;

public class ShareSessionDelegate extends BaseGameViewDelegate {

    protected EventService eventService;

    public void sharedSession(String sessionId, String appId) {
        Map<String, Object> extras= new HashMap<>();
        extras.put("com.miletor.basketball.extra.APP_ID", appId);
        extras.put("com.miletor.basketball.extra.SESSION_ID", sessionId);
        Event event= eventService.createEvent("com.miletor.basketball.category.UI_EVENT", "com.miletor.basketball.action.SESSION_SHARED", extras);

        eventService.fireEvent(event);
    }

    /**
     * Keeps the service in this class's own field, the one sharedSession reads.
     */
    @Override
    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }
}
