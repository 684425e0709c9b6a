// Stand-in for Cloud Functions: callable functions answered by the local Backend instead of a server.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One backend per FirebaseApp, working on that app's Auth and Firestore stand-ins. As over the
 * wire, data goes in and comes out as plain maps, lists, strings, numbers and booleans.
 */
public class FirebaseFunctions {
    private static final Map<Object, FirebaseFunctions> INSTANCES = new WeakHashMap<>();
    private static final Object NO_APP = new Object();

    private final Backend backend;

    private FirebaseFunctions(Backend backend) {
        this.backend = backend;
    }

    public static FirebaseFunctions getInstance() {
        try {
            return getInstance(FirebaseApp.getInstance());
        } catch (IllegalStateException e) {
            return instanceFor(NO_APP, null);
        }
    }

    public static FirebaseFunctions getInstance(FirebaseApp app) {
        return instanceFor(app, app);
    }

    private static synchronized FirebaseFunctions instanceFor(Object key, FirebaseApp app) {
        FirebaseFunctions functions = INSTANCES.get(key);
        if (functions == null) {
            functions = new FirebaseFunctions(new Backend(app));
            INSTANCES.put(key, functions);
        }
        return functions;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    /** The local backend, e.g. for a test to read the mail and pushes it answered as sent. */
    public Backend getBackend() {
        return backend;
    }

    Task<HttpsCallableResult> call(String name, Object data) {
        try {
            return Tasks.forResult(new HttpsCallableResult(plain(backend.invoke(name, plain(data)))));
        } catch (FirebaseFunctionsException e) {
            return Tasks.forException(e);
        } catch (RuntimeException e) {
            return Tasks.forException(new FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL, null, e));
        }
    }

    /** The value as JSON would carry it: maps with string keys, lists, and leaf values. */
    static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                result.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return result;
        }
        if (value instanceof Collection) {
            List<Object> result = new ArrayList<>();
            for (Object e : (Collection<?>) value) {
                result.add(plain(e));
            }
            return result;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                result.add(plain(Array.get(value, i)));
            }
            return result;
        }
        return value;
    }
}
