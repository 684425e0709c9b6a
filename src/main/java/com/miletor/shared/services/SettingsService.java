/*
 * Describes a settings store made up of typed preferences. Components implement Configurable to
 * list their preference keys and to receive the service, and addPreferences registers all of them
 * at once. Values are written through typed setPreferenceKey overloads, read back as plain
 * Objects, and exported as JSON, optionally limited to a namespace map. The constants name a
 * broadcast category and action for setting updates, with the changed key as an extra.
 */
package com.miletor.shared.services;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <b>SettingsService</b> is an interface for a gateway to a settings management system.
 *
 */
public interface SettingsService extends AbstractService {

    /**
     * The type parameter is not used by any member, so the default value and options come back
     * untyped.
     */
    public interface Preference<T extends Object> {

        String getKey();
        Object getDefault();
        List getOptions();
    }

    /**
     * Lets addPreferences pull each of the component's preferences by key, and gives the component
     * a service reference for later reads and writes.
     */
    public interface Configurable {

        Set<String> getPreferenceKeys();

        Preference getPreference(String key);

        void setSettingsService(SettingsService service);
    }

    String SETTINGS_EVENT = "com.miletor.shared.services.category.SETTINGS_EVENT";

    String ACTION_SETTINGS_UPDATED = "com.miletor.shared.services.action.SETTINGS_UPDATED";

    String EXTRA_SETTINGS_KEY = "com.miletor.shared.services.extra.SETTINGS_KEY";

    void addPreference(Preference preference);

    void addPreferences(SettingsService.Configurable configurable);

    List<Number> optionsForPreferenceKey(String key);

    Object settingForPreferenceKey(String key);

    /**
     * Overloads separated by value type, so a call with a literal such as 5 resolves to the
     * Integer form rather than the Long one.
     */
    void setPreferenceKey(String key, String value);

    void setPreferenceKey(String key, Long value);

    void setPreferenceKey(String key, Set<String> value);

    void setPreferenceKey(String key, Integer value);

    void setPreferenceKey(String key, Double value);

    String getSettingsAsJSON();

    String getSettingsAsJSON(Map namespace);
}
