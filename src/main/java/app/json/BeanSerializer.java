/*
 * Turns Java objects into JSON text by reflection: serialize fills a JSONObject through the
 * constant's fillJson and returns its string, or null on a JSONException. GENERIC writes maps
 * entry by entry and otherwise reads every public no-argument get-method, writing primitive-like
 * values as they are, collections and arrays as JSON arrays and other values as nested objects.
 * Types and getters marked @JsonIgnore are skipped. NULL writes nothing, so it always yields an
 * empty object. Getter sets, property names, ignored-type flags and annotation lookups are
 * memoized in static concurrent maps keyed by class or method.
 */
package app.json;

import com.miletor.shared.model.Identifiable;
import com.miletor.shared.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum BeanSerializer {
    GENERIC(Object.class) {

        @Override
        protected void fillJson(Object param, JSONObject data) throws JSONException {
            // A null source leaves the target object empty.
            if (param == null) {
                return;
            }
            // A lone String or Integer has no properties to become JSON fields, so it is rejected
            // with an unchecked exception that serialize does not catch.
            if (this.primitiveTypes.contains(param.getClass())) {
                throw new RuntimeException("Can not convert primitives (" + param.getClass() + ") to JSON object");

            }
            // Covers @JsonIgnore on the class itself or on one of its directly implemented
            // interfaces.
            if (BeanSerializer.isIgnored(param.getClass())) {
                return;
            }
            // Keys are written with toString. Nested maps recurse into fillJson and collections go
            // through writeCollection. Any other value, such as a bean or an array, is only logged
            // and left out of the output.
            if (Map.class.isAssignableFrom(param.getClass())) {
                Map map = (Map) param;
                for (Object s : map.keySet()) {
                    Object value = map.get(s);
                    if (value == null || primitiveTypes.contains(value.getClass())) {
                        data.put(s.toString(), value);
                    } else if (Map.class.isAssignableFrom(value.getClass())) {
                        JSONObject inner = new JSONObject();
                        fillJson(value, inner);
                        data.put(s.toString(), inner);
                    } else if (Collection.class.isAssignableFrom(value.getClass())) {
                        JSONArray innerArray = new JSONArray();
                        writeCollection(value, innerArray);
                        data.put(s.toString(), innerArray);
                    } else
                        Log.error(simpleName, "Can not handle object of type " + value.getClass());
                }
                return;
            }
            // The cached set may hold both a class's getter and the interface method it
            // implements; both resolve to the same value and property name, so the key is simply
            // written again.
            Set getters = BeanSerializer.getterMethods(param.getClass());
            for (Method method : (Iterable<Method>) getters) {
                if (method == null) {
                    continue;
                }
                Class returnType = method.getReturnType();
                // A getter declared as Object is invoked here only to learn its runtime type and
                // invoked again below to read the value, so it runs twice per serialization.
                if (returnType.equals(Object.class)){
                    // getters declared as Object: use the runtime type of the value
                    try {
                        Object content = method.invoke(param);
                        if (content != null){
                            returnType = content.getClass();
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
                // getMethods includes Object.getClass, which would otherwise produce a "class"
                // property on every bean.
                if (method.equals(getClassMethod))
                    continue;
                // Ignored getters returning an Identifiable are kept for now so that the
                // identifier can still be written below, while their nested object is skipped
                // later.
                if (isIgnoredGetter(method) && (!Identifiable.class.isAssignableFrom(returnType)))
                    continue;
                // Arrays are first copied into a list. Each element then becomes JSON null, is
                // dropped when its type is ignored, is written directly when primitive-like, or
                // becomes a nested object through fillJson.
                if (Collection.class.isAssignableFrom(returnType) || returnType.isArray()) {
                    if (BeanSerializer.isIgnored(returnType))
                        continue;
                    JSONArray array = new JSONArray();

                    Collection toSerialize = null;

                    // For a primitive array such as int[], Array.get boxes each element, so the
                    // resulting Integer values match primitiveTypes.
                    if (returnType.isArray())
                        try {
                            toSerialize = arrayToList(method.invoke(param));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            // A throwing getter only drops this one property; the rest of the
                            // object is still written.
                            continue;
                        }
                    else {
                        try {
                            toSerialize = (Collection) method.invoke(param);
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    // A null collection or array leaves the property out instead of writing an
                    // empty array.
                    if (toSerialize == null)
                        continue;
                    for (Object obj : toSerialize) {
                        if (obj == null) {
                            array.put(JSONObject.NULL);
                            continue;
                        }
                        if (BeanSerializer.isIgnored(obj.getClass()))
                            continue;
                        if (!this.primitiveTypes.contains(obj.getClass())) {
                            JSONObject inner = new JSONObject();
                            this.fillJson(obj, inner);
                            array.put(inner);
                        } else {
                            array.put(obj);
                        }
                    }
                    data.put(propertyName(method), array);
                } else if (isIgnored(returnType) && (!Identifiable.class.isAssignableFrom(returnType))) {
                    continue;
                } else {
                    if ((!this.primitiveTypes.contains(returnType))) {
                        // nested object, plus an identifier property for Identifiable values
                        JSONObject subJson = new JSONObject();
                        try {
                            Object content = method.invoke(param);
                            // A null value omits both the property and its identifier.
                            if (content == null)
                                continue;
                            String propName = propertyName(method);
                            // For example, getOwner() returning an Identifiable writes
                            // "ownerIdentifier" from getIdentifier(). This happens before the
                            // ignore check, so an ignored getter of this kind still emits the
                            // identifier but no "owner" object.
                            if (Identifiable.class.isAssignableFrom(returnType))
                                data.put(propName + "Identifier", ((Identifiable) content).getIdentifier());
                            if (isIgnoredGetter(method))
                                continue;

                            // The value is serialized with the same rules, including its own
                            // getters and ignored types.
                            fillJson(content, subJson);
                            data.put(propName, subJson);
                        } catch (IllegalAccessException e1) {
                            e1.printStackTrace();
                        } catch (InvocationTargetException e1) {
                            e1.printStackTrace();
                        }
                    } else // Data type is contained in primitiveTypes, write it directly
                        try {
                            String propName = propertyName(method);
                            Object content = method.invoke(param);
                            // A @JsonRawObject getter's string is parsed so it is embedded as an
                            // object rather than a quoted string. Text that is not a JSON object
                            // throws JSONException, which is not caught here and makes serialize
                            // return null.
                            if(isRawJson(method) && content != null){
                                content = new JSONObject(content.toString());
                            }
                            data.put(propName, content);
                        } catch (IllegalAccessException e1) {
                            e1.printStackTrace();
                        } catch (InvocationTargetException e1) {
                            e1.printStackTrace();
                        }
                }

            }
        }

        // Serializes the elements of a map's collection value. Unlike the getter path, elements
        // that are neither maps, collections nor primitive-like are logged and dropped instead of
        // being written as nested beans.
        protected void writeCollection(Object value, JSONArray data) throws JSONException {
            for (Object obj : (Collection) value) {
                if (obj == null) {
                    data.put(JSONObject.NULL);
                    continue;
                }
                if (BeanSerializer.isIgnored(obj.getClass()))
                    continue;
                if (!this.primitiveTypes.contains(obj.getClass())) {
                    if (Map.class.isAssignableFrom(obj.getClass())) {
                        JSONObject inner = new JSONObject();
                        this.fillJson(obj, inner);
                        data.put(inner);
                    } else if (Collection.class.isAssignableFrom(obj.getClass())) {
                        JSONArray innerArray = new JSONArray();
                        writeCollection(obj, innerArray);
                        data.put(innerArray);
                    } else {
                        Log.error(simpleName, "Can not handle object of type " + obj.getClass());
                    }
                } else {
                    data.put(obj);
                }
            }
        }

        // Resolved once in the instance initializer below when the GENERIC constant is created; it
        // stays null if the lookup fails, and then getClass is not filtered out.
        final Method getClassMethod;
        {
            Method tmp = null;
            try {
                tmp = Object.class.getDeclaredMethod("getClass");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            getClassMethod = tmp;
        }

        // Membership is by exact class, so values such as Short or BigDecimal are not matched and
        // are treated as nested objects. The primitive classes only match declared getter return
        // types, never runtime values.
        private Set primitiveTypes = new HashSet(Arrays.asList(Date.class, Integer.class, Double.class, String.class,
                Float.class, Boolean.class, Long.class, Number.class, long.class, int.class, double.class,
                float.class, boolean.class));

        /**
         * Checks the getter and same-named methods of its declaring class's interfaces for the annotation.
         * Results are cached per annotation.
         */
        final boolean hasAnnotation(Method getter, Class annotationClass) {

            // One Method-to-Boolean index per annotation class, created on first use.
            Map annotationIndex = (Map) annotationCache.get(annotationClass);
            if  (annotationIndex == null){
                annotationIndex = new ConcurrentHashMap();
                annotationCache.put(annotationClass, annotationIndex);
            }
            Boolean value = (Boolean) annotationIndex.get(getter);
            if (value != null) {
                return value.booleanValue();
            }

            // A direct annotation on the getter wins immediately and is cached as true.
            if (getter.getAnnotation(annotationClass) != null){
                annotationIndex.put(getter, Boolean.valueOf(true));
                return true;
            }

            // interfaces named PlayerCard or Metadata are skipped
            for(Class interfaze:getter.getDeclaringClass().getInterfaces()){
                // Matched with contains, so an interface named, for example, PlayerCardInfo is
                // skipped as well.
                if (interfaze.getSimpleName().contains("PlayerCard") || interfaze.getSimpleName().contains("Metadata"))
                    continue;
                for(Method method : interfaze.getMethods()) {
                    // Matches by method name only; parameter lists are not compared, since getters
                    // take none.
                    if ((method.getName().equals(getter.getName()) && (method.getAnnotation(annotationClass) != null))){
                        annotationIndex.put(getter, Boolean.valueOf(true));
                        return true;
                    }}}

            // Negative results are cached too, so the interface scan runs at most once per getter
            // and annotation until the cache is filled.
            annotationIndex.put(getter, Boolean.valueOf(false));
            return false;
        }
        final boolean isIgnoredGetter(Method getter){
            return hasAnnotation(getter, JsonIgnore.class);
        }

        final boolean isRawJson(Method getter){
            return hasAnnotation(getter, JsonRawObject.class);
        }
    },
    NULL(Object.class) {

        @Override
        protected void fillJson(Object o, JSONObject data) {
        }

    };

    private static Map mapCache = new HashMap();
    /**
     * Maps an annotation class to its per-getter Boolean index; used by hasAnnotation.
     */
    private static Map annotationCache = new ConcurrentHashMap();
    private static final ConcurrentHashMap ignoredTypes = new ConcurrentHashMap();
    /**
     * Class to the Set of getter Methods collected by getterMethods.
     */
    private static final ConcurrentHashMap getterCache = new ConcurrentHashMap();
    /**
     * Method to the JSON property name derived by propertyName.
     */
    private static final ConcurrentHashMap nameCache = new ConcurrentHashMap();

    private static final String simpleName = BeanSerializer.class.getSimpleName();

    private Class type;

    /**
     * This injects the actual values into the JSON object.
     */
    protected abstract void fillJson(Object source, JSONObject target) throws JSONException;

    private static String propertyName(Method getter) {
        ConcurrentHashMap map = nameCache;
        if (map.containsKey(getter)) {
            return (String) map.get(getter);
        }
        // Drops the first three characters ("get") and lowercases only the next one, so
        // getUserName gives "userName" and getURL gives "uRL". A method named just "get" gives an
        // empty name. The fixed English locale keeps the lowercasing independent of the default
        // locale.
        String result = decapitalize(getter.getName().substring(3), Locale.ENGLISH);
        // putIfAbsent keeps the first stored name when two threads compute it at once; both
        // results are equal.
        map.putIfAbsent(getter, result);
        return result;
    }

    private static Set getterMethods(Class clz) {
        ConcurrentHashMap map = getterCache;

        if (map.containsKey(clz)) {
            return (Set) map.get(clz);
        }
        Set getters = new HashSet();

        boolean usesReflection = false;
        try {
            for (Method method : clz.getMethods()) {
                // Any public method whose name starts with "get" and takes no arguments counts,
                // including inherited ones such as getClass, which fillJson filters out.
                if ((!method.getName().startsWith("get")) || (method.getParameterTypes().length != 0))
                    continue;
                getters.add(method);
            }
        }catch(Error error){
            Log.debug(simpleName, "Catching error while reading getters for type "+clz+" caused by j2objc 1.1 and higher: "+error.getClass());
            usesReflection = true;
        }

        // getters declared by the interfaces are always added as well

        for (Class iface : clz.getInterfaces())
            for (Method method : iface.getDeclaredMethods()) {
                // Uses only the directly implemented interfaces' own declarations; methods of
                // superinterfaces or of a superclass's interfaces are not added by this loop.
                if ((!method.getName().startsWith("get")) || (method.getParameterTypes().length != 0))
                    continue;

                if (usesReflection){
                    Log.debug(simpleName,"Working with interface "+iface+" for type "+ clz+" instead which has getter "+method);
                }
                getters.add(method);
            }

        // The same Set instance is returned to every later caller for this class.
        map.putIfAbsent(clz, getters);
        return getters;
    }

    /**
     * Looks in the cache if the type is ignored.
     */
    private static boolean isIgnored(Class type) {
        ConcurrentHashMap map = ignoredTypes;
        if (map.containsKey(type)) {
            return (Boolean) map.get(type);
        }

        boolean usesReflection = false;

        // Looking up annotations can throw an Error; the check then continues with the interfaces
        // only.
        try{
            if (type.getAnnotation(JsonIgnore.class) != null) {
                map.putIfAbsent(type, Boolean.valueOf(true));
                return true;
            }
        }catch(Error error){
            Log.debug(simpleName, "Catching error while getting annotations for type "+type+" caused by j2objc 1.1 and higher: "+error.getClass());
            usesReflection = true;
        }

            // the interfaces are always checked as well
            for (Class iface : type.getInterfaces()) {
                // Only interfaces the type implements directly are examined.
                if (iface.getAnnotation(JsonIgnore.class) != null) {
                    if (usesReflection){
                        Log.debug(simpleName,"Working with interface "+iface+" for type "+ type+" instead which has @JsonIgnore annotation.");
                    }
                    ignoredTypes.putIfAbsent(type, Boolean.valueOf(true));
                    return true;
                }
            }

            if (usesReflection){
                Log.debug(simpleName, "Didn't find @JsonIgnore annotation for type "+type + ".");
            }

        // A false result is cached too, so later calls for this type return without reflection.
        ignoredTypes.putIfAbsent(type, Boolean.valueOf(false));

        return false;
    }

    /**
     * Returns null for a null array, which makes fillJson omit the property.
     */
    private static Collection arrayToList(Object array) {
        if (array == null) {
            return null;
        }
        List list = new ArrayList();
        for (int i = 0; i < Array.getLength(array); i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }

    /**
     * Lowercases the first character of the name.
     */
    public static String decapitalize(String name, Locale locale) {
        // An empty name is returned unchanged, avoiding substring on an empty string.
        if (!name.isEmpty()) {
            name = name.substring(0, 1).toLowerCase(locale) + name.substring(1);
        }
        return name;
    }


    /**
     * Returns "{}" for the NULL constant or a null argument. A RuntimeException, for example for a
     * primitive argument, is not caught here and reaches the caller.
     */
    public String serialize(Object param) {
        JSONObject data = new JSONObject();
        try {
            fillJson(param, data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return data.toString();
    }

    BeanSerializer(Class type) {
        this.type = type;
    }
}
