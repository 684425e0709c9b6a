/*
 * Stores settings in the app's "Prefs" SharedPreferences file and reports changes to the settings
 * base class. Writes use the typed setPreferenceKey overloads. Reads go through getAny, which
 * returns an exact key, a map of keys that share the prefix, or the preference's default; the base
 * class answers only when all three fail. assignEventService must run after the context is set. It
 * passes the event service to the base class and subscribes to the file, and each later change is
 * forwarded as a string through preferenceKeyChanged.
 */
package com.miletor.shared.services;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AndroidSettingsService extends AbstractSettingsService implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "AndroidSettingsService";

    Context context;
    AndroidEventService eventService;

    /**
     * Name of the preferences file used by every read, every write and the change listener.
     */
    public static String SHARED_PREF_KEY = "Prefs";

    protected void assignEventService() {
        setEventService(eventService);
        context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void finalize() throws Throwable {
        // Unsubscribes from the same preferences file when the object is collected.
        context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        super.finalize();
    }

    protected AndroidSettingsService() {}

    @Override
    public void setPreferenceKey(String prefKey, Integer value) {
        // A null value removes the key instead of storing anything; the Long, String and Double
        // overloads do the same.
        if (value == null) {
            context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().remove(prefKey).apply();
            return;
        }

        context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putInt(prefKey, value).apply();
    }

    @Override
    public void setPreferenceKey(String prefKey, Long value) {
        if (value == null) {
            context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().remove(prefKey).apply();
            return;
        }

        context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putLong(prefKey, value).apply();
    }

    @Override
    public void setPreferenceKey(String prefKey, String value) {
        if (value == null) {
            context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().remove(prefKey).apply();
            return;
        }

        context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putString(prefKey, value).apply();
    }

    @Override
    public void setPreferenceKey(String prefKey, Double value) {
        if (value == null) {
            context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().remove(prefKey).apply();
            return;
        }

        // SharedPreferences has no double type, so the value is narrowed to float. 0.1 is stored
        // as the nearest float and is read back as a Float, not a Double.
        context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putFloat(prefKey, value.floatValue()).apply();
    }

    public void setPreferenceKey(String prefKey, Float value) {
        context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putFloat(prefKey, value).apply();
    }

    @Override
    public void setPreferenceKey(String prefKey, Set<String> value) {
        context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().putStringSet(prefKey, value).apply();
    }

    private Object getAny(SharedPreferences sp, String key) {
        Map<String, ?> allEntries = sp.getAll();
        Map<String, Object> ret = new HashMap<String, Object>();
        for (String prefKey : allEntries.keySet()) {
            // An exact match is returned even if prefix matches were collected earlier in the
            // loop.
            if (prefKey.equals(key)) {
                return allEntries.get(prefKey);
            }
            // otherwise, maybe we are looking for a map of values.
            if (prefKey.startsWith(key)) {
                new StringBuilder().append("Found ").append(prefKey).append(": ").append(allEntries.get(prefKey));
                // Prefixed keys are collected with the prefix cut off: for key "alarm", entries
                // "alarm.on" and "alarm.tone" give a map from ".on" and ".tone" to their values.
                ret.put(prefKey.substring(key.length()), allEntries.get(prefKey));
            }
        }
        if (!ret.isEmpty()) {
            return ret;
        }
        // otherwise look for a default value.
        Preference preference = preferences.get(key);
        // preferences is the base class's map of declared preferences. Its default is used only
        // when the file has neither the key nor any key that starts with it.
        if (preference != null) {
            return preference.getDefault();
        }
        return null;
    }

    @Override
    public Object settingForPreferenceKey(String prefKey) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        // getAny already falls back to the declared default, so the base class is consulted only
        // when that default is null too.
        Object ret = getAny(sp, prefKey);
        if (ret != null) {
            return ret;
        }
        return super.settingForPreferenceKey(prefKey);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A removed key is missing from getAll(), so listeners receive null. Other values are
        // passed on through toString(), so an int 5 becomes "5".
        Object value = sharedPreferences.getAll().get(key);
        preferenceKeyChanged(key, value == null ? null : value.toString());
    }
}
