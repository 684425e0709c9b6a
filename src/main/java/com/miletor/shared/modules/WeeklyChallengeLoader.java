/*
 * Keeps a map of weekly challenges, read from Remote Config, in step with the signed-in Firebase
 * user and exposes it as LiveData. init must run first: it registers the object as its own
 * observer, hands the injected services to inherited fields and adds an auth listener. On each
 * sign-in it loads the stored last session id and rebuilds the challenges at once. It also asks
 * Firestore for the user's newest shot, setting the last session id and sync time when that query
 * returns. On sign-out it clears the session, and observer notifications post a copy of the map to
 * the LiveData.
 */
package com.miletor.shared.modules;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miletor.shared.services.AndroidEventService;
import com.miletor.shared.services.AndroidFirebaseFunctionsService;
import com.miletor.shared.services.AndroidSettingsService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;


public abstract class WeeklyChallengeLoader extends SessionProgressModule implements Observer {
    private static final String TAG = "g3";

    AndroidFirebaseFunctionsService functionsService;
    AndroidSettingsService androidSettingsService;

    AndroidEventService eventService;

    protected MutableLiveData<Map<String, SessionInfo>> challengesLiveData;

    public void init() {
        // Observing itself routes notifications back into update, which posts the map to the
        // LiveData.
        addObserver(this);
        cloudFunctions = functionsService;
        settingsService = androidSettingsService;
        setEventService(eventService);

        FirebaseAuth.getInstance().addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                // Reset on every auth change so a previous user's session id is not kept.
                lastSessionId = null;

                final FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    loadLastSessionId(user.getUid());
                    Log.d(TAG, "Fetching latest session id for user " + user.getUid());
                    // The query runs asynchronously, so loadWeeklyChallenges below runs before its
                    // result arrives; ordering by date and taking the last document gives the most
                    // recent shot.
                    FirebaseFirestore.getInstance()
                            .collection("/players/" + user.getUid() + "/shots")
                            .orderBy("date")
                            .limitToLast(1)
                            .get()
                            .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                @Override
                                public void onSuccess(QuerySnapshot snapshots) {
                                    if (!snapshots.isEmpty()) {
                                        lastSessionId = snapshots.getDocuments().get(0).get("sessionKey").toString();
                                        // The date is accepted as any Number and narrowed to long.
                                        lastSyncTime = ((Number) snapshots.getDocuments().get(0).get("date")).longValue();
                                        Log.d(TAG, "Found session id " + lastSessionId + "for user " + user.getUid());
                                    }
                                }
                            });

                    loadWeeklyChallenges();

                } else {
                    clearSession();
                }
            }
        });
    }

    @Override
    public void saveLastSessionId(String s) {
        super.saveLastSessionId(s);
        // Saving a new id also re-evaluates which challenge is active.
        updateActiveSession();
    }

    /**
     * Load weekly challenge details from remote config and populate 'target' values with weeks.
     */
    protected void loadWeeklyChallenges() {

        FirebaseRemoteConfigValue config = FirebaseRemoteConfig.getInstance().getValue("weekly_challenges");

        Gson gson = new Gson();

        Map<String, Object> weeks = new HashMap<>();
        try {

            // Without a target type, Gson builds nested maps and lists and reads every number as a
            // Double, so a goal of 10 later becomes the text 10.0.
            weeks = (Map) gson.fromJson(config.asString(), Map.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Could not read json " + config.asString() + ", attempting again by enclosing it in curly brackets");

            try {
                // This second attempt handles a value holding only the inner key/value pairs
                // without outer braces; if it also fails, weeks stays the empty map.
                weeks = (Map) gson.fromJson("{" + config.asString() + "}", Map.class);
            } catch (JsonSyntaxException je) {
                Log.e(TAG, "Could not read json {" + config.asString() + "}");
            }
        }

        // A null parse result becomes an empty map, so the loop below adds nothing.
        if (weeks == null) {
            weeks = new HashMap<>();
        }

        // Cleared before refilling so that challenges removed from the config disappear.
        sessions.clear();

        Log.i(TAG, "Found " + weeks.keySet().size() + " weekly challenges");

        for (String week : weeks.keySet()) {

            Log.d(TAG, "Creating " + week + " weekly challenge");
            Map weekInfo = (Map) weeks.get(week);

            SessionInfo si = new SessionInfo();

            si.sessionId = week;
            si.label = (String) weekInfo.get("title");
            si.sessionType = (String) weekInfo.get("description");

            List targets = (List) weekInfo.get("targets");

            // A week without targets still becomes a challenge, with no week entries.
            if (targets != null) {
                for (Map target : (List<Map>) targets) {
                    SessionInfo.WeekProgress wp = new SessionInfo.WeekProgress();

                    wp.weekId = (String) target.get("description"); // weekId will be the same as description
                    wp.queryParams = (Map<String, Object>) target.get("params");
                    wp.targetValue = target.get("goal").toString();
                    si.weeks.add(wp);
                }
            }


            Object startDate = null;
            startDate = weekInfo.get("visibleSince");
            // Text with an offset or zone is parsed by ZonedDateTime. Text without one falls back
            // to the pattern below in the device's default zone, and unparseable text gives the
            // current time. A missing value stays null.
            if (startDate instanceof String) {
                try {
                    startDate = Date.from(ZonedDateTime.parse(startDate.toString()).toInstant());
                } catch (Exception e) {
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    try {
                        startDate = format.parse(startDate.toString());
                    } catch (ParseException parseException) {
                        startDate = new Date();
                    }
                }
            }

            si.startDate = (Date)startDate;

            Object endDate = null;
            endDate = weekInfo.get("visibleUntil");

            // Parsed the same way as the start date.
            if (endDate instanceof String) {
                try {
                    endDate = Date.from(ZonedDateTime.parse(endDate.toString()).toInstant());
                } catch (Exception e) {
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    try {
                        endDate = format.parse(endDate.toString());
                    } catch (ParseException parseException) {
                        endDate = new Date();
                    }
                }
            }

            si.endDate = (Date)endDate;

            sessions.put(week, si);
        }

        Log.i(TAG, "Added total of " + sessions.size() + " weekly challenge");

        if (challengesLiveData == null) {
            // Both branches hand over the live sessions map itself, not a copy; setValue must be
            // called on the main thread.
            challengesLiveData = new MutableLiveData<Map<String, SessionInfo>>(sessions);
        } else {
            challengesLiveData.setValue(sessions);
        }

        updateActiveSession();

        notifyObservers();
    }

    public LiveData<Map<String, SessionInfo>> getChallengesLiveData() {
        // Created lazily so observers can subscribe before the first load.
        if (challengesLiveData == null) {
            challengesLiveData = new MutableLiveData<Map<String, SessionInfo>>(sessions);
        }

        return challengesLiveData;
    }

    @Override
    public void update(Observable observable, Object o) {
        if (challengesLiveData == null) {
            challengesLiveData = new MutableLiveData<Map<String, SessionInfo>>(sessions);
        } else {
            // postValue works from any thread, and the posted copy keeps later changes to sessions
            // out of the value observers received.
            challengesLiveData.postValue(new HashMap<>(sessions));
        }
    }
}
