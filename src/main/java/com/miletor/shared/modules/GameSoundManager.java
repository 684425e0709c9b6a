/*
 * Turns application events into calls on a SoundService. onEvent looks up each event's category
 * and action in a configurable mapping and hands each matching entry to handleMappedEvent, which
 * sets sound parameters and posts a named sound. The onGameEvent, onOSEvent, onSessionEvent,
 * onSettingsEvent and onUIEvent overrides make fixed sound calls instead. Shared state decides
 * when the service is resumed or suspended: the session, device-lock and background flags and the
 * static ball flag. A no-op service is used until setSoundService supplies a real one, and
 * setSettingsService must come after it so stored volumes reach that service.
 */
package com.miletor.shared.modules;

import com.miletor.shared.services.Event;
import com.miletor.shared.services.GameObject;
import com.miletor.shared.services.Parameter;
import com.miletor.shared.services.SettingsService;
import com.miletor.shared.services.SoundEvent;
import com.miletor.shared.services.SoundService;
import com.miletor.shared.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class GameSoundManager extends EventTemplateResolver implements SoundService.Callback {

    /**
     * Protected rather than public, so code outside the package and its subclasses must go through
     * getInstance.
     */
    protected GameSoundManager() {
    }

    /**
     * Created lazily on first use; getInstance is synchronized, so concurrent first calls still
     * create only one instance.
     */
    private static GameSoundManager instance = null;

    public static synchronized GameSoundManager getInstance() {
        if (instance == null) {
            instance = new GameSoundManager();
        }
        return instance;
    }

    /**
     * Inner (non-static) class so that postEvent can call the enclosing manager's eventHandled;
     * every other method either does nothing or returns false.
     */
    class NoOpSoundService implements SoundService {
        @Override
        public void postEvent(SoundEvent event, GameObject gameObject) {

        }

        @Override
        public void postEvent(SoundEvent event, GameObject gameObject, Callback callback) {
            // Reports completion at once, so anything waiting for SOUND_DONE after a callback post
            // still receives it; the passed callback itself is ignored.
            eventHandled("DUMMY", event.getName());
        }

        @Override
        public void setParameter(Parameter parameter, GameObject gameObject) {

        }

        @Override
        public void setParameter(Parameter parameter) {

        }

        @Override
        public boolean loadBank(String bankName) {
            return false;
        }

        @Override
        public boolean unloadBank(String bankName) {
            return false;
        }

        @Override
        public void pause() {

        }

        @Override
        public void resume() {

        }

        @Override
        public void registerGameObject(GameObject gameObject) {

        }

        @Override
        public void unregisterGameObject(GameObject gameObject) {

        }

        @Override
        public void setState(State state) {

        }

        @Override
        public boolean suspend(boolean withAudioFocus) {
            return false;
        }

        @Override
        public void terminate() {

        }
    }

    private static String logTag = "y8";

    /**
     * Starts as a NoOpSoundService and setSoundService replaces null with another one, so this
     * field is never null; calls made before a real service is set are dropped.
     */
    private SoundService soundService = new NoOpSoundService();
    /**
     * Null until setSettingsService is called; a mapping entry that reads a setting before then
     * throws inside handleMappedEvent's try block and is only logged.
     */
    private SettingsService settingsService;
    /**
     * Raw nested maps: category → action → entry map with optional keys event (a template name,
     * comma-separated for several), parameters (a list of parameter maps) and default; getActions
     * skips a key named category.
     */
    private Map eventMappings = null;
    /**
     * Static, so it is shared by every instance. It is true once a SESSION_ACTIVATE_BALL has been
     * let through and is cleared by the reset actions in handleMappedEvent.
     */
    private static Boolean sessionBallActive = false;
    /**
     * Keys that setSettingsService replays from stored settings; each has a case in
     * createVolumeEvent, including courtSize, which only sets a parameter.
     */
    private static final String[] volumeSettingKeys = new String[] {
            "volume_master",
            "volume_voiceover",
            "volume_soundeffects",
            "volume_music",
            "volume_gymsounds",
            "courtSize"
    };

    /**
     * The game object used by every game-object-scoped post and parameter call; setSoundService
     * registers it with each real service.
     */
    private GameObject gameObject = new GameObject(100);
    /**
     * When both inSession and deviceLocked are true, handleMappedEvent resumes the service before
     * each parameter or sound call.
     */
    private boolean inSession = false;
    private boolean deviceLocked = false;
    /**
     * Starts true, so a SESSION_STARTED that arrives before any ENTERED_FOREGROUND or
     * setInBackground(false) resumes the service.
     */
    private boolean inBackground = true;

    /**
     * Sets the parameter for settingsKey right away and returns the UI sound event for the caller
     * to post, or null when there is none. An unknown key returns null before any parameter is
     * set; courtSize sets Para_CourtStyle but still returns null. A non-numeric value makes
     * Float.parseFloat throw NumberFormatException out of this method. Example: ("volume_music",
     * "0.5") sets Para_MusicVol to 0.5 and returns Set_UI_Settings_MusicVol.
     */
    private SoundEvent createVolumeEvent(String settingsKey, String value) {
        SoundEvent event = null;
        Parameter param;
        switch (settingsKey) {
            case "volume_master":
                event = new SoundEvent("Set_UI_Settings_MasterVol");
                param = new Parameter("Para_MasterVol", Float.parseFloat(value));
                break;
            case "volume_voiceover":
                event = new SoundEvent("Set_UI_Settings_VOVol");
                param = new Parameter("Para_VOVol", Float.parseFloat(value));
                break;
            case "volume_soundeffects":
                event = new SoundEvent("Set_UI_Settings_SFXVol");
                param = new Parameter("Para_SFXVol", Float.parseFloat(value));
                break;
            case "volume_music":
                event = new SoundEvent("Set_UI_Settings_MusicVol");
                param = new Parameter("Para_MusicVol", Float.parseFloat(value));
                break;
            case "volume_gymsounds":
                event = new SoundEvent("Set_UI_Settings_GymVol");
                param = new Parameter("Para_GymVol", Float.parseFloat(value));
                break;
            case "courtSize":
                param = new Parameter("Para_CourtStyle", Float.parseFloat(value));
                break;
            default:
                return null;
        }
        // Uses the setParameter overload without a game object, unlike handleMappedEvent, which
        // passes gameObject.
        soundService.setParameter(param);
        return event;
    }

    /**
     * Handles one template of one mapped event. It applies the ball gate, resolves the template
     * into a sound name, sets each configured parameter on gameObject, then posts the sound. An
     * empty template leaves action empty, so only the parameters are applied and no sound is
     * posted.
     */
    protected void handleMappedEvent(Event event, Map mapping, String template) {
        String action = template;
        Log.debug(logTag, "onEvent: " + event.getType() + ", " + event.getAction() + " => " + template);
        // Any of these actions clears the flag, so the next SESSION_ACTIVATE_BALL passes the gate
        // below again.
        List resetBall = Arrays.asList("com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED", "com.miletor.basketball.action.SESSION_ENDED", "com.miletor.basketball.action.CANCEL_ACTIVATE_BALL");
        if (resetBall.contains(event.getAction())) {
            sessionBallActive = false;
        }
        // Only the first SESSION_ACTIVATE_BALL after a reset gets through. With comma-separated
        // templates, onEvent gives every template of the same event the same starting flag.
        if (Objects.equals(event.getAction(), "com.miletor.basketball.action.SESSION_ACTIVATE_BALL")) {
            if (sessionBallActive) {
                // Returns before any parameter is set, so a repeated activation applies nothing
                // from its mapping.
                return;
            }
            sessionBallActive = true;
        }
        if (!template.isEmpty()) {
            action = resolveTemplate(template, event);
        }
        // Each item is a map with a required name and optional property, param and action keys; if
        // there is no list, this stage is skipped.
        List parameters = (List) mapping.get("parameters");
        if (parameters != null) {
            for (Object item : parameters) {
                try {
                    Map param = (Map) item;
                    Object property = param.get("property");
                    // A missing name throws NullPointerException here; the catch below logs it and
                    // skips the item.
                    String name = param.get("name").toString();
                    Float value = null;
                    Object propertyValue = null;
                    // With a property, the event's value under that key must be present and
                    // numeric, and an absent value skips the item without logging. Without a
                    // property, value stays null unless a setting supplies one.
                    if (property != null) {
                        propertyValue = event.getValue(property.toString());
                        if (propertyValue == null) {
                            continue;
                        }
                        value = Float.parseFloat(propertyValue.toString());
                    }
                    // param names a user setting; if action is also given, the setting becomes a
                    // limit that the property value is compared against.
                    Object settingsKey = param.get("param");
                    Object comparison = param.get("action");
                    if (settingsKey != null) {
                        if (comparison != null) {
                            // The mapping's action names a nested Comparable class of this module
                            Class<?> clazz = Class.forName(this.getClass().getName() + "$" + comparison.toString());
                            Constructor<?> constructor = clazz.getConstructor(Float.class);
                            Number num = (Number) settingsService.settingForPreferenceKey(settingsKey.toString());
                            if (num != null) {
                                // Built from the property's parsed value, which is null when the
                                // entry has no property.
                                Comparable comparable = (Comparable) constructor.newInstance(value);
                                Float limit = num.floatValue();

                                // Example: a nested class comparing 7.0 with a setting of 5.0
                                // might return 1, which replaces the property value and is sent as
                                // the parameter; a result of 0 skips the item.
                                Integer comparison_result = comparable.compareTo(limit);
                                Log.debug(logTag, property + " => " + name + " with " + comparison_result + " (using " + propertyValue + " " + comparison + " " + settingsKey + "(" + num + ")");
                                if (comparison_result == 0) {
                                    continue;
                                } else {
                                    value = comparison_result.floatValue();
                                }
                            } else {
                                // The setting is missing, so value keeps the property value; if
                                // that is null, the item is skipped below.
                                Log.debug(logTag, "User setting " + settingsKey + " is null");
                            }
                        } else {
                            // Without a comparison, the setting overrides the property value:
                            // Boolean true/false becomes 1.0/0.0 and a number is converted to
                            // float; any other type, or null, leaves value as it was.
                            Object settingsValue = settingsService.settingForPreferenceKey(settingsKey.toString());
                            if (settingsValue instanceof Boolean) {
                                value = (Boolean) settingsValue ? 1.0f : 0.0f;
                            }
                            if (settingsValue instanceof Number) {
                                value = ((Number) settingsValue).floatValue();
                            }
                        }
                    }
                    if (value == null) {
                        continue;
                    }
                    Parameter parameter = new Parameter(name, value);
                    // onOSEvent skips both suspend and resume while a session runs, so resuming
                    // here is the only resume path during a locked session.
                    if (inSession && deviceLocked) {
                        soundService.resume();
                    }
                    soundService.setParameter(parameter, gameObject);
                } catch (Exception e) {
                    Object map = item instanceof Map ? ((Map) item).keySet() : item;
                    Log.debug(logTag, "Could not handle " + map + ": " + e.getLocalizedMessage());
                }
            }
        }
        if (action.isEmpty() == false) {
            Object defaultValue = mapping.get("default");
            // When present, the mapping's default is passed to SoundEvent as a string second
            // argument and is logged as the fallback.
            SoundEvent soundEvent = defaultValue != null ? new SoundEvent(action, defaultValue.toString()) : new SoundEvent(action);
            Log.debug(logTag, "Play sound " + action + ", fallback: " + defaultValue);
            if (inSession && deviceLocked) {
                soundService.resume();
            }
            soundService.postEvent(soundEvent, gameObject);
        } else {
            Log.debug(logTag, "Didn't play sound for event " + event.getType());
        }

    }

    /**
     * SoundService.Callback hook that fires SOUND_DONE through the inherited eventService, with
     * the event name as cookie; bankName is not used. The no-op service calls it straight away,
     * and onSessionEvent passes this object as callback for SESSION_STARTED.
     */
    @Override
    public void eventHandled(String bankName, String eventName) {
        Log.debug(logTag, "callback received for " + eventName);
        Map<String, Object> data = new HashMap<>();
        data.put("cookie", eventName);
        Event event = eventService.createEvent("com.miletor.shared.services.category.SOUND_EVENT", "com.miletor.shared.services.action.SOUND_DONE", data);
        eventService.fireEvent(event);
    }

    /**
     * Null restores the no-op service. Otherwise the Init bank is loaded before gameObject is
     * registered, and then the GL and MM banks; the results of loadBank are ignored.
     */
    public void setSoundService(SoundService soundService) {
        if (soundService == null) {
            this.soundService = new NoOpSoundService();
        } else {
            this.soundService = soundService;
            soundService.loadBank("Init");
            soundService.registerGameObject(gameObject);
            soundService.loadBank("GL");
            soundService.loadBank("MM");
        }
    }

    /**
     * Returns a fixed action list for each of the six built-in categories, plus every action key
     * from that category's mapping except "category", without duplicates. An unknown category with
     * no mapping gives an empty list.
     */
    @Override
    public List getActions(String eventType) {
        List actions = new ArrayList();
        switch (eventType) {
            case "com.miletor.shared.services.category.SOUND_EVENT":
                actions.addAll(Arrays.asList(new String[]{"com.miletor.shared.services.action.SOUND_DONE", "com.miletor.shared.services.action.SOUND_PLAY"}));
                break;
            case "com.miletor.shared.services.category.OS_EVENT":
                actions.addAll(Arrays.asList(new String[]{"com.miletor.shared.services.action.ENTERED_FOREGROUND", "com.miletor.shared.services.action.ENTER_BACKGROUND", "com.miletor.shared.services.action.WILL_TERMINATE", "com.miletor.shared.services.action.DEVICE_LOCKED", "com.miletor.shared.services.action.DEVICE_UNLOCKED"}));
                break;
            case "com.miletor.shared.services.category.SETTINGS_EVENT":
                actions.addAll(Arrays.asList(new String[]{"com.miletor.shared.services.action.SETTINGS_UPDATED"}));
                break;
            case "com.miletor.basketball.category.GAME_EVENT":
                actions.addAll(Arrays.asList(new String[]{"com.miletor.basketball.action.HOME_SCORED","com.miletor.basketball.action.SHOT_CLASSIFIED", "com.miletor.basketball.action.VISITOR_SCORED"}));
                break;
            case "com.miletor.basketball.category.SESSION_EVENT":
                actions.addAll(Arrays.asList(new String[]{"com.miletor.basketball.action.SESSION_START", "com.miletor.basketball.action.SESSION_STARTED", "com.miletor.basketball.action.SESSION_ENDED", "com.miletor.basketball.action.SESSION_FINALIZED"}));
                break;
            case "com.miletor.basketball.category.UI_EVENT":
                actions.addAll(Arrays.asList(new String[]{"com.miletor.basketball.action.LAUNCH_GAME", "com.miletor.basketball.action.BACK"}));
                break;
        }
        Map map = eventMappings;
        if (map != null && map.containsKey(eventType)) {
            Map categoryMapping = (Map) eventMappings.get(eventType);
            for (Object key : categoryMapping.keySet()) {
                if (!"category".equals(key) && !actions.contains(key)) {
                    ((List<String>) actions).add(key.toString());
                }
            }
        }
        return actions;
    }

    /**
     * Returns every mapped category, followed by whichever of the six built-in categories are
     * missing, so those six are listed even when no mappings are set.
     */
    @Override
    public List getEventTypes() {
        ArrayList eventTypes = new ArrayList();
        if (eventMappings != null) {
            // Copies the key set into a new list, so the additions below leave the mapping
            // unchanged.
            eventTypes = new ArrayList(eventMappings.keySet());
        }
        if (!eventTypes.contains("com.miletor.shared.services.category.OS_EVENT")) {
            eventTypes.add("com.miletor.shared.services.category.OS_EVENT");
        }
        if (!eventTypes.contains("com.miletor.shared.services.category.SOUND_EVENT")) {
            eventTypes.add("com.miletor.shared.services.category.SOUND_EVENT");
        }
        if (!eventTypes.contains("com.miletor.shared.services.category.SETTINGS_EVENT")) {
            eventTypes.add("com.miletor.shared.services.category.SETTINGS_EVENT");
        }
        if (!eventTypes.contains("com.miletor.basketball.category.GAME_EVENT")) {
            eventTypes.add("com.miletor.basketball.category.GAME_EVENT");
        }
        if (!eventTypes.contains("com.miletor.basketball.category.UI_EVENT")) {
            eventTypes.add("com.miletor.basketball.category.UI_EVENT");
        }
        if (!eventTypes.contains("com.miletor.basketball.category.SESSION_EVENT")) {
            eventTypes.add("com.miletor.basketball.category.SESSION_EVENT");
        }
        return eventTypes;
    }

    /**
     * super.onEvent runs first for every event. Sound events are handled here only for SOUND_PLAY;
     * other sound actions, including the SOUND_DONE from eventHandled, get no further handling
     * here. Other categories go through the mapping, where a missing entry or a non-map entry is
     * only logged.
     */
    @Override
    public void onEvent(Event event) {
        super.onEvent(event);
        if (event.getType().equals("com.miletor.shared.services.category.SOUND_EVENT")) {
            switch (event.getAction()) {
                case "com.miletor.shared.services.action.SOUND_PLAY":
                    // Uses the string form of the SOUND extra as the sound name, so that extra has
                    // to be set.
                    SoundEvent soundEvent = new SoundEvent(event.getValue("com.miletor.shared.services.extra.SOUND").toString());
                    soundService.postEvent(soundEvent, gameObject);
                    break;
            }
        } else {
            Map mapping = eventMappings == null ? null : (Map) eventMappings.get(event.getType());
            if (mapping == null) {
                Log.debug(logTag, "No actions for " + event.getType());
            } else {
                Object obj = mapping.get(event.getAction());
                if (obj == null) {
                    Log.debug(logTag, "No mapping for " + event.getAction());
                } else if (obj instanceof Map == false) {
                    if (obj instanceof Collection) {
                        Collection coll = (Collection) obj;
                        Log.debug(logTag, "Wrong type mapping (" + obj.getClass() + ") for " + event.getAction() + " containing " + Arrays.toString(coll.toArray()));
                    } else {
                        Log.debug(logTag, "Wrong type mapping (" + obj.getClass() + ") for " + event.getAction());
                    }
                } else {
                    mapping = (Map) obj;
                    Object template = mapping.get("event");
                    if (template == null) {
                        handleMappedEvent(event, mapping, "");
                    } else {
                        String templateString = template.toString();
                        // Example: "A,B" calls handleMappedEvent twice, so the parameters list is
                        // applied once per name. split doesn't trim, so "A, B" passes " B" with
                        // its leading space.
                        if (templateString.contains(",")) {
                            String[] templates = templateString.split(",");
                            Boolean ballActive = sessionBallActive;
                            for (String eventName : templates) {
                                sessionBallActive = ballActive;
                                handleMappedEvent(event, mapping, eventName);
                            }
                        } else {
                            handleMappedEvent(event, mapping, templateString);
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: scores 98 and 100 set Para_PointsDifference to -2 and return before the lead sound;
     * a tie still plays it. Both score extras must be integer strings, or parseInt throws.
     */
    @Override
    protected void onGameEvent(Event event) {
        switch (event.getAction()) {
            case "com.miletor.basketball.action.HOME_SCORED":
            case "com.miletor.basketball.action.VISITOR_SCORED":
                int homeScore = Integer.parseInt(event.getValue("com.miletor.basketball.extra.HOME_SCORE").toString());
                int awayScore = Integer.parseInt(event.getValue("com.miletor.basketball.extra.VISITOR_SCORE").toString());
                Parameter pointsDiffParameter = new Parameter("Para_PointsDifference", (homeScore - awayScore));
                soundService.setParameter(pointsDiffParameter);
                if (homeScore < awayScore) {
                    return;
                }
                soundService.postEvent(new SoundEvent("Play_HH_Lead_Player"), gameObject);
                break;
            case "com.miletor.basketball.action.SHOT_CLASSIFIED":
                // A make is a MAKE value whose string is "1" or that equals Boolean true; any
                // other value posts the miss event.
                Object made = event.getValue("com.miletor.basketball.extra.MAKE");
                if (made.toString().equals("1") || made.equals(true)) {
                    soundService.postEvent(new SoundEvent("Set_BE_ShotClassified_Make"), gameObject);
                } else {
                    soundService.postEvent(new SoundEvent("Set_BE_ShotClassified_Miss"), gameObject);
                }
                break;
        }
    }

    /**
     * During a session, going to background or locking doesn't suspend and unlocking doesn't
     * resume, but inBackground and deviceLocked are updated in every case so that session and
     * mapping logic see the current state.
     */
    @Override
    protected void onOSEvent(Event event) {
        switch (event.getAction()) {
            case "com.miletor.shared.services.action.WILL_TERMINATE":
                Log.debug(logTag, "app will terminate, ending sound service");
                soundService.terminate();
                break;
            case "com.miletor.shared.services.action.ENTERED_FOREGROUND":
                Log.debug(logTag, "entered foreground, resuming");
                soundService.resume();
                inBackground = false;
                break;
            case "com.miletor.shared.services.action.ENTER_BACKGROUND":
                if (!inSession) {
                    Log.debug(logTag, "entering background, suspending");
                    // Passes true as withAudioFocus here, whereas locking the device passes false.
                    soundService.suspend(true);
                }
                inBackground = true;
                break;
            case "com.miletor.shared.services.action.DEVICE_LOCKED":
                deviceLocked = true;
                if (inSession) {
                    return;
                }
                Log.debug(logTag, "device locked, suspending");
                soundService.suspend(false);
                break;
            case "com.miletor.shared.services.action.DEVICE_UNLOCKED":
                deviceLocked = false;
                if (inSession) {
                    return;
                }
                Log.debug(logTag, "device unlocked, resuming");
                soundService.resume();
                break;
        }
    }

    /**
     * SESSION_STARTED sets inSession, resumes only while inBackground is true, and posts the start
     * sound with this as callback. SESSION_ENDED and SESSION_FINALIZED clear inSession and suspend
     * only while in background. SESSION_START resumes only while in foreground.
     */
    @Override
    protected void onSessionEvent(Event event) {
        switch (event.getAction()) {
            case "com.miletor.basketball.action.SESSION_STARTED":
                inSession = true;
                if (inBackground) {
                    soundService.resume();
                }
                Log.debug(logTag, "session started, requesting audio with callback");
                soundService.postEvent(new SoundEvent("Play_UI_ModMenu_StartGame"), gameObject, this);
                break;
            case "com.miletor.basketball.action.SESSION_ENDED":
            case "com.miletor.basketball.action.SESSION_FINALIZED":
                inSession = false;
                if (inBackground) {
                    Log.debug(logTag, "entering background, suspending");
                    soundService.suspend(true);
                }
                break;
            case "com.miletor.basketball.action.SESSION_START":
                Log.debug(logTag, "session start, resuming audio, is in background: " + inBackground);
                if (!inBackground) {
                    soundService.resume();
                }
                break;
        }
    }

    /**
     * Ignores actions other than SETTINGS_UPDATED and a null VALUE; the SETTINGS_KEY extra must be
     * set. createVolumeEvent applies the parameter, and only keys that have a UI event, which
     * excludes courtSize and unknown keys, post a sound.
     */
    @Override
    protected void onSettingsEvent(Event event) {
        if (event.getAction().equals("com.miletor.shared.services.action.SETTINGS_UPDATED") == false) {
            return;
        }
        String settingsKey = event.getValue("com.miletor.shared.services.extra.SETTINGS_KEY").toString();
        if (event.getValue("com.miletor.shared.services.extra.VALUE") == null) {
            return;
        }
        String value = event.getValue("com.miletor.shared.services.extra.VALUE").toString();
        SoundEvent audioEvent = createVolumeEvent(settingsKey, value);
        if (audioEvent == null) {
            return;
        }
        soundService.postEvent(audioEvent, gameObject);
    }

    /**
     * BACK unloads the bank named by the GAME extra with spaces removed, e.g. "My Game" becomes
     * "MyGame", and does nothing when that extra is missing.
     */
    @Override
    protected void onUIEvent(Event event) {
        switch (event.getAction()) {
            case "com.miletor.basketball.action.LAUNCH_GAME":
                soundService.postEvent(new SoundEvent("Play_GE_ModuleIntro_Start"), gameObject);
                break;
            case "com.miletor.basketball.action.BACK":
                if (event.getValue("com.miletor.basketball.extra.GAME") == null) {
                    return;
                }
                soundService.unloadBank(event.getValue("com.miletor.basketball.extra.GAME").toString().replace(" ", ""));
                break;
        }
    }

    /**
     * Must not be null. Replays each stored volume key through createVolumeEvent, which sets
     * parameters on the current soundService; the returned events are discarded, so no UI sounds
     * play. Call it after setSoundService, or the parameters go to the no-op service.
     */
    public void setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
        for (String settingsKey : volumeSettingKeys) {
            Object value = settingsService.settingForPreferenceKey(settingsKey);
            if (value == null) {
                continue;
            }
            createVolumeEvent(settingsKey, value.toString());
        }
    }

    /**
     * Keeps the given map itself, so later changes to it affect onEvent, getActions and
     * getEventTypes.
     */
    public void setEventMappings(Map mappings) {
        eventMappings = mappings;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    /**
     * Returns null while no real service is set, so callers can tell the no-op case apart.
     */
    public SoundService getSoundService() {
        return soundService instanceof NoOpSoundService ? null : soundService;
    }
}
