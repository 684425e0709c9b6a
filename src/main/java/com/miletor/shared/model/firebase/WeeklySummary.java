/*
 * Holds a map from session identifiers to flags. There are no relationship keys to fetch, so
 * updated reports success for every field at once.
 */
package com.miletor.shared.model.firebase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeeklySummary extends EntityBase implements com.miletor.shared.model.WeeklySummary {

    @Override
    protected List<String> getRelationShipKeys() {
        return new ArrayList<>();
    }

    Map<String, Boolean> sessions = new HashMap<>();

    @Override
    public Map<String, Boolean> getSessions() {

        Map<String, Boolean> currentSessions = sessions;
        if (currentSessions == null) return null;

        return currentSessions;
    }

    @Override
    public void setSessions(Map<String, Boolean> sessions) {
        if (sessions == null) return;
        // Keeps a reference to the caller's map, so later changes the caller makes to it show
        // here.
        this.sessions = sessions;
        updatedFields.add("sessions");
    }

    @Override
    void updated(String field, boolean stream) {
        switch (field){
            default:
                onUpdatedSuccess(field);
                break;
        }
    }

    @Override
    public Boolean getSessions(String id) {
        // computeIfAbsent adds no entry when the function returns null, so this returns the stored
        // flag, or null when the id is absent or mapped to null.
        return sessions.computeIfAbsent(id, key -> null);
    }


    @Override
    public String serializedJSON() {
        return null;
    }
    @Override
    public void setIdentifier(String identifier) {
        
    }

}
