package com.miletor.shared.javascript.rhino;

import java.util.HashMap;

/**
 * A HashMap that answers a key it does not hold yet with a value of its own, stored under that key,
 * so callers can write map.get(key).add(...) without a null check.
 *
 * Each key gets a copy (clone) of the value given to the constructor, never the value itself, so
 * lists kept under different keys stay apart.
 */
public class DefaultHashMap<K, V> extends HashMap<K, V> {

    private final V defaultValue;

    public DefaultHashMap(V defaultValue) {
        this.defaultValue = defaultValue;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(Object key) {
        if (!containsKey(key)) {
            V value = newDefaultValue();
            put((K) key, value);
            return value;
        }
        return super.get(key);
    }

    @SuppressWarnings("unchecked")
    private V newDefaultValue() {
        try {
            return (V) defaultValue.getClass().getMethod("clone").invoke(defaultValue);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't copy the default value " + defaultValue, e);
        }
    }
}
