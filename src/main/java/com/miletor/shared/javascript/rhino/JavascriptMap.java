/*
 * Map that Java code can fill and scripts can read as an object. A script property lookup checks
 * the backing map first, then falls back to the usual ScriptableObject properties. Every Map
 * method passes through to the map given to the constructor. That map is stored by reference, so
 * changes made through either side are seen by both.
 */
package com.miletor.shared.javascript.rhino;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JavascriptMap<V> extends ScriptableObject implements Map<String, Object> {
    protected Map<String, Object> details;

    public JavascriptMap(Map<String, Object> details) {
        this.details = details;
    }

    @Override
    public Object get(String name, Scriptable s) {
        // Checking containsKey makes a key mapped to null return null instead of falling through.
        // A missing key goes on to the scriptable properties.
        if (details != null && details.containsKey(name)) {
            return details.get(name);
        }

        return super.get(name, s);
    }

    /**
     * Writes into the backing map. A script assignment goes through ScriptableObject's
     * three-argument put instead and lands in the object's own slots, where the Map methods do not
     * see it.
     */
    public Object put(String key, Object o) {
        return details.put(key, o);
    }

    public Object get(String key) {
        return details.get(key);
    }

    public void clear() {
        details.clear();
    }

    @Override
    public int size() {
        return details.size();
    }

    @Override
    public boolean isEmpty() {
        return details.isEmpty();
    }

    public boolean containsKey(Object o) {
        return details.containsKey(o);
    }

    public boolean containsValue(Object o) {
        return details.containsValue(o);
    }

    public Set<Entry<String, Object>> entrySet() {
        return details.entrySet();
    }

    public String getClassName() {
        // The name is fixed, so subclasses also report JavascriptMap.
        return JavascriptMap.class.getSimpleName();
    }

    public Set<String> keySet() {
        return details.keySet();
    }

    public void putAll(Map<? extends String, ? extends Object> map) {
        details.putAll(map);
    }

    public Object remove(Object o) {
        return details.remove(o);
    }

    public Collection<Object> values() {
        return details.values();
    }

}
