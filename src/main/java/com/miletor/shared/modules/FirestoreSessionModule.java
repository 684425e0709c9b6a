package com.miletor.shared.modules;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miletor.shared.services.AndroidEventService;

import java.util.HashMap;
import java.util.Map;

public abstract class FirestoreSessionModule extends BallDisconnectTracker {
    AndroidEventService eventService;

    @Override
    void recordDisconnect(String sessionKey, String ballIdStr, long startTime, long endTime) {
        Map ballMap = new HashMap();
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append(startTime);
        ballMap.put(sb.toString(), Long.valueOf(endTime));
        FirebaseFirestore.getInstance().document("sessions/" + sessionKey).update("equipments." + ballIdStr, FieldValue.arrayUnion(ballMap));
    }

    public void init() {
        setEventService(this.eventService);
    }
}
