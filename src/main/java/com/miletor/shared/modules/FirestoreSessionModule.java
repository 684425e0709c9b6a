package com.miletor.shared.modules;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.m_2;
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
        FirebaseFirestore.h().d("sessions/" + sessionKey).x("equipments." + ballIdStr, m_2.a(ballMap));
    }

    public void init() {
        setEventService(this.eventService);
    }
}
