/*
 * Exposes an Android typed array resource as a read-only Map keyed by resource names: nested typed
 * arrays come back as child ResourceMap instances or string lists, and other entries as Strings,
 * Booleans or Integers. init obtains the typed array and finds, by reflection on the given
 * resource class, the nested classes used to turn each entry's resource id back into a name.
 * containsKey, get and keySet each scan the array by index and pick that nested class by the
 * entry's TypedValue type. containsKey and get cache their answers per key string, while keySet,
 * entrySet and values are rebuilt on every call.
 */
package com.miletor.shared.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Read-only Map view over a typed array resource.
 */
public class ResourceMap implements Map {
    private static final String TAG = ResourceMap.class.getSimpleName();
    /**
     * Prefix that is tried in front of lookup keys and stripped from names; init overwrites it in
     * every constructor with the array's own resource name plus an underscore, so an array named
     * settings gives "settings_".
     */
    String myKey = "";
    TypedArray typedArray;
    Resources resources;
    Context ctx;
    Class resourceClass;
    /**
     * When true, get returns a nested array that has no reference entries as a string list rather
     * than as a child map.
     */
    boolean hasArrays = false;
    /**
     * Only keySet reads this; containsKey and get turn dots into underscores whatever its value.
     */
    boolean replaceDots = true;

    /**
     * Nested classes of resourceClass, set by init and used to name entries by value type; each
     * stays null if no nested class name contains the matching word.
     */
    Class integer;
    Class array;
    Class string;
    Class bool;

    /**
     * Answers stored under key.toString(); false answers are kept as well, so a missing key is not
     * scanned for again.
     */
    Map<String, Boolean> containsKeyCache = new HashMap<String, Boolean>();
    /**
     * Values returned by get, stored under key.toString(); a nested array found empty is stored as
     * null, and a child map is stored and handed out as the same instance.
     */
    Map<String, Object> getCache = new HashMap<String, Object>();

    public ResourceMap(int id, Context ctx, Class resourceClass) {
        this.ctx = ctx;
        this.resourceClass = resourceClass;
        init(id);
    }

    public ResourceMap(int id, Context ctx, Class resourceClass, boolean hasArrays) {
        this.ctx = ctx;
        this.resourceClass = resourceClass;
        this.hasArrays = hasArrays;
        init(id);
    }

    /**
     * Used by get for nested arrays, so a child inherits the parent's hasArrays and replaceDots
     * flags.
     */
    protected ResourceMap(int id, Context ctx, Class resourceClass, String myKey, boolean hasArrays, boolean replaceDots) {
        this.ctx = ctx;
        this.resourceClass = resourceClass;
        this.myKey = myKey;
        this.hasArrays = hasArrays;
        this.replaceDots = replaceDots;
        init(id);
    }

    private void init(int id) {
        this.resources = ctx.getResources();
        typedArray = resources.obtainTypedArray(id);
        // A class is matched when its simple name contains a word, tested in the order string,
        // array, bool, integer; a later class containing the same word replaces an earlier one.
        Class[] classes = resourceClass.getDeclaredClasses();
        for (Class c : classes) {
            if (c.getSimpleName().contains("string")) {
                string = c;
                continue;
            }
            if (c.getSimpleName().contains("array")) {
                array = c;
                continue;
            }
            if (c.getSimpleName().contains("bool")) {
                bool = c;
                continue;
            }
            if (c.getSimpleName().contains("integer")) {
                integer = c;
            }
        }
        // The loop above must run first, because the map's own name is looked up through the class
        // it found for arrays.
        this.myKey = ResourceHelper.getNameFromResourceId(id, this.array) + "_";
    }

    /**
     * clear, put, putAll and remove all throw RuntimeException, which keeps the map read-only.
     */
    @Override
    public void clear() {
        throw new RuntimeException(getClass().getName() + " does not support method clear");
    }

    @Override
    public boolean containsKey(Object key) {
        if (key == null) {
            return false;
        }
        // A cached answer, true or false, is returned without scanning the array.
        if (containsKeyCache.containsKey(key)) {
            return containsKeyCache.get(key);
        }
        // For example, key "court.size" with myKey "settings_" is matched against both
        // "court_size" and "settings_court_size".
        String keyString = key.toString().replace('.', '_');
        String prefixedKeyString = myKey + keyString;
        for (int i = 0; i < typedArray.length(); i++) {
            String name;
            // The value type picks the class used to name the resource id: a reference is named as
            // an array, and string, boolean and decimal integer values by the matching class.
            switch (typedArray.peekValue(i).type) {
                case TypedValue.TYPE_REFERENCE:
                    name = ResourceHelper.getNameFromResourceId(typedArray.getResourceId(i, -1), array);
                    break;
                case TypedValue.TYPE_STRING:
                    name = ResourceHelper.getNameFromResourceId(typedArray.getResourceId(i, -1), string);
                    break;
                case TypedValue.TYPE_INT_BOOLEAN:
                    name = ResourceHelper.getNameFromResourceId(typedArray.getResourceId(i, -1), bool);
                    break;
                case TypedValue.TYPE_INT_DEC:
                    name = ResourceHelper.getNameFromResourceId(typedArray.getResourceId(i, -1), integer);
                    break;
                // Any other value type, such as a float or a color, makes the whole lookup throw
                // TypeNotPresentException.
                default:
                    throw new TypeNotPresentException(getClass().getName() + " does not know how to handle type " + typedArray.peekValue(i).type, null);
            }

            // The first matching index decides, and the answer is cached under the key's string
            // form.
            if (keyString.equals(name) || (prefixedKeyString.equals(name))) {
                containsKeyCache.put(key.toString(), Boolean.TRUE);
                return true;
            }
        }
        containsKeyCache.put(key.toString(), Boolean.FALSE);
        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        // Always false; values are never searched.
        return false;
    }

    @Override
    public Set<Entry> entrySet() {
        // Entries are built fresh from keySet; each one reads its value lazily through get, which
        // turns the dots of a display key back into underscores before matching.
        Set<Entry> result = new HashSet<Entry>(typedArray.length());
        for (final Object key : keySet()) {
            result.add(new Entry() {
                @Override
                public Object getKey() {
                    return key;
                }

                @Override
                public Object getValue() {
                    return get(key);
                }

                @Override
                public Object setValue(Object object) {
                    // Changes nothing and returns null.
                    return null;
                }
            });
        }
        return result;
    }

    @Override
    public Object get(Object key) {
        if (key == null) {
            return null;
        }
        // A cached value is returned directly, including the null stored for an empty nested
        // array.
        if (getCache.containsKey(key)) {
            return getCache.get(key);
        }
        String keyString = key.toString().replace('.', '_');
        String prefixedKeyString = myKey + keyString;

        Object result = null;
        for (int i = 0; i < typedArray.length(); i++) {
            String name;
            int id = typedArray.getResourceId(i, -1);
            // Names are computed inside each case, so an entry of known type that does not match
            // simply lets the scan move on to the next index.
            switch (typedArray.peekValue(i).type) {
                case TypedValue.TYPE_REFERENCE:
                    name = ResourceHelper.getNameFromResourceId(id, array);

                    if (prefixedKeyString.equals(name) || keyString.equals(name)) {
                        String fullName = name;
                        Log.debug(TAG, "Found key: " + fullName + ", id: " + id);
                        try {
                            // A matching reference is first opened as a child map; the child
                            // obtains its own typed array and, when kept, is returned and cached
                            // as is.
                            ResourceMap child = new ResourceMap(id, ctx, resourceClass, fullName + "_",
                                    hasArrays, replaceDots);

                            // if hasArrays and the child doesn't have any reference values, it is most likely an array
                            if (!hasArrays || child.hasAnyReferenceValues())
                                result = child;
                            else {
                                // For example, with hasArrays true, a nested array of plain
                                // strings has no reference values: if it has zero entries get
                                // caches and returns null, otherwise it is returned as a string
                                // list below.
                                boolean empty = child.isEmpty();
                                // The child's typed array is recycled only on this path, after its
                                // length has been read, because the child is thrown away.
                                child.typedArray.recycle();
                                if (empty) {
                                    Log.debug(TAG, "Map " + fullName + " is empty");
                                    getCache.put(key.toString(), null);
                                    return null;
                                }
                            }
                        } catch (Resources.NotFoundException e) {
                        }
                        // it is most likely an array
                        if (result == null) {
                            // Also reached when building the child threw
                            // Resources.NotFoundException; the id is then read with getStringArray
                            // and wrapped in a fixed-size list.
                            Log.debug(TAG, "Returning " + fullName + " as list");
                            result = Arrays.asList(resources.getStringArray(id));
                        }
                    }
                    break;
                case TypedValue.TYPE_STRING:
                    name = ResourceHelper.getNameFromResourceId(id, string);
                    if (prefixedKeyString.equals(name) || keyString.equals(name)) {
                        // Strings, booleans and integers are read from this map's own array at
                        // index i, with false and -1 as the defaults.
                        result = typedArray.getString(i);
                    }
                    break;
                case TypedValue.TYPE_INT_BOOLEAN:
                    name = ResourceHelper.getNameFromResourceId(id, bool);
                    if (prefixedKeyString.equals(name) || keyString.equals(name)) {
                        result = typedArray.getBoolean(i, false);
                    }
                    break;
                case TypedValue.TYPE_INT_DEC:
                    name = ResourceHelper.getNameFromResourceId(id, integer);
                    if (prefixedKeyString.equals(name) || keyString.equals(name)) {
                        result = typedArray.getInteger(i, -1);
                    }
                    break;
                default:
                    throw new TypeNotPresentException(getClass().getName() + " does not know how to handle type " + typedArray.peekValue(i).type, null);
            }
            // A null result, from no match or a null read, lets the scan continue; only a non-null
            // result is cached here.
            if (result != null) {
                getCache.put(key.toString(), result);
                return result;
            }
        }
        // A key that matches nothing returns null without being cached, so the next call scans
        // again.
        return null;
    }

    /**
     * Returns the name of entry i with the first occurrence of myKey removed; replaceFirst treats
     * myKey as a regular expression. Throws IllegalStateException when ResourceHelper gives no
     * name.
     */
    protected String getName(int i, Class clazz) {
        String result = ResourceHelper.getNameFromResourceId(typedArray.getResourceId(i, -1), clazz);
        if (result == null) {
            throw new IllegalStateException("Resource index " + i + " in " + clazz.getName() + " doesn't have a name");
        }
        result = result.replaceFirst(myKey, "");
        return result;
    }

    /**
     * Returns true at the first reference-typed entry; get uses this to tell a nested map from a
     * plain array.
     */
    protected boolean hasAnyReferenceValues() {
        for (int i = 0; i < typedArray.length(); i++) {
            if (typedArray.peekValue(i).type == TypedValue.TYPE_REFERENCE) {
                return true;
            }
            Log.debug(TAG, "index: " + i + ", type: " + typedArray.peekValue(i).type);
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Size and emptiness count raw entries, so size() can exceed keySet().size() when two
        // entries produce the same display key.
        return typedArray.length() == 0;
    }

    @Override
    public Set keySet() {
        // Display keys are built fresh on each call, with the same type dispatch and the same
        // exception on unknown types as containsKey.
        Set result = new HashSet(typedArray.length());
        for (int i = 0; i < typedArray.length(); i++) {
            String name;
            switch (typedArray.peekValue(i).type) {
                case TypedValue.TYPE_REFERENCE:
                    name = getName(i, array);
                    break;
                case TypedValue.TYPE_STRING:
                    name = getName(i, string);
                    break;
                case TypedValue.TYPE_INT_BOOLEAN:
                    name = getName(i, bool);
                    break;
                case TypedValue.TYPE_INT_DEC:
                    name = getName(i, integer);
                    break;
                default:
                    throw new TypeNotPresentException(getClass().getName() + " does not know how to handle type " + typedArray.peekValue(i).type, null);
            }
            Log.debug(TAG, "Adding index " + i + " as " + name);
            // The regex turns each run of lowercase letters followed by an underscore into that
            // run plus a dot: "court_size" becomes "court.size", but "level_2_x" becomes
            // "level.2_x" because "2_" has no letters before its underscore.
            if (replaceDots)
                result.add(name.replaceAll("([a-z]+)_", "$1.").replace(myKey, ""));
            else
                result.add(name.replace(myKey, ""));
        }
        return result;
    }

    @Override
    public Object put(Object key, Object value) {
        throw new RuntimeException(getClass().getName() + " does not support method put");
    }

    @Override
    public void putAll(Map map) {
        throw new RuntimeException(getClass().getName() + " does not support method putAll");
    }

    @Override
    public Object remove(Object key) {
        throw new RuntimeException(getClass().getName() + " does not support method remove");
    }

    @Override
    public int size() {
        return typedArray.length();
    }

    @Override
    public Collection values() {
        // Values go into a HashSet, so equal values under different keys collapse into one.
        Collection values = new HashSet(typedArray.length());
        for (Object key : keySet()) {
            values.add(get(key));
        }
        return values;
    }
}
