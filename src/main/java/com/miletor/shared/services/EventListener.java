/*
 * Lets listeners implement only what they need. Every method has a default that either does
 * nothing or returns an empty list, and the priority defaults to BACKGROUND.
 */
package com.miletor.shared.services;

import java.util.Collections;
import java.util.List;

public interface EventListener {

    default List<String> getEventTypes() {
        return Collections.emptyList();
    }

    default List<String> getActions(final String type) {
        return Collections.emptyList();
    }

    default void handleAction(final String action, final Event event) {
    }

    default void onEvent(Event event) { }

    default List<String> getRemoteNotifications() {
        return Collections.emptyList();
    }

    default Priority getPriority() {
        return Priority.BACKGROUND;
    }

    enum Priority {
        UI, HIGH, DEFAULT, LOW, BACKGROUND;
    }
}
