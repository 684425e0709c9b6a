/*
 * Maps between Android resource ids and names by reflecting over the public int fields of an R
 * class's nested classes. The static lookups take the nested class to search. getField remembers,
 * per class, which field holds each id, and it remembers misses too. The instance methods use the
 * string and drawable classes chosen by setR and the context field, so an instance needs both setR
 * and a context before its string and drawable lookups run.
 */
package com.miletor.shared.util;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ResourceHelper {
    private static final String TAG = "ResourceHelper";
    /**
     * getResourceId returns this 0 when the named field is missing or can't be read.
     */
    static final int NULL = 0;
    // Cached marker for ids that have no matching field
    static final Field NULL_FIELD;
    static {
        try {
            // Any field can mark a miss because it is compared by identity; the lookup can't fail,
            // as NULL is declared just above.
            NULL_FIELD = ResourceHelper.class.getDeclaredField("NULL");
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("NULL field must exist");
        }
    }
    Context context;
    Class r;
    Class string;
    Class drawable;
    /**
     * Per-class cache from id to Field, shared by all instances for as long as the class stays
     * loaded.
     */
    static Map<Class<?>, Map<Integer, Field>> fields = new HashMap<>();
    private static Field getField(int id, Class<?> clazz) {
        Map<Integer, Field> fieldMap = fields.get(clazz);
        if (fieldMap == null) {
            fieldMap = new HashMap<Integer, Field>();
            fields.put(clazz, fieldMap);
        }
        // A hit returns at once; the marker means an earlier scan found nothing, so null comes
        // back without scanning again.
        Field field = fieldMap.get(id);
        if (field != null) {
            if (field == NULL_FIELD) {
                return null;
            }
            return field;
        }
        Field[] declaredFields = clazz.getFields();
        for (Field declaredField : declaredFields) {
            // Only fields of type int are tested; Integer or long fields are passed over.
            if (declaredField.getType().isAssignableFrom(int.class)) {
                try {
                    // get(null) reads the static value boxed as an Integer, which equals compares
                    // against the boxed id; the first match wins and is cached.
                    if (declaredField.get(null).equals(id)) {
                        fieldMap.put(id, declaredField);
                        return declaredField;
                    }
                } catch (IllegalAccessException e) {
                    String.format("Failed to extract resource type for id: %d", id);
                }
            }
        }
        // A miss is cached as the marker, so a later call for the same id in the same class is a
        // single map lookup.
        fieldMap.put(id, NULL_FIELD);
        return null;
    }
    public static String getNameFromResourceId(int resourceId, Class<?> clazz) {
        Field field = getField(resourceId, clazz);
        if (field == null) {
            return null;
        }
        return field.getName();
    }
    /**
     * Reads the named static int field, e.g. "icon" in a drawable class gives its id, while an
     * unknown name gives NULL (0).
     */
    public static int getResourceId(String name, Class<?> clazz) {
        try {
            Field resourceField = clazz.getField(name);
            return resourceField.getInt(null);
        } catch (IllegalAccessException e) {
            String.format("Can't access field %s", name);
        } catch (NoSuchFieldException e) {
            String.format("No field found with name %s", name);
        }
        return NULL;
    }
    /**
     * Every public field whose name starts with prefix is included, including a name equal to
     * prefix. getInt throws IllegalArgumentException for a field that can't widen to int, and that
     * exception reaches the caller.
     */
    public static Map<String, Integer> getResourceIds(String prefix, Class<?> clazz) {
        Map<String, Integer> resources = new HashMap<>();
        Field[] resourceFields = clazz.getFields();
        for (Field f : resourceFields) {
            String resourceName = f.getName();
            if (resourceName.startsWith(prefix)) {
                try {
                    int resourceId = f.getInt(null);
                    resources.put(resourceName, resourceId);
                } catch (IllegalAccessException e) {
                    String.format("Can't access field %s", resourceName);
                }
            }
        }
        return resources;
    }
    /**
     * getField only matches int fields, so the result is int.class or null.
     */
    public static Class<?> getTypeForResourceId(int resourceId, Class<?> clazz) {
        Field field = getField(resourceId, clazz);
        if (field == null) {
            return null;
        }
        return field.getType();
    }
    /**
     * Applies Java identifier rules: "icon_1" passes, while "1icon", "" and null fail.
     */
    public static boolean isValidResourceName(String name) {
        if (name == null) {
            return false;
        }
        if (name.length() == 0) {
            return false;
        }
        if (!Character.isJavaIdentifierStart(name.charAt(0))) {
            return false;
        }
        for (int i = 1 ; i < name.length() ; i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    /**
     * Each nested class whose simple name contains "string" or "drawable" is taken, and the last
     * match wins; if either is still null afterwards, IllegalArgumentException is thrown. Values
     * found by an earlier call stay when the new class lacks one.
     */
    public void setR(Class rClass){
        this.r = rClass;
        Class[] classes = rClass.getDeclaredClasses();
        for(Class c : classes){
            if ( c.getSimpleName().contains( "string" )){
                string = c;
            }else if( c.getSimpleName().contains( "drawable" )) {
                drawable = c;
            }
        }
        if ( string == null ){
            throw new IllegalArgumentException( rClass.getName() + " is not a R class" );
        }
        if ( drawable == null ){
            throw new IllegalArgumentException( rClass.getName() + " is not a R class" );
        }
    }
    public String getStringResource(String resourceName) {
        String ret;
        try {
            // A missing name gives id 0. getString then throws NotFoundException, as it does for
            // any id with no string, so the name itself is returned.
            int resId = getResourceId(resourceName, string);
            ret = context.getResources().getString(resId);
        } catch (Resources.NotFoundException e) {
            ret = resourceName;
            String.format("String resource not found with name %s, returning the name itself", resourceName);
        }
        return ret;
    }
    public int getDrawableResource(String resourceName) {
        return getResourceId(resourceName, drawable);
    }
    public Map<String, String> getStringResources(String prefix) {
        Map<String, Integer> keys = getResourceIds(prefix, string);
        Map<String, String> strings = new HashMap<String, String>(keys.size());
        for (Map.Entry<String, Integer> entry: keys.entrySet()) {
            // The entry named exactly prefix is skipped; the others lose prefix plus one separator
            // character, e.g. prefix "menu" turns "menu_title" into key "title".
            if (entry.getKey().length() == prefix.length()) {
                continue;
            }
            strings.put(entry.getKey().substring(prefix.length() + 1), context.getResources().getString(entry.getValue()));
        }
        return strings;
    }
}
