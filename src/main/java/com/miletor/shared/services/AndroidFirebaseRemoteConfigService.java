/*
 * Reads typed values from Firebase Remote Config and turns missing or unconvertible values into
 * null instead of defaults or exceptions. Every getter goes through getRawValue, which uses the
 * FirebaseRemoteConfig instance stored by init(), so init() must run before any getter. Scalar
 * getters rely on the library's own conversions. getMap and getList parse the value's string form
 * as JSON with Gson.
 */
package com.miletor.shared.services;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class AndroidFirebaseRemoteConfigService implements RemoteConfigService {

    private static final String TAG = "AndroidFirebaseRemoteConfigService";

    /**
     * Null until init() runs.
     */
    private FirebaseRemoteConfig remoteConfig;

    public void init() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
    }

    @Override
    public String getString(String key) {
        FirebaseRemoteConfigValue raw = getRawValue(key);
        if (raw == null) {
            return null;
        }
        return raw.asString();
    }

    @Override
    public Long getLong(String key) {
        FirebaseRemoteConfigValue raw = getRawValue(key);
        if (raw == null) {
            return null;
        }

        // asLong throws IllegalArgumentException when the stored string is not a number, for
        // example "abc"; that case yields null, the same as a missing key.
        try {
            return raw.asLong();
        } catch (IllegalArgumentException e) {
            e.toString();
            return null;
        }
    }

    @Override
    public Boolean getBoolean(String key) {
        FirebaseRemoteConfigValue raw = getRawValue(key);
        if (raw == null) {
            return null;
        }

        try {
            return raw.asBoolean();
        } catch (IllegalArgumentException e) {
            e.toString();
            return null;
        }
    }

    @Override
    public Double getDouble(String key) {
        FirebaseRemoteConfigValue raw = getRawValue(key);
        if (raw == null) {
            return null;
        }

        try {
            return raw.asDouble();
        } catch (IllegalArgumentException e) {
            e.toString();
            return null;
        }
    }

    @Override
    public <K, V> Map<K, V> getMap(String key) {
        FirebaseRemoteConfigValue raw = getRawValue(key);
        if (raw == null) {
            return null;
        }

        // The raw Map type lets Gson build its own map, so the K and V type arguments are not
        // checked and JSON numbers come back as Double: {"a": 1} yields a map from "a" to 1.0.
        return deserialize(raw.asString(), Map.class);
    }

    @Override
    public <T> List<T> getList(String key) {
        FirebaseRemoteConfigValue raw = getRawValue(key);
        if (raw == null) {
            return null;
        }
        return deserialize(raw.asString(), List.class);
    }

    private FirebaseRemoteConfigValue getRawValue(String key) {
        FirebaseRemoteConfigValue raw = remoteConfig.getValue(key);
        // Source 0 is FirebaseRemoteConfig.VALUE_SOURCE_STATIC, which the library reports when the
        // key has neither a fetched value nor a default; only then is null returned.
        if (raw.getSource() == 0) {
            new StringBuilder().append("Did not find a remote config value for ").append(key);
            return null;
        }

        return raw;
    }

    /**
     * Malformed JSON yields null, which callers cannot tell apart from a missing key.
     */
    private static <T> T deserialize(String jsonString, Type type) {
        try {
            return new Gson().fromJson(jsonString, type);
        } catch (JsonSyntaxException e) {
            e.toString();
        }
        return null;
    }
}
