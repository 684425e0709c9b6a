package com.miletor.shared.modules;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.miletor.shared.equipment.model.android.AndroidBallManager_;
import com.miletor.shared.model.GameModule;
import com.miletor.shared.model.android.GameModules2;
import com.miletor.shared.services.AndroidEventService;
import com.miletor.shared.services.AndroidEventService_;
import com.miletor.shared.services.AndroidFirestorePersistenceService_;
import com.miletor.shared.services.AndroidSettingsService_;
import com.miletor.shared.services.AndroidSleepService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * The app's session module: the Android services wired into SessionModule, and game modules
 * looked up in GameModules2, which holds the modules read from Remote Config and the practices.
 */
public final class AppSessionModule extends SessionModule implements AndroidEventService.RemoteEventListener {
    private static AppSessionModule instance = null;

    private Context context;

    private AppSessionModule(Context context) {
        this.context = context;
    }

    /**
     * Holds the application context so no activity is retained by the singleton.
     */
    public static AppSessionModule getInstance(Context context) {
        if (instance == null) {
            // no notifier is kept while the singleton is built
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new AppSessionModule(context.getApplicationContext());
            instance.initServices();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    /**
     * The settings service is set before the event service, because events may arrive as soon as
     * the module is registered and the handlers read the settings.
     */
    private void initServices() {
        setPersistenceService(AndroidFirestorePersistenceService_.getInstance_(context));
        setSettingsService(AndroidSettingsService_.getInstance_(context));
        setSleepService(AndroidSleepService_.getInstance_(context));
        setBallManager(AndroidBallManager_.getInstance_(context));
        setEventService(AndroidEventService_.getInstance_(context));
    }

    /**
     * A JOIN_SESSION push (named in getRemoteNotifications) carries the session's uuid; the player
     * is asked to join it.
     */
    @Override
    public void onRemoteMessage(RemoteMessage remoteMessage) {
        String tag = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTag() : remoteMessage.getData().get("action");
        if (NOTIFICATION_JOIN_SESSION.equals(tag)) {
            askToJoinSession(remoteMessage.getData().get(EXTRA_UUID));
        }
    }

    /**
     * Returns null for an abbreviation no loaded module has.
     */
    @Override
    protected GameModule getGameModule(String game, String multiPlayer, boolean isPersistence, String challengeId) {
        return GameModules2.Companion.getModule(game, multiPlayer, isPersistence, challengeId);
    }
}
