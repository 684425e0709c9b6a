/*
 * Contract for a summary stored under a player's summaries path. It holds a String-keyed Boolean
 * map of sessions, replaced as a whole, with a lookup by date string.
 */
package com.miletor.shared.model;

import java.util.Map;

public interface WeeklySummary extends Identifiable {
    String PATH = "players/$playerId/summaries";

    @Override
    String getIdentifier();

    Map<String, Boolean> getSessions();

    Boolean getSessions(String date);

    String serializedJSON();

    @Override
    void setIdentifier(String identifier);

    void setSessions(Map<String, Boolean> sessions);
}
