/*
 * Defines the sound playback API. Callers load banks, register game objects, set states and
 * parameters, and post SoundEvents, optionally with a Callback that receives the handled event and
 * a cookie. Playback can be suspended, paused, resumed and terminated. The constants name the
 * broadcast category, the play and played actions with their extras, and the settings keys for
 * each volume channel.
 */
package com.miletor.shared.services;

public interface SoundService {

    public static final String SOUND_EVENT = "com.miletor.shared.services.category.SOUND_EVENT";

    public static final String ACTION_SOUND_PLAY = "com.miletor.shared.services.action.SOUND_PLAY";

    /**
     * The value ends in SOUND_DONE even though the constant is named PLAYED; receivers must match
     * the string.
     */
    public static final String ACTION_SOUND_PLAYED = "com.miletor.shared.services.action.SOUND_DONE";

    public static final String EXTRA_SOUND = "com.miletor.shared.services.extra.SOUND";

    public static final String VOLUME_VOICE_OVER_KEY = "volume_voiceover";

    public static final String VOLUME_GYM_SOUNDS_KEY = "volume_gymsounds";

    public static final String VOLUME_SFX_KEY = "volume_soundeffects";

    public static final String VOLUME_MUSIC_KEY = "volume_music";

    public static final String VOLUME_MASTER_KEY = "volume_master";

    /**
     * Extra key under which the cookie later passed to Callback.eventHandled is carried.
     */
    String EXTRA_COOKIE = "cookie";

    interface Callback {

        void eventHandled(String event, String cookie);
    }

    interface State {

        String getName();
        String getValue();
    }

    void setState(State state);

    void setParameter(Parameter p, GameObject obj);

    void setParameter(Parameter p);

    void postEvent(SoundEvent event, GameObject obj, Callback handler);

    void postEvent(SoundEvent event, GameObject obj);

    void registerGameObject(GameObject object);

    void unregisterGameObject(GameObject object);

    /**
     * Both bank methods report success as a boolean.
     */
    boolean loadBank(String bank);

    boolean unloadBank(String bank);

    boolean suspend(boolean suspend);

    void pause();

    void resume();

    void terminate();
}
