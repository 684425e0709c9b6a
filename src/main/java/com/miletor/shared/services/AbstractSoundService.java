/*
 * Offers five volume preferences to a settings service as a Configurable: each key maps to the
 * options 0 through 10 with a default of 10, and any other key yields no preference. The
 * SoundService methods have empty bodies or return false, and setSettingsService keeps no
 * reference to the service.
 */
package com.miletor.shared.services;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class AbstractSoundService implements SoundService, SettingsService.Configurable {

    /**
     * Eleven levels, 0 to 10 inclusive, shared by every volume key.
     */
    private static final List<Number> VALUES = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);

    private static final HashMap<String, List<Number>> CONFIGURATION = new HashMap<>();

    static {
        CONFIGURATION.put("volume_master", VALUES);
        CONFIGURATION.put("volume_voiceover", VALUES);
        CONFIGURATION.put("volume_soundeffects", VALUES);
        CONFIGURATION.put("volume_music", VALUES);
        CONFIGURATION.put("volume_gymsounds", VALUES);
    }

    @Override
    public SettingsService.Preference getPreference(String key) {

        if (!CONFIGURATION.containsKey(key)) {
            return null;
        }

        // A new Preference is built on each call, and its getOptions returns the shared VALUES
        // list itself rather than a copy.
        return new SettingsService.Preference() {
            @Override
            public Object getDefault() {
                // The default is the top of the 0 to 10 range.
                return 10;
            }

            @Override
            public String getKey() {
                return key;
            }

            @Override
            public List getOptions() {
                return CONFIGURATION.get(key);
            }
        };
    }

    @Override
    public void postEvent(SoundEvent soundEvent, GameObject gameObject) {

    }

    @Override
    public void setParameter(Parameter volumeMaster) {

    }

    @Override
    public void postEvent(SoundEvent event, GameObject gameObject, Callback callback) {

    }

    @Override
    public void setParameter(Parameter parameter, GameObject gameObject) {

    }

    @Override
    public Set<String> getPreferenceKeys() {
        // Returns the live key set of the static map, so callers share it rather than receiving a
        // copy.
        return CONFIGURATION.keySet();
    }

    @Override
    public boolean loadBank(String bankName) {
        return false;
    }

    @Override
    public void pause() {

    }

    @Override
    public void registerGameObject(GameObject gameObject) {

    }

    @Override
    public void resume() {

    }

    @Override
    public void setSettingsService(SettingsService service) {

    }

    @Override
    public void setState(State state) {

    }

    @Override
    public boolean suspend(boolean screenLocked) {
        return false;
    }

    @Override
    public void terminate() {

    }

    @Override
    public boolean unloadBank(String bankName) {
        return false;
    }

    @Override
    public void unregisterGameObject(GameObject gameObject) {

    }
}
