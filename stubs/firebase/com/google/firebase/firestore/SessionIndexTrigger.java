// Stand-in for the backend's Firestore trigger on sessions: keeps each session's "indices" (players, equipments, date) for the app's queries.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/**
 * The app queries sessions by indices.players (array-contains) and orders them by indices.date,
 * but never writes indices itself: the backend derives them after each write, as this does.
 */
final class SessionIndexTrigger {
    private SessionIndexTrigger() {
    }

    static void install(FirebaseFirestore db) {
        db.collection("sessions").addSnapshotListener((snapshots, error) -> {
            if (snapshots == null) {
                return;
            }
            for (DocumentChange change : snapshots.getDocumentChanges()) {
                if (change.getType() == DocumentChange.Type.REMOVED) {
                    continue;
                }
                DocumentSnapshot session = change.getDocument();
                Map<String, Object> indices = new HashMap<>();
                indices.put("players", keysOf(session.get("players")));
                indices.put("equipments", keysOf(session.get("equipments")));
                indices.put("date", session.get("date"));
                if (!Objects.equals(indices, session.get("indices"))) {
                    session.getReference().update("indices", indices);
                }
            }
        });
    }

    private static List<Object> keysOf(Object value) {
        if (value instanceof Map) {
            return new ArrayList<>(new TreeSet<>(((Map<?, ?>) value).keySet()));
        }
        return value instanceof List ? new ArrayList<>((List<?>) value) : new ArrayList<>();
    }
}
