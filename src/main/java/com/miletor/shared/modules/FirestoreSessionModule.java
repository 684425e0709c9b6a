/*
 * Stores each ball disconnect in Firestore: a one-entry map from the start time, as a string, to
 * the duration is added with arrayUnion to the equipments.<equipmentId> array of document
 * sessions/<sessionUuid>. init hands the held event service to setEventService.
 */
package com.miletor.shared.modules;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miletor.shared.services.AndroidEventService;

import java.util.HashMap;
import java.util.Map;

public abstract class FirestoreSessionModule extends BallDisconnectTracker {
    AndroidEventService eventService;

    @Override
    void recordDisconnect(String sessionUuid, String equipmentId, long startTime, long duration) {
        Map ballMap = new HashMap();
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append(startTime);
        ballMap.put(sb.toString(), Long.valueOf(duration));
        FirebaseFirestore.getInstance().document("sessions/" + sessionUuid).update("equipments." + equipmentId, FieldValue.arrayUnion(ballMap));
    }

    public void init() {
        setEventService(this.eventService);
    }
}
