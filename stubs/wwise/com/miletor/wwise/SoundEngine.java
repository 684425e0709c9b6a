// Stand-in for the Wwise sound engine com.miletor.wwise.SoundEngine, whose native part can't run here: plays nothing.
package com.miletor.wwise;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.miletor.shared.services.AbstractSoundService;
import com.miletor.shared.services.GameObject;
import com.miletor.shared.services.Parameter;
import com.miletor.shared.services.SoundEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's sound service. It keeps what the game tells it (banks, game objects, parameters,
 * states, posted events) and plays nothing, so a posted event is finished as soon as it is posted
 * and its callback fires at once.
 */
public class SoundEngine extends AbstractSoundService {

    private static final String TAG = "SoundEngine";

    private final Set<String> banks = new HashSet<>();
    private final Map<Long, GameObject> gameObjects = new HashMap<>();
    private final Map<String, Float> parameters = new HashMap<>();
    private final Map<Long, Map<String, Float>> objectParameters = new HashMap<>();
    private final Map<String, String> states = new HashMap<>();
    private final List<String> postedEvents = new ArrayList<>();
    private boolean suspended;
    private boolean terminated;

    private SoundEngine() {
    }

    /**
     * The native engine needed the context and a first activity to start; with nothing to play,
     * neither is kept.
     */
    public static SoundEngine create(Context context, Activity activity) {
        return new SoundEngine();
    }

    @Override
    public synchronized boolean loadBank(String bankName) {
        if (terminated) {
            return false;
        }
        banks.add(bankName);
        return true;
    }

    @Override
    public synchronized boolean unloadBank(String bankName) {
        return banks.remove(bankName);
    }

    @Override
    public synchronized void registerGameObject(GameObject gameObject) {
        if (!terminated) {
            gameObjects.put(gameObject.getId(), gameObject);
        }
    }

    @Override
    public synchronized void unregisterGameObject(GameObject gameObject) {
        gameObjects.remove(gameObject.getId());
        objectParameters.remove(gameObject.getId());
    }

    @Override
    public synchronized void setParameter(Parameter parameter) {
        if (!terminated) {
            parameters.put(parameter.getName(), parameter.getValue());
        }
    }

    @Override
    public synchronized void setParameter(Parameter parameter, GameObject gameObject) {
        if (!terminated && gameObjects.containsKey(gameObject.getId())) {
            Map<String, Float> values = objectParameters.get(gameObject.getId());
            if (values == null) {
                values = new HashMap<>();
                objectParameters.put(gameObject.getId(), values);
            }
            values.put(parameter.getName(), parameter.getValue());
        }
    }

    @Override
    public synchronized void setState(State state) {
        if (!terminated) {
            states.put(state.getName(), state.getValue());
        }
    }

    @Override
    public void postEvent(SoundEvent event, GameObject gameObject) {
        postEvent(event, gameObject, null);
    }

    /**
     * An event for a game object that isn't registered is dropped, as the engine would refuse it.
     * The callback gets the event's name as both event and cookie.
     */
    @Override
    public void postEvent(SoundEvent event, GameObject gameObject, Callback callback) {
        synchronized (this) {
            if (terminated || !gameObjects.containsKey(gameObject.getId())) {
                Log.d(TAG, "dropped " + event.getName() + " for game object " + gameObject.getId());
                return;
            }
            postedEvents.add(event.getName());
        }
        Log.d(TAG, "posted " + event.getName() + (suspended ? " while suspended" : ""));
        if (callback != null) {
            callback.eventHandled(event.getName(), event.getName());
        }
    }

    @Override
    public synchronized boolean suspend(boolean withAudioFocus) {
        if (terminated) {
            return false;
        }
        suspended = true;
        return true;
    }

    @Override
    public synchronized void pause() {
        suspended = true;
    }

    @Override
    public synchronized void resume() {
        suspended = false;
    }

    /** Ends the engine: everything it held is dropped and later calls do nothing. */
    @Override
    public synchronized void terminate() {
        terminated = true;
        banks.clear();
        gameObjects.clear();
        parameters.clear();
        objectParameters.clear();
        states.clear();
        postedEvents.clear();
    }
}
