/*
 * Keeps an in-memory map of preference key to Preference, filled by Configurable components or
 * typed setPreferenceKey calls. Lookups and the JSON dump answer from each preference's default
 * value. A lookup that misses an exact key falls back to a prefix match and returns a map of the
 * matching suffixes. preferenceKeyChanged announces a change as a SETTINGS_UPDATED event and needs
 * setEventService called first.
 */
package com.miletor.shared.services;

import com.miletor.shared.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.json.BeanSerializer;

public abstract class AbstractSettingsService implements SettingsService {

    private static final String TAG = AbstractSettingsService.class.getSimpleName();
    protected Map<String, Preference> preferences = new HashMap<>();
    protected EventService eventService;

    @Override
    public void addPreferences(Configurable configurable) {

        for (String prefKey : configurable.getPreferenceKeys()) {
            Preference preference = configurable.getPreference(prefKey);
            this.addPreference(preference);
        }

        // The configurable receives this service only after all its preferences are registered.
        configurable.setSettingsService(this);
    }

    @Override
    public String getSettingsAsJSON(Map params) {

        // An empty map yields "{}" even when params are given.
        if (preferences.size() == 0) {
            return "{}";
        }

        String json = "{";
        Iterator<Preference> iterator = preferences.values().iterator();

        while (iterator.hasNext()) {
            Preference preference = iterator.next();
            // Every value is written as a quoted, escaped string whatever its type, and each pair
            // ends in ", ".
            json = json + "\"" + preference.getKey() + "\": \"" + escapeJsonString(settingForPreferenceKey(preference.getKey())) + "\", ";
        }

        if (params != null) {
            json += "\"params\":" + toJson(params) + ", ";
        }

        // Drops the final ", ". For one preference a with default 5, the loop builds {"a": "5",
        // and this returns {"a": "5"}.
        return json.substring(0, json.length() - 2) + "}";
    }

    @Override
    public String getSettingsAsJSON() {
        return this.getSettingsAsJSON(null);
    }

    @Override
    public void setPreferenceKey(String key, Integer defaultValue) {
        createPrefKey(key, defaultValue);
    }

    @Override
    public void setPreferenceKey(String key, Long defaultValue) {
        createPrefKey(key, defaultValue);
    }

    @Override
    public void setPreferenceKey(String key, String defaultValue) {
        createPrefKey(key, defaultValue);
    }

    @Override
    public void setPreferenceKey(String key, Double defaultValue) {
        createPrefKey(key, defaultValue);
    }

    @Override
    public void setPreferenceKey(String key, Set<String> defaultValues) {

    }

    /**
     * A null default removes the key instead of storing it. Otherwise the stored preference offers
     * its default as its only option.
     */
    private <T> void createPrefKey(String key, T defaultValue) {

        Log.debug(TAG, "inserting " + key + " with value " + defaultValue);

        if (defaultValue == null) {
            preferences.remove(key);
            return;
        }

        preferences.put(key, new Preference() {

            @Override
            public String getKey() {
                return key;
            }

            @Override
            public List<T> getOptions() {
                return Arrays.asList(defaultValue);
            }

            @Override
            public T getDefault() {
                return defaultValue;
            }
        });
    }

    @Override
    public List<Number> optionsForPreferenceKey(String preferenceKey) {

        Preference preference = preferences.get(preferenceKey);

        return preference != null ? preference.getOptions() : null;
    }

    @Override
    public Object settingForPreferenceKey(String preferenceKey) {

        Log.debug(TAG, "looking for " + preferenceKey);

        if (preferences.containsKey(preferenceKey)) {
            return preferences.get(preferenceKey).getDefault();
        }

        // Without an exact key, every key that starts with preferenceKey contributes its suffix
        // and value. With keys volume_master and volume_music, looking up volume_ returns {master:
        // default of volume_master, music: default of volume_music}. When nothing matches, the
        // result is null.
        try {
            Map<String, Object> values = new HashMap<>();
            for (String key : preferences.keySet()) {
                if (key.startsWith(preferenceKey)) {
                    // The recursive call always takes the exact-key branch, since key comes from
                    // the map itself.
                    values.put(key.substring(preferenceKey.length()), settingForPreferenceKey(key));
                }
            }
            Log.debug(TAG, "returning " + Arrays.toString(values.keySet().toArray()) + " values " + Arrays.toString(values.values().toArray()));
            return values.isEmpty() ? null : values;
        } catch (Exception e) {
            Log.warn(TAG, "Received exception " + e.getLocalizedMessage());
        }

        return null;
    }

    protected String toJson(Map map) {
        return BeanSerializer.GENERIC.serialize(map);
    }

    private static String escapeJsonString(Object value) {
        // Only backslashes and double quotes are escaped. Backslashes go first so that the escape
        // characters added for quotes are not doubled. A null value becomes the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public void addPreference(Preference pref) {
        preferences.put(pref.getKey(), pref);
    }

    protected void preferenceKeyChanged(String key, String value) {

        Map<String, Object> details = new HashMap<>();
        details.put("com.miletor.shared.services.extra.SETTINGS_KEY", key);
        details.put("com.miletor.shared.services.extra.VALUE", value);

        Event event = eventService.createEvent("com.miletor.shared.services.category.SETTINGS_EVENT",
                "com.miletor.shared.services.action.SETTINGS_UPDATED", details);
        eventService.fireEvent(event);
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }
}
