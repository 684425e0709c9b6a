/*
 * Turns event requests into local broadcasts or system notifications, and routes incoming
 * broadcasts to registered listeners. createEvent builds a notification for the NOTIFY action and
 * a categorised intent for every other action. fireEvent posts a NOTIFY event (or hands it to the
 * Firebase callable "sendNotification" when a PEER extra is present), then broadcasts an intent
 * form of it through the LocalBroadcastManager. The registration maps for intent classes, action
 * buttons, handlers, default actions and remote listeners are filled by callers and read while
 * building and firing. ctx and notificationManager must be assigned before setup, and setup must
 * run before any listener is registered or any event fired, because it obtains the broadcast
 * manager they use.
 */
package com.miletor.shared.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.messaging.RemoteMessage;
import com.miletor.basketball.R;
import com.miletor.shared.util.ActivityAwareApplication;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;


/**
 * One instance holds all registration state in plain maps; only the intent-class map is
 * concurrent. Listeners wrap each EventListener in a BroadcastReceiver whose filter is built from
 * that listener's declared types and actions.
 */
@SuppressWarnings({"unused", "WeakerAccess", "EmptyMethod", "unchecked", "SpellCheckingInspection"})
public class AndroidEventService implements EventService,  AndroidPermittedService {

    // Listeners kept in remoteNotificationListeners are stored as EventListener and cast to this
    // interface by getRemoteNotificationListener, so a listener looked up that way must implement
    // both.
    public interface RemoteEventListener {
        void onRemoteMessage(RemoteMessage remoteMessage);
    }

    private static final String TAG = AndroidEventService.class.getSimpleName();

    /**
     * Meta-data key of the default notification channel id. If set in the application meta-data,
     * its value is used as the channel in which notifications are displayed by default.
     */
    private static final String DEFAULT_CHANNEL_ID_TAG =
            AndroidEventService.class.getPackage().getName() + ".default_notification_channel_id";

    /**
     * Id for Android channel for notifications related to user interaction
     */
    public static final String USER_INTERACTION_CHANNEL_ID = "siq-user-interaction";

    /**
     * Id for Android channel for background-only notifications related to user interaction
     */
    public static final String USER_INTERACTION_BACKGROUND_ONLY_CHANNEL_ID = "siq-user-interaction-background-only";

    /**
     * Workers that handles timing-related tasks
     **/
    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();

    // Returned by getPermissions; startRequestPermissionsActivity only uses the interface's
    // request path on API 33 and later, where POST_NOTIFICATIONS is a runtime permission.
    private static final String[] permissions = {
            Manifest.permission.POST_NOTIFICATIONS
    };

    // createNotification skips these keys when copying details into the notification extras,
    // because they are already applied to the builder. As a result, the details' ICON and ALERT
    // values never reach the action button intents, which read those keys from their own template
    // extras.
    private static Set<String> RESTRICTED_KEYS = new HashSet<>(Arrays.asList(
            "com.miletor.shared.services.extra.ICON",
            "com.miletor.shared.services.extra.TITLE",
            "com.miletor.shared.services.extra.ALERT",
            "com.miletor.shared.services.extra.SOUND",
            "com.miletor.shared.services.extra.URL",
            "com.miletor.shared.services.extra.CHANNEL_ID"
    ));

    // Shared id for notifications that ask to be replaced but carry no EVENT_ID, so each such
    // notification overwrites the previous one in the same slot.
    private static final int REPLACE_ID = Integer.MIN_VALUE;

    // Returned by getRequestCode as the request code for the notification permission request.
    public static final int NOTIFICATION_PERMISSIONS_REQUEST_CODE = 1239;


    /**
     * id of the default notification channel
     */
    protected String defaultChannelId = "siq-default";

    /**
     * notification manager instance
     **/
    NotificationManager notificationManager;

    /**
     * local broadcast manager instance
     **/
    LocalBroadcastManager localBroadcastManager;

    /**
     * Android Context
     **/
    protected Context ctx;

    /**
     * Services listeners
     **/
    protected Listeners listeners = new Listeners();

    /**
     * map of intents
     **/
    protected Map<String, Class<? extends Intent>> intents =
            new ConcurrentHashMap<>();

    /**
     * map of actions and its sub-intents
     **/
    protected Map<String, Intent[]> actions = new HashMap<>();

    /**
     * map of action and handlers
     **/
    protected Map<String, EventListener> handlers = new HashMap<>();

    /**
     * map of actions and remote notification listeners
     **/
    protected Map<String, EventListener> remoteNotificationListeners = new HashMap<>();

    /**
     * a default action to be performed when user clicks on a given notification category
     **/
    protected Map<String, Intent> notificationDefaultActions = new HashMap<>();

    /**
     * The notification receiver class
     */
    protected Class notificationReceiver;


    // Leaves ctx, notificationManager and localBroadcastManager unset. ctx and notificationManager
    // must be assigned before setup is called, and setup assigns localBroadcastManager.
    protected AndroidEventService() {
    }

    // Sends an event to local receivers by recovering the Intent behind it, whether it is a proxy
    // or an Intent subclass.
    private void fireIntent(Event event) {
        try {
            // Events wrapped by getProxied, and Intent subclasses that implement Event, are
            // broadcast. Any other event is logged and dropped, and every failure here is swallowed.
            if (Proxy.isProxyClass(event.getClass())) {
                // The cast holds for proxies made by getProxied. A proxy built with any other
                // handler throws ClassCastException here, and the catch below logs it.
                AndroidIntentInvocationHandler invocationHandler =
                        (AndroidIntentInvocationHandler) Proxy.getInvocationHandler(event);
                // The wrapped intent is sent unchanged, so receivers match it by its own action
                // and categories.
                localBroadcastManager.sendBroadcast(invocationHandler.getIntent());
            } else if (event instanceof Intent) {
                localBroadcastManager.sendBroadcast((Intent) event);
            } else {
                Log.w(TAG, "Unknown event to intent conversion for " + event.getClass().getSimpleName());
            }
        } catch (Throwable e) {
            Log.e(TAG, "fireEvent() failed:\n" + Log.getStackTraceString(e));
        }
    }

    // Either forwards the notification to a server function for another device (PEER set), or
    // posts it locally with a derived id, a duplicate check, an optional default click action and
    // an optional timed cancel.
    private void fireNotification(AndroidEventNotification notification) {
        Log.d(TAG, "fire notification, replace: " + notification.getValue("com.miletor.shared.services.extra.REPLACE"));

        // <editor-fold desc="Firebase remote notification">
        if (notification.getValue("com.miletor.shared.services.extra.PEER") != null) {
            Map<String, Object> notificationParams = new HashMap<>();
            // Works on a copy so the removals below do not alter the notification's own detail
            // map.
            Map<String, Object> details = new HashMap<>(notification.getDetails());

            // PEER and ACTION are dropped entirely. The known keys below are moved to named
            // top-level parameters, so that what remains in details is free-form data.
            details.remove("com.miletor.shared.services.extra.PEER");
            details.remove("com.miletor.shared.services.extra.ACTION");

            // Each known key is removed even when its value is null, so it never leaks into
            // "data". The mapping is CATEGORY→category, TOKEN→token, TITLE→title, ALERT→body and
            // EVENT_ID→collapseKey.
            Object value = notification.getValue("com.miletor.shared.services.extra.CATEGORY");
            if (value != null) {
                notificationParams.put("category", value);
            }
            details.remove("com.miletor.shared.services.extra.CATEGORY");

            value = notification.getValue("com.miletor.shared.services.extra.TOKEN");
            if (value != null) {
                notificationParams.put("token", value);
            }
            details.remove("com.miletor.shared.services.extra.TOKEN");

            value = notification.getValue("com.miletor.shared.services.extra.TITLE");
            if (value != null) {
                notificationParams.put("title", value);
            }
            details.remove("com.miletor.shared.services.extra.TITLE");

            value = notification.getValue("com.miletor.shared.services.extra.ALERT");
            if (value != null) {
                notificationParams.put("body", value);
            }
            details.remove("com.miletor.shared.services.extra.ALERT");

            value = notification.getValue("com.miletor.shared.services.extra.EVENT_ID");
            if (value != null) {
                notificationParams.put("collapseKey", value);
            }
            details.remove("com.miletor.shared.services.extra.EVENT_ID");

            value = notification.getValue("com.miletor.shared.services.extra.DATA_ONLY");
            // Only a Boolean true adds data_only. A String "true" or a false value is removed
            // without setting the flag.
            if (Boolean.TRUE.equals(value)) {
                notificationParams.put("data_only", true);
            }
            details.remove("com.miletor.shared.services.extra.DATA_ONLY");

            // The loop iterates a copy of the key set, because removing from the map while
            // iterating its live key set would throw ConcurrentModificationException. Keys
            // starting with "android." are framework extras, such as the title and text that
            // Notification.Builder stores.
            Set<String> detailsCopy = new HashSet<>(details.keySet());
            for (String key : detailsCopy) {
                if (key.startsWith("android.")) {
                    details.remove(key);
                }
            }

            // An empty data map is omitted. For example, if only "score" is left after the
            // removals, the params gain data {score: …}. If nothing is left, there is no data
            // entry at all.
            if (details.keySet().size() > 0) {
                notificationParams.put("data", details);
            }

            // The call is asynchronous and its outcome is only logged. task.getException() prints
            // null on success, and a failure does not reach the caller.
            FirebaseFunctions.getInstance()
                    .getHttpsCallable("sendNotification")
                    .call(notificationParams)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<HttpsCallableResult> task) {
                            Log.d(TAG, "remote notification sent: " + task.getException());
                        }
                    });
            return;
        }
        // </editor-fold>

        Object id = notification.getValue("com.miletor.shared.services.extra.EVENT_ID");
        Object replace = notification.getValue("com.miletor.shared.services.extra.REPLACE");

        // EVENT_ID takes precedence: its hashCode is the id, so the same id string always maps to
        // the same slot, which cancelNotification relies on. Without EVENT_ID, a notification with
        // REPLACE uses REPLACE_ID and one without it gets a random id from 0 to 9.
        int notificationId = (replace == null) ?
                (int) (Math.random() * 10) : REPLACE_ID;

        if (id != null) {
            notificationId = id.hashCode();
        }

        // Skips posting when a notification with the same id is already visible and REPLACE is
        // absent. The TIME_OUT cancel is then not scheduled either. With REPLACE set, notify below
        // overwrites the visible one.
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification statusBarNotification : notifications) {
            int statusNotificationId = statusBarNotification.getId();

            if (statusNotificationId == notificationId && replace == null) {
                Log.d(TAG, "Notification with id " + notificationId + " is already visible and REPLACE_EXTRA is not set");
                return;
            }
        }

        Notification actualNotification = notification.getNotification();

        // The registered default action applies only when no content intent exists yet. For
        // notifications built by createNotification, only the URL extra sets one.
        if (actualNotification.contentIntent == null) {
            Object category = notification.getValue("com.miletor.shared.services.extra.CATEGORY");
            Log.d(TAG, "Looking for default action for " + category);

            if (category != null) {
                // Looks up the registered default action by the CATEGORY detail's string form, not
                // by the notification's builder category.
                Intent defaultIntent = notificationDefaultActions.get(category.toString());
                if (defaultIntent != null) {
                    // The request code is the notification id, and an existing PendingIntent for
                    // that id takes the new notification's extras. The registered
                    // default intent is cloned so populateIntent does not write into the shared
                    // template.
                    actualNotification.contentIntent = PendingIntent.getBroadcast(
                            ctx, notificationId,
                            populateIntent((Intent) defaultIntent.clone(), notification.getDetails()),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    Log.d(TAG, "Could not find default intent for " + category);
                }
            }
        }

        // Posts the notification, or updates an existing one that has the same id.
        notificationManager.notify(notificationId, actualNotification);

        // TIME_OUT must be an Integer in milliseconds. The cancel task cancels the notification
        // by the id it was shown with.
        Integer timeOut = (Integer) notification.getValue("com.miletor.shared.services.extra.TIME_OUT");

        if (timeOut != null) {
            Log.d(TAG, "Scheduling cancelling of " + id + " in " + timeOut + " ms");

            // The delayed task captures the id the notification was posted with. A different
            // notification later posted under that id before the delay ends is the one cancelled.
            final int cancelId = notificationId;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Cancelling " + id);
                    notificationManager.cancel(cancelId);
                }
            };

            // A single static scheduler thread serves every instance. NotificationManager.cancel
            // does nothing if the user has already dismissed the notification.
            worker.schedule(task, timeOut, TimeUnit.MILLISECONDS);
        }
    }

    // Intents that already implement Event are returned as they are. Any other intent is wrapped
    // in a dynamic proxy that implements only Event and holds the intent in its handler, which
    // fireIntent later unwraps. The proxy cannot be cast back to Intent.
    @SuppressWarnings({"hiding"})
    protected static Event getProxied(Intent intent) {
        if (intent instanceof Event) {
            return (Event) intent;
        }

        AndroidIntentInvocationHandler handler = new AndroidIntentInvocationHandler(intent);
        return (Event) Proxy.newProxyInstance(
                Event.class.getClassLoader(),
                new Class[]{Event.class},
                handler);
    }

    /**
     * Adds an action intent for a given type of notification.
     *
     * @param handler listener handling the action
     * @param type    category
     * @param action  action intent
     */
    public void addAction(EventListener handler, String type, Intent action) {
        // Puts the type on the intent as a category, so the broadcast sent when the button is
        // tapped still names the type. The null check covers intents that have no categories yet.
        if (action.getCategories() == null || !action.getCategories().contains(type)) {
            action.addCategory(type);
        }

        addActions(handler, type, action);
    }

    /**
     * adds actions to a given notification type
     *
     * @param handler event handler
     * @param action  notification category the actions are registered for
     * @param actions action intents
     */
    public void addActions(EventListener handler, String action, Intent... actions) {
        // Both maps are keyed by the category string, so calling this again for the same key
        // replaces the earlier buttons and handler.
        this.actions.put(action, actions);
        handlers.put(action, handler);
    }

    /**
     * Sets the default action to be performed when a notification type is clicked.
     * <p>
     * The intent passed as action should be a broadcast intent receiver. It will be wrapped and emitted as a
     * notification intent containing the actual data.
     *
     * @param type   event type
     * @param action intent action
     */
    public void addDefaultAction(String type, Intent action) {
        // Keeps one default action per type; a later call for the same type replaces the earlier
        // one.
        Log.d(TAG, "Add default action for " + type);
        notificationDefaultActions.put(type, action);
    }

    /**
     * creates an event instance
     *
     * @param type    category identifier
     * @param action  action to perform
     * @param details details of the event
     * @return notification instance
     */
    @Override
    public Event createEvent(String type, String action, Map<String, Object> details) {
        // action must not be null, because switching on a null String throws NullPointerException.
        // Every action other than NOTIFY, including unknown ones, becomes an intent event.
        switch (action) {
            case "com.miletor.shared.services.action.NOTIFY":
                return createNotification(type, action, details);

            default:
                return createIntent(type, action, details);
        }
    }

    /**
     * creates an intent carrying a detail payload
     *
     * @param type    category of the intent
     * @param action  action of the intent
     * @param details key-value pairs that will be populated as intent extras
     * @return instance of an intent
     */
    protected Event createIntent(String type, String action, Map<String, Object> details) {
        // Uses the Intent subclass registered for this action when there is one. If reflective
        // creation fails, createIntent(String) returns null and a plain Intent is used instead.
        Intent intent = (intents.containsKey(action)) ?
                createIntent(action) : null;

        if (intent == null) {
            intent = new Intent();
        }

        // Setting both the action and the category is what lets a Listener's filter, which matches
        // on both, receive this intent.
        intent.setAction(action);
        intent.addCategory(type);
        populateIntent(intent, details);

        return getProxied(intent);
    }

    /**
     * creates a notification instance
     *
     * @param type    notification type, will be used as category
     * @param action  action of the notification
     * @param details details of the notification
     * @return notification instance
     */
    protected Event createNotification(String type, String action, Map<String, Object> details) {
        // Builds the visible parts from details, then copies the remaining primitive details into
        // extras and attaches the buttons registered for the CATEGORY detail.
        Notification.Builder builder = new Notification.Builder(ctx);

        // <editor-fold desc="Setup notification driven fields like title and text">
        builder.setCategory(type);

        // TITLE may name a string resource; when getIdentifier finds it, the localised text is
        // used. Otherwise the value is shown verbatim. For example, "Final score" has no matching
        // resource name, so it appears as written.
        if (details.get("com.miletor.shared.services.extra.TITLE") != null) {
            String title = details.get("com.miletor.shared.services.extra.TITLE").toString();
            int resource = ctx.getResources().getIdentifier(title, "string", ctx.getPackageName());
            if (resource != 0) {
                title = ctx.getString(resource);
            }

            builder.setContentTitle(title);
        } else {
            // Without TITLE, the title falls back to the application label resource.
            int appNameResId = ctx.getApplicationInfo().labelRes;
            builder.setContentTitle(ctx.getString(appNameResId));
        }

        // ALERT is required, because a missing value makes toString throw NullPointerException.
        // ALERT_PARAMS is passed as a single format argument, and only when ALERT names a
        // resource. For example, a resource "%1$s scored" with params "Team A" gives "Team A
        // scored".
        String text = details.get("com.miletor.shared.services.extra.ALERT").toString();
        Object textParams = details.get("com.miletor.shared.services.extra.ALERT_PARAMS");
        int resource = ctx.getResources().getIdentifier(text, "string", ctx.getPackageName());
        if (resource != 0) {
            if (textParams != null) {
                text = ctx.getString(resource, textParams);
            } else {
                text = ctx.getString(resource);
            }
        }

        builder.setContentText(text);
        // Big-text style lets long messages expand. When an image is attached below,
        // DecoratedCustomViewStyle replaces it.
        builder.setStyle(new Notification.BigTextStyle().bigText(text));
        // </editor-fold>

        // <editor-fold desc="Optional icon set">
        if (details.get("com.miletor.shared.services.extra.ICON") != null) {
            // ICON must be an Integer drawable resource id; the cast fails for any other type.
            builder.setSmallIcon((int) details.get("com.miletor.shared.services.extra.ICON"));
        } else {
            builder.setSmallIcon(ctx.getApplicationInfo().icon);
        }
        // </editor-fold>

        // <editor-fold desc="Sound set">
        if (details.get("com.miletor.shared.services.extra.SOUND") != null) {
            String sound = details.get("com.miletor.shared.services.extra.SOUND").toString();
            Log.d(TAG, "Found sound: " + sound);
            // On API 26 and later, the channel's sound settings govern playback instead of this
            // value.
            builder.setSound(
                    Uri.parse(sound),
                    AudioManager.STREAM_NOTIFICATION);
        }
        // </editor-fold>

        // <editor-fold desc="Priority set">
        if (details.get("com.miletor.shared.services.extra.PRIORITY") != null) {
            // PRIORITY must be an Integer such as Notification.PRIORITY_HIGH. On API 26 and later,
            // channel importance takes its place.
            builder.setPriority((int) details.getOrDefault("com.miletor.shared.services.extra.PRIORITY", Notification.PRIORITY_DEFAULT));
        }
        // </editor-fold>

        // <editor-fold desc="Vibration set">
        if (details.get("com.miletor.shared.services.extra.VIBRATE") != null) {
            // Any non-null VIBRATE value turns on default vibration, including Boolean false.
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        // </editor-fold>

        // <editor-fold desc="URL set">
        if (details.get("com.miletor.shared.services.extra.URL") != null) {
            // A tap opens the URL with ACTION_VIEW. Using url.hashCode() as the request code keeps
            // the PendingIntents for different URLs apart. Because this sets contentIntent,
            // fireNotification then skips the category's default action.
            String url = details.get("com.miletor.shared.services.extra.URL").toString();
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(url));
            builder.setContentIntent(PendingIntent.getActivity(ctx, url.hashCode(), notificationIntent, PendingIntent.FLAG_IMMUTABLE));
        }
        // </editor-fold>

        // <editor-fold desc="Image set">
        if (details.get("com.miletor.shared.services.extra.IMAGE") != null) {
            // IMAGE names a drawable. The app must ship layouts named collapsed_notification and
            // expanded_notification that contain the views timestamp, notification_message and
            // notification_img, because everything here is looked up by name.
            String img = details.get("com.miletor.shared.services.extra.IMAGE").toString();

            resource = ctx.getResources().getIdentifier(img, "drawable", ctx.getPackageName());
            if (resource != 0) {

                int layoutId = ctx.getResources().getIdentifier("expanded_notification", "layout", ctx.getPackageName());
                int minLayoutId = ctx.getResources().getIdentifier("collapsed_notification", "layout", ctx.getPackageName());

                int timeId = ctx.getResources().getIdentifier("timestamp", "id", ctx.getPackageName());
                int messageView = ctx.getResources().getIdentifier("notification_message", "id", ctx.getPackageName());
                int imageId = ctx.getResources().getIdentifier("notification_img", "id", ctx.getPackageName());

                RemoteViews notificationView = new RemoteViews(ctx.getPackageName(), minLayoutId);
                RemoteViews notificationBigView = new RemoteViews(ctx.getPackageName(), layoutId);

                // The time shown is the moment the notification was built, not when it is posted.
                notificationView.setTextViewText(timeId, DateUtils.formatDateTime(ctx, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
                notificationBigView.setTextViewText(timeId, DateUtils.formatDateTime(ctx, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
                notificationView.setTextViewText(messageView, text);
                notificationBigView.setTextViewText(messageView, text);
                notificationView.setImageViewResource(imageId, resource);
                notificationBigView.setImageViewResource(imageId, resource);

                builder.setCustomContentView(notificationView);
                builder.setCustomBigContentView(notificationBigView);

                // The decorated style keeps the system header and action buttons around the custom
                // views, and replaces the big-text style set earlier.
                builder.setStyle(new Notification.DecoratedCustomViewStyle());
            } else {
                // An unknown drawable name leaves the standard text layout in place.
                Log.e(TAG, "No drawable found for key: " + img);
            }
        }
        // </editor-fold>

        // <editor-fold desc="Channel set (API LEVEL >= 26)">
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // CHANNEL_ID overrides defaultChannelId, which is "siq-default" unless setup read
            // another value from meta-data.
            Object channelId = details.get("com.miletor.shared.services.extra.CHANNEL_ID");
            if (channelId == null) {
                builder.setChannelId(defaultChannelId);
            } else {
                builder.setChannelId(channelId.toString());
            }
        }
        // </editor-fold>

        Notification n = builder.build();

        // <editor-fold desc="Move extras into notification object">
        for (String key : details.keySet()) {
            // Keys already applied to the builder are not copied again.
            if (RESTRICTED_KEYS.contains(key)) {
                continue;
            }

            Object obj = details.get(key);

            // Copying goes by simple class name, so only String, Integer and Boolean values reach
            // the extras and, through them, the button intents. Long, List or UUID values are
            // logged and dropped. A null value throws NullPointerException at getClass.
            switch (obj.getClass().getSimpleName()) {
                case "String":
                    n.extras.putString(key, obj.toString());
                    break;

                case "Integer":
                    n.extras.putInt(key, (int) obj);
                    break;

                case "Boolean":
                    n.extras.putBoolean(key, (boolean) obj);
                    break;

                default:
                    Log.e(TAG, "No handler for type " + obj.getClass().getSimpleName());
                    break;
            }
        }
        // </editor-fold>

        // <editor-fold desc="Setup actions">
        Object category = details.get("com.miletor.shared.services.extra.CATEGORY");
        // Buttons come from the actions map keyed by the CATEGORY detail, not by the type
        // argument. For example, addAction(h, "invite", accept) gives an "accept" button to any
        // notification whose CATEGORY is "invite".
        Intent[] actionIntents = (category != null) ? actions.get(category.toString()) : null;

        if (actionIntents != null) {
            Notification.Action[] notificationActions = new Notification.Action[actionIntents.length];
            for (int i = 0; i < actionIntents.length; i++) {
                // Copies the registered template so the template is not modified, then gives the
                // copy every extra of this notification.
                Intent actionIntent = new Intent(actionIntents[i]);
                actionIntent.putExtras(n.extras);
                // The request code is the EVENT_ID string's hash, or 0 when EVENT_ID is absent or
                // was not a String. Buttons whose intents differ in action stay separate
                // PendingIntents. With FLAG_UPDATE_CURRENT, a later notification with the same id
                // and the same button overwrites the extras of the earlier one.
                int requestCode = 0;
                String id = actionIntent.getStringExtra("com.miletor.shared.services.extra.EVENT_ID");
                if (id != null) {
                    requestCode = id.hashCode();
                }
                PendingIntent intent = PendingIntent.getBroadcast(ctx, requestCode, actionIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // The icon and label are read from the template's own extras, because ICON and
                // ALERT from details were skipped as restricted keys. A label that names a string
                // resource is localised.
                int icon = actionIntent.getIntExtra("com.miletor.shared.services.extra.ICON", 0);
                String label = actionIntent.getStringExtra("com.miletor.shared.services.extra.ALERT");
                resource = ctx.getResources().getIdentifier(label, "string", ctx.getPackageName());
                if (resource != 0) {
                    label = ctx.getString(resource);
                }
                Notification.Action notificationAction = new Notification.Action
                        .Builder(icon, label, intent)
                        .build();
                notificationActions[i] = notificationAction;
            }
            // The actions are assigned after build(), directly on the built notification.
            n.actions = notificationActions;
            Log.d(TAG, "Notification actions set: " + Arrays.toString(n.actions));
        }
        // </editor-fold>

        return new AndroidEventNotification(n);
    }

    /**
     * Fires an event
     *
     * @param event event to be fired off
     */
    @Override
    public void fireEvent(Event event) {
        // A NOTIFY event must come from createNotification, or the cast fails. After posting, the
        // event is rebuilt as an intent with the same type, action and details, so listeners
        // filtering on NOTIFY receive it as a broadcast too.
        switch (event.getAction()) {
            case "com.miletor.shared.services.action.NOTIFY":
                fireNotification((AndroidEventNotification) event);
                event = createIntent(event.getType(), event.getAction(), event.getDetails());
                break;

            default:
                // do nothing
                break;
        }

        // Events other than NOTIFY are broadcast exactly as passed in.
        fireIntent(event);
    }

    /**
     * returns all visible notifications
     *
     * @return list of visible notifications
     */
    @Override
    public List<Event> getNotifications() {
        // Wraps each of this app's visible status-bar notifications together with the id it was
        // posted under.
        List<Event> ret = new ArrayList<>();

        for (StatusBarNotification system : notificationManager.getActiveNotifications()) {
            Notification notification = system.getNotification();
            ret.add(new AndroidEventNotification(notification, system.getId()));
        }

        return ret;
    }

    /**
     * hands the delegation of an intent action to its registered handler
     *
     * @param action event action
     * @param intent intent
     * @return true if an handler was found
     */
    public boolean handleAction(String action, Intent intent) {
        // Finds the handler by the key given to addActions, but passes the intent's own action and
        // a proxied Event to it. Returns false when no handler is registered.
        EventListener eventListener = getHandler(action);
        if (eventListener != null) {
            eventListener.handleAction(intent.getAction(), getProxied(intent));
            return true;
        }

        return false;
    }

    /**
     * populates an intent with a map of details
     * <p>
     * Note that the details are processed according to their class and will be populated as extras of the intent accordingly
     *
     * @param intent  intent instance
     * @param details details map
     * @return intent instance with extras
     */
    protected Intent populateIntent(Intent intent, Map<String, Object> details) {

        // Numeric and Boolean values become typed extras, and a UUID is stored as Serializable. A
        // non-empty list whose first item is a String becomes a String ArrayList. Anything else,
        // including an empty list, is stored as toString(): for example, [] becomes "[]". Null
        // values are skipped with an error log.
        if (details != null) {
            Log.d(TAG, intent.getAction() + " did receive keys " + Arrays.toString(details.keySet().stream().toArray()));
            for (String key : details.keySet()) {
                Object obj = details.get(key);

                if (obj == null) {
                    Log.e(TAG, "Null value found for key: " + key);
                } else if (obj instanceof Integer) {
                    intent.putExtra(key, (int) details.get(key));
                } else if (obj instanceof Long) {
                    intent.putExtra(key, (long) details.get(key));
                } else if (obj instanceof Double) {
                    intent.putExtra(key, (double) details.get(key));
                } else if (obj instanceof Float) {
                    intent.putExtra(key, (float) details.get(key));
                } else if (obj instanceof Boolean) {
                    intent.putExtra(key, (boolean) details.get(key));
                } else if (obj instanceof UUID) {
                    intent.putExtra(key, (UUID) details.get(key));
                } else if (obj instanceof List &&
                        ((List) obj).size() > 0 &&
                        ((List) obj).get(0) instanceof String) {
                    intent.putStringArrayListExtra(key, new ArrayList<String>((List<String>) details.get(key)));
                } else {
                    intent.putExtra(key, obj.toString());
                }
            }

            // getExtras() returns null when nothing was added.
            if (intent.getExtras() != null) {
                Log.d(TAG, "Copied extras: " + Arrays.toString(intent.getExtras().keySet().stream().toArray()));
            }
        } else {
            Log.e(TAG, "No details to copy to " + intent.getAction());
        }

        return intent;
    }

    /**
     * registers an event listener
     *
     * @param eventListener event listener to be registered
     */
    @Override
    public void registerEventListener(EventListener eventListener) {
        // Each remote action maps to a single listener, so a later registration for the same
        // action replaces the earlier one. The broadcast registration that follows needs
        // localBroadcastManager, so setup must have run.
        for (String action : eventListener.getRemoteNotifications()) {
            remoteNotificationListeners.put(action, eventListener);
        }

        listeners.registerListener(eventListener);
    }

    /**
     * registers an intent
     *
     * @param type   category of the event
     * @param action action handled by the intent
     * @param intent intent class
     * @return true if intent actually was registered, false otherwise
     */
    public boolean registerIntent(String type, String action, Class<? extends Intent> intent) {

        // The first class registered for an action wins, and later attempts return false without
        // changing the map.
        if (intents.containsKey(action)) {
            return false;
        }

        intents.put(action, intent);
        return true;
    }

    // Returns whether a default action was registered for the type.
    public boolean remoteDefaultAction(String type) {
        Log.d(TAG, "Remove default action for " + type);
        return notificationDefaultActions.remove(type) != null;
    }

    /**
     * removes action handler
     *
     * @param action action to be un-registered
     */
    public void removeActionHandler(String action) {
        // Removes both the buttons and the handler stored under the key.
        this.actions.remove(action);
        handlers.remove(action);
    }

    /**
     * setup services
     */
    public void setup() {
        // Must run before any event is fired or listener registered, since both use this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(ctx);

        // <editor-fold desc="Setup default channel id from app meta-data">
        try {
            // A missing meta-data bundle or key causes NullPointerException, which is caught so
            // the current default stays. The value is converted with toString, so numeric
            // meta-data becomes its decimal text.
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            defaultChannelId = bundle.get(DEFAULT_CHANNEL_ID_TAG).toString();
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
            Log.d(TAG, "No " + DEFAULT_CHANNEL_ID_TAG + " meta-data tag set, using default channel id: " + defaultChannelId);
        }
        // </editor-fold>

        // <editor-fold desc="Set list of Android channels">
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creates the high-importance user-interaction channel. Calling this again for an
            // existing id only updates its name and description.
            NotificationChannel userInteractionChannel =
                    new NotificationChannel(
                            USER_INTERACTION_CHANNEL_ID,
                            ctx.getString(R.string.notification_channel_user_interaction),
                            NotificationManager.IMPORTANCE_HIGH);
            userInteractionChannel.setDescription(ctx.getString(R.string.notification_channel_user_interaction_desc));
            notificationManager.createNotificationChannel(userInteractionChannel);
        }
        // </editor-fold>
    }

    @Override
    public void startRequestPermissionsActivity() {
        // On API 33 and later, uses the interface's runtime permission request. Earlier versions
        // open this package's system settings page, which requires ctx to be an
        // ActivityAwareApplication with a current activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AndroidPermittedService.super.startRequestPermissionsActivity();
        } else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:com.miletor.basketball"));
            ((ActivityAwareApplication) ctx).getCurrentActivity().startActivity(intent);
        }
    }

    /**
     * unregisters an event listener
     *
     * @param eventListener event listener to be un-registered
     */
    @Override
    public void unregisterEventListener(EventListener eventListener) {
        // Each listed remote action is unmapped no matter which listener currently holds it.
        listeners.unregisterListener(eventListener);

        for (String action : eventListener.getRemoteNotifications()) {
            remoteNotificationListeners.remove(action);
        }
    }

    /**
     * creates an event instance
     *
     * @param type    type of the event
     * @param action  action of the event
     * @param bundle  bundle
     * @return event instance
     */
    protected Event createEvent(String type, String action, Bundle bundle) {

        // A null bundle yields an empty details map. Every bundle entry is copied as an Object, so
        // its type is preserved for populateIntent.
        Map<String, Object> details = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                details.put(key, bundle.get(key));
            }
        }

        return createEvent(type, action, details);
    }

    /**
     * creates an intent
     *
     * @param action intent action
     * @return intent instance
     */
    protected Intent createIntent(String action) {
        // Callers check intents.containsKey first. newInstance requires an accessible no-argument
        // constructor, and reflection failures log and return null.
        Class<? extends Intent> intentClass = intents.get(action);

        try {
            return intentClass.newInstance();
        } catch (InstantiationException e) {
            Log.e(TAG, "Failed to create intent:\n:" + Log.getStackTraceString(e));
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Failed to create intent:\n:" + Log.getStackTraceString(e));
        }

        return null;
    }

    @Override
    public void cancelNotification(String id) {
        // Matches the id fireNotification derives from an EVENT_ID string, because both use
        // String.hashCode.
        notificationManager.cancel(id.hashCode());
    }

    @Override
    public boolean checkPermission() {
        // Reports whether notifications are enabled for the app as a whole, without looking at
        // individual channels.
        return notificationManager.areNotificationsEnabled();
    }

    /**
     * returns context
     *
     * @return context instance
     */
    @Override
    public Context getContext() {
        return ctx;
    }

    /**
     * returns event handler
     *
     * @param action event action
     * @return handler if one was registered, null otherwise
     */
    public EventListener getHandler(String action) {
        return handlers.get(action);
    }

    public Class getNotificationReceiverClass() {
        return notificationReceiver;
    }

    @Override
    public String[] getPermissions() {
        return permissions;
    }

    public RemoteEventListener getRemoteNotificationListener(String action) {
        return (RemoteEventListener) remoteNotificationListeners.get(action);
    }

    @Override
    public int getRequestCode() {
        return NOTIFICATION_PERMISSIONS_REQUEST_CODE;
    }

    public void setNotificationReceiver(Class receiverClass) {
        notificationReceiver = receiverClass;
    }

    // Tracks one receiver per registration in a concurrent set, so iterating it while another
    // thread registers does not throw.
    private class Listeners {

        Set<Listener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<Listener, Boolean>());

        /**
         * registers an event listener
         *
         * @param eventListener event listener to be registered
         */
        public void registerListener(EventListener eventListener) {

            Log.v(TAG, String.format("Registering event listener [%s]", eventListener.toString()));
            // Each call creates and registers a new receiver. Registering the same EventListener
            // twice therefore delivers each event twice until both registrations are removed.
            listeners.add(new Listener(eventListener));
        }

        /**
         * unregisters a broadcast listener
         *
         * @param eventListener event listener to be un-registered
         */
        public void unregisterListener(EventListener eventListener) {

            Log.v(TAG, String.format("Unregistering event listener [%s]", eventListener.toString()));

            Listener removed = null;
            // Keeps the last matching entry, so each call removes only one registration.
            for (Listener listener : listeners) {
                if (listener.eventListener.equals(eventListener)) {
                    removed = listener;
                }
            }

            if (removed != null) {
                // Unregisters from the broadcast manager before dropping the entry, so the
                // receiver no longer gets intents.
                localBroadcastManager.unregisterReceiver(removed);
                listeners.remove(removed);
            }
        }
    }

    // Builds its filter once, at construction, from the listener's types and actions, so later
    // changes to what the listener declares are not picked up.
    private class Listener extends BroadcastReceiver {
        EventListener eventListener;

        public Listener(EventListener eventListener) {
            this.eventListener = eventListener;

            IntentFilter intentFilter = new IntentFilter();
            for (String type : this.eventListener.getEventTypes()) {

                List<String> actions = this.eventListener.getActions(type);
                if (actions == null) {
                    Log.e(TAG, "Listener " + this.eventListener.getClass().getSimpleName() +
                            " claims to have actions for type " + type + " but has none");
                } else {
                    // The filter accepts any declared action combined with any declared category.
                    // For example, types A{x} and B{y} also admit action y in category A. A type
                    // whose action list is null adds no category, and a listener with no actions
                    // matches nothing.
                    intentFilter.addCategory(type);

                    for (String action : actions) {
                        intentFilter.addAction(action);
                        Log.i(TAG, String.format("Setting intent filter [%s:%s] for event listener [%s]", type, action, this.eventListener.toString()));
                    }
                }
            }

            // Registration happens in the constructor, which is why localBroadcastManager must
            // already exist.
            localBroadcastManager.registerReceiver(this, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Event event = getProxied(intent);

            try {
                // UI, DEFAULT and HIGH listeners run inline on the thread that delivers the
                // broadcast. Any other priority runs on an AsyncTask, where failures are only
                // logged and not sent to Crashlytics.
                switch (this.eventListener.getPriority()) {
                    case UI:
                    case DEFAULT:
                    case HIGH:
                        this.eventListener.onEvent(event);
                        break;

                    default:
                        // execute() uses AsyncTask's default serial executor, so these background
                        // listeners run one after another.
                        new Task(eventListener, event).execute();
                        break;
                }

            } catch (Throwable e) {
                Log.e(TAG, "onEvent() failed on listener " + this.eventListener.getClass().getSimpleName() + ":\n" +
                        Log.getStackTraceString(e));
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }

    // Static, so a queued task keeps no reference to the service and holds only the listener and
    // event it runs.
    private static class Task extends AsyncTask<String, Integer, Void>{

        private final String TAG = Task.class.getSimpleName();

        private final EventListener eventListener;
        private final Event event;

        private Task(EventListener eventListener, Event event) {
            this.eventListener = eventListener;
            this.event = event;
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // Catches everything so one failing listener does not stop later queued tasks; the
                // error is logged under this task's own tag.
                eventListener.onEvent(event);
            } catch (Throwable e) {
                Log.e(TAG, "onEvent() failed on listener " + eventListener.getClass().getSimpleName() + ":\n" +
                        Log.getStackTraceString(e));
            }

            return null;
        }
    }
}
