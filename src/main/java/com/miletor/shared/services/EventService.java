/*
 * Declares a platform event hub. Listeners register and unregister; events are built from a
 * category, an action and a details map, then fired. It also lists and cancels notifications and,
 * through PermittedService, checks and requests the runtime permission it depends on. The
 * constants are string identifiers for event categories, actions and extra names, each built on a
 * com.miletor.shared.services prefix.
 */
package com.miletor.shared.services;

import java.util.List;
import java.util.Map;

/**
 * Platform services
 *
 */
public interface EventService extends AbstractService, PermittedService {

    // OS event categories

    final static String OS_EVENT = "com.miletor.shared.services.category.OS_EVENT";

    /**
     * Category values share the .category. infix, which keeps them apart from action and extra
     * values.
     */
    final static String NOTIFICATION_EVENT = "com.miletor.shared.services.category.NOTIFICATION_EVENT";

    // os event types

    final static String ACTION_LOW_DISK_SPACE = "com.miletor.shared.services.action.LOW_DISK_SPACE";

    /**
     * This value is the same string as LocationService.ACTION_AUTHORIZED, so the two constants are
     * interchangeable and an action check cannot tell which service sent it.
     */
    final static String ACTION_AUTHORIZED = "com.miletor.shared.services.action.AUTHORIZED";

    final static String ACTION_ENTER_BACKGROUND = "com.miletor.shared.services.action.ENTER_BACKGROUND";

    final static String ACTION_ENTERED_FOREGROUND = "com.miletor.shared.services.action.ENTERED_FOREGROUND";

    final static String ACTION_WILL_TERMINATE = "com.miletor.shared.services.action.WILL_TERMINATE";

    final static String ACTION_DEVICE_UNLOCKED = "com.miletor.shared.services.action.DEVICE_UNLOCKED";

    final static String ACTION_DEVICE_LOCKED = "com.miletor.shared.services.action.DEVICE_LOCKED";

    final static String ACTION_NOTIFY = "com.miletor.shared.services.action.NOTIFY";

    /**
     * Listener registration and removal also have action strings of their own, next to the direct
     * register and unregister methods below.
     */
    final static String ACTION_REGISTER_LISTENER = "com.miletor.shared.services.action.REGISTER_LISTENER";

    final static String ACTION_UNREGISTER_LISTENER = "com.miletor.shared.services.action.UNREGISTER_LISTENER";

    final static String ACTION_NOTIFICATIONS_CHANGED = "com.miletor.shared.services.action.NOTIFICATIONS_CHANGED";

    // os event extras

    final static String THRESHOLD_EXTRA = "com.miletor.shared.services.extra.THRESHOLD";

    /**
     * Extra names all use the .extra. infix, whether the constant is named X_EXTRA or EXTRA_X; the
     * order in the name does not change the value.
     */
    final static String VALUE_EXTRA = "com.miletor.shared.services.extra.VALUE";

    // common

    final static String ACTION_EXTRA = "com.miletor.shared.services.extra.ACTION";

    final static String CATEGORY_EXTRA = "com.miletor.shared.services.extra.CATEGORY";

    final static String EXTRA_TITLE = "com.miletor.shared.services.extra.TITLE";

    final static String EXTRA_URL = "com.miletor.shared.services.extra.URL";

    final static String EXTRA_ICON = "com.miletor.shared.services.extra.ICON";

    final static String EXTRA_IMAGE = "com.miletor.shared.services.extra.IMAGE";

    final static String EXTRA_TIME = "com.miletor.shared.services.extra.TIME";

    final static String EXTRA_TIME_OUT = "com.miletor.shared.services.extra.TIME_OUT";

    final static String EXTRA_VIBRATE = "com.miletor.shared.services.extra.VIBRATE";

    final static String EXTRA_DATA_ONLY = "com.miletor.shared.services.extra.DATA_ONLY";

    /**
     * The event-id extra has its own key, separate from the category and action extras.
     */
    final static String EVENT_ID_EXTRA = "com.miletor.shared.services.extra.EVENT_ID";

    final static String ERROR_EXTRA = "com.miletor.shared.services.extra.ERROR";

    final static String ALERT_EXTRA = "com.miletor.shared.services.extra.ALERT";

    final static String ALERT_PARAMS_EXTRA = "com.miletor.shared.services.extra.ALERT_PARAMS";

    final static String SOUND_EXTRA = "com.miletor.shared.services.extra.SOUND";

    final static String EXTRA_PRIORITY = "com.miletor.shared.services.extra.PRIORITY";

    final static String EXTRA_CHANNEL_ID = "com.miletor.shared.services.extra.CHANNEL_ID";

    final static String REPLACE_EXTRA = "com.miletor.shared.services.extra.REPLACE";

    final static String EXTRA_TOKEN = "com.miletor.shared.services.extra.TOKEN";

    final static String EXTRA_PEER = "com.miletor.shared.services.extra.PEER";

    final static String EXTRA_NAME = "com.miletor.shared.services.extra.NAME";

    /**
     * Unlike the other constants, this value has no package prefix.
     */
    final static String ANY = "__any";

    /**
     * Registering a listener and then unregistering the same object are paired operations on the
     * hub.
     */
    void registerEventListener(final EventListener listener);

    void unregisterEventListener(final EventListener listener);

    /**
     * The category, action and details passed here are what the Event's accessors later expose.
     */
    Event createEvent(final String category, final String action, final Map<String, Object> details);

    void fireEvent(Event event);

    void cancelNotification(String s);

    /**
     * Returns the notifications as Event objects, so they are read through the same action, type
     * and details accessors as any other event.
     */
    List<Event> getNotifications();
}
