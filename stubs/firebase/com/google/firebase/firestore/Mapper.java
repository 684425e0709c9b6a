// Stand-in for Cloud Firestore's class mapper: turns POJOs and Kotlin classes into stored maps and back.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Properties are public getters (getX / isX) and public fields, renamed by @PropertyName and
 * dropped by @Exclude, as the SDK does; reading also fills private fields so that Kotlin classes
 * with val properties map as well.
 */
final class Mapper {
    private static final int MAX_DEPTH = 500;

    private Mapper() {
    }

    /** Converts a value given by the app into the stored form (Long, Double, Timestamp, maps, lists). */
    static Object serialize(Object o) {
        return serialize(o, 0);
    }

    @SuppressWarnings("unchecked")
    private static Object serialize(Object o, int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("Exceeded maximum depth of " + MAX_DEPTH + ", which likely indicates there's an object cycle");
        }
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Long || o instanceof Double
                || o instanceof Timestamp || o instanceof GeoPoint || o instanceof DocumentReference
                || o instanceof FieldValue || o instanceof byte[]) {
            return o;
        }
        // Short and Byte become Long, and any other Number (BigDecimal, AtomicInteger and the
        // like) becomes Double. The SDK keeps only int, long, float and double and throws for
        // other number types.
        if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return ((Number) o).longValue();
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        // A Character becomes a one-letter String here, whereas the SDK throws and asks for a
        // String instead.
        if (o instanceof Character) {
            return o.toString();
        }
        if (o instanceof Date) {
            return new Timestamp((Date) o);
        }
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        if (o instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                result.put((String) e.getKey(), serialize(e.getValue(), depth + 1));
            }
            return result;
        }
        // Any Collection, Sets included, is turned into a list here, whereas the SDK serializes
        // only Lists and throws for other collections.
        if (o instanceof Collection) {
            List<Object> result = new ArrayList<>();
            for (Object e : (Collection<Object>) o) {
                result.add(serialize(e, depth + 1));
            }
            return result;
        }
        // Arrays of any element type become lists here, and byte[] is passed through unchanged
        // above. The SDK throws on arrays, asking for Lists, and stores bytes as Blob.
        if (o.getClass().isArray()) {
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < Array.getLength(o); i++) {
                result.add(serialize(Array.get(o, i), depth + 1));
            }
            return result;
        }
        return serializeBean(o, depth);
    }

    private static Map<String, Object> serializeBean(Object bean, int depth) {
        Map<String, Object> result = new LinkedHashMap<>();
        Class<?> cls = bean.getClass();
        for (Method m : cls.getMethods()) {
            String name = getterName(m);
            if (name == null || excluded(m) || m.isAnnotationPresent(DocumentId.class)) {
                continue;
            }
            Field f = findField(cls, name);
            if (f != null && (excluded(f) || f.isAnnotationPresent(DocumentId.class))) {
                continue;
            }
            String key = annotatedName(m, f, name);
            // When a second getter or field maps to a key already taken, it is skipped and the
            // first one found wins, whereas the SDK throws on conflicting property names.
            if (result.containsKey(key)) {
                continue;
            }
            try {
                m.setAccessible(true);
                result.put(key, serialize(m.invoke(bean), depth + 1));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not serialize " + cls.getName() + "." + m.getName(), e.getCause() != null ? e.getCause() : e);
            }
        }
        for (Field f : cls.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || excluded(f)
                    || f.isAnnotationPresent(DocumentId.class)) {
                continue;
            }
            String key = annotatedName(null, f, f.getName());
            if (result.containsKey(key)) {
                continue;
            }
            try {
                result.put(key, serialize(f.get(bean), depth + 1));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        // A class with no getters or public fields gives an empty map here, whereas the SDK throws
        // because there are no properties to serialize.
        return result;
    }

    /** The property name of a getter, or null if the method is not one. */
    private static String getterName(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.isBridge() || m.isSynthetic()
                || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) {
            return null;
        }
        String n = m.getName();
        if (n.startsWith("get") && n.length() > 3) {
            return decapitalize(n.substring(3));
        }
        if (n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
            return decapitalize(n.substring(2));
        }
        return null;
    }

    /** Lower-cases the leading capitals: "Name" gives "name", "URL" gives "url". */
    private static String decapitalize(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static boolean excluded(java.lang.reflect.AnnotatedElement e) {
        return e.isAnnotationPresent(Exclude.class);
    }

    private static String annotatedName(Method m, Field f, String fallback) {
        if (m != null && m.isAnnotationPresent(PropertyName.class)) {
            return m.getAnnotation(PropertyName.class).value();
        }
        if (f != null && f.isAnnotationPresent(PropertyName.class)) {
            return f.getAnnotation(PropertyName.class).value();
        }
        return fallback;
    }

    private static Field findField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.getName().equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Builds an instance of cls from stored document data, filling @DocumentId with the id. */
    static <T> T toObject(Map<String, Object> data, Class<T> cls, DocumentReference ref) {
        return cls.cast(deserializeBean(data, cls, ref));
    }

    @SuppressWarnings("unchecked")
    static Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        if (type instanceof WildcardType) {
            return convert(value, ((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Class<?> raw = (Class<?>) pt.getRawType();
            // The key type argument is never checked, so any Map type takes the stored String
            // keys. The SDK accepts only maps whose key type is String.
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> result = raw.isAssignableFrom(LinkedHashMap.class) ? new LinkedHashMap<>() : new HashMap<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) expect(value, Map.class)).entrySet()) {
                    result.put(e.getKey(), convert(e.getValue(), pt.getActualTypeArguments()[1]));
                }
                return result;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                Collection<Object> result = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
                for (Object e : (List<Object>) expect(value, List.class)) {
                    result.add(convert(e, pt.getActualTypeArguments()[0]));
                }
                return result;
            }
            return convert(value, raw);
        }
        if (type instanceof GenericArrayType || !(type instanceof Class)) {
            return copy(value);
        }
        Class<?> cls = (Class<?>) type;
        if (cls == Object.class) {
            return copy(value);
        }
        if (cls == String.class) {
            return expect(value, String.class);
        }
        if (cls == Boolean.class || cls == boolean.class) {
            return expect(value, Boolean.class);
        }
        // The int, long, short and byte targets take the narrowing value of the Number, so a
        // stored Long of 2^40 read into an int gives 0. The SDK throws when the value is outside
        // the 32-bit range, and it does not deserialize into short or byte at all.
        if (cls == Integer.class || cls == int.class) {
            return expect(value, Number.class).intValue();
        }
        if (cls == Long.class || cls == long.class) {
            return expect(value, Number.class).longValue();
        }
        if (cls == Double.class || cls == double.class) {
            return expect(value, Number.class).doubleValue();
        }
        if (cls == Float.class || cls == float.class) {
            return expect(value, Number.class).floatValue();
        }
        if (cls == Short.class || cls == short.class) {
            return expect(value, Number.class).shortValue();
        }
        if (cls == Byte.class || cls == byte.class) {
            return expect(value, Number.class).byteValue();
        }
        if (cls == Number.class) {
            return expect(value, Number.class);
        }
        if (cls == Date.class) {
            return value instanceof Date ? value : expect(value, Timestamp.class).toDate();
        }
        if (cls == Timestamp.class) {
            return value instanceof Date ? new Timestamp((Date) value) : expect(value, Timestamp.class);
        }
        if (cls.isEnum()) {
            for (Object constant : cls.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) {
                    return constant;
                }
            }
            throw new RuntimeException("Could not find enum value of " + cls.getName() + " for value \"" + value + "\"");
        }
        if (Map.class.isAssignableFrom(cls) || Collection.class.isAssignableFrom(cls)) {
            Object c = copy(value);
            if (Set.class.isAssignableFrom(cls) && c instanceof List) {
                return new LinkedHashSet<>((List<Object>) c);
            }
            return expect(c, cls);
        }
        if (cls.isInstance(value)) {
            return value;
        }
        return deserializeBean((Map<String, Object>) expect(value, Map.class), cls, null);
    }

    private static <T> T expect(Object value, Class<T> cls) {
        if (!cls.isInstance(value)) {
            throw new RuntimeException("Failed to convert value of type " + value.getClass().getName() + " to " + cls.getSimpleName());
        }
        return cls.cast(value);
    }

    private static Object deserializeBean(Map<String, Object> data, Class<?> cls, DocumentReference ref) {
        Object bean;
        try {
            Constructor<?> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            bean = ctor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Class " + cls.getName() + " does not define a no-argument constructor. If you are using ProGuard, make sure these constructors are not stripped", e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not create " + cls.getName(), e);
        }
        Set<String> done = new HashSet<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || m.isBridge() || m.isSynthetic()
                        || !m.getName().startsWith("set") || m.getName().length() <= 3 || excluded(m)) {
                    continue;
                }
                String name = decapitalize(m.getName().substring(3));
                Field f = findField(cls, name);
                if (f != null && excluded(f) || excludedGetter(cls, name)) {
                    continue;
                }
                String key = annotatedName(m, f, name);
                if (m.isAnnotationPresent(DocumentId.class) && ref != null) {
                    // Any parameter type other than String receives the DocumentReference, and the
                    // data is not checked for a field of the same name. The SDK accepts only
                    // String or DocumentReference for @DocumentId and throws when the document
                    // already has that field.
                    invoke(bean, m, m.getParameterTypes()[0] == String.class ? ref.getId() : ref);
                    done.add(key);
                } else if (data.containsKey(key) && done.add(key)) {
                    invoke(bean, m, convert(data.get(key), m.getGenericParameterTypes()[0]));
                }
            }
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || excluded(f)) {
                    continue;
                }
                String key = annotatedName(null, f, f.getName());
                if (f.isAnnotationPresent(DocumentId.class)) {
                    if (ref != null && done.add(key)) {
                        set(bean, f, f.getType() == String.class ? ref.getId() : ref);
                    }
                } else if (data.containsKey(key) && !excludedGetter(cls, f.getName()) && done.add(key)) {
                    set(bean, f, convert(data.get(key), f.getGenericType()));
                }
            }
        }
        // Keys in data with no matching setter or field are dropped without notice, whereas the
        // SDK logs a warning for each one, or throws when the class is annotated
        // @ThrowOnExtraProperties.
        return bean;
    }

    private static boolean excludedGetter(Class<?> cls, String name) {
        for (Method m : cls.getMethods()) {
            if (name.equals(getterName(m)) && excluded(m)) {
                return true;
            }
        }
        return false;
    }

    private static void invoke(Object bean, Method m, Object value) {
        if (value == null && m.getParameterTypes()[0].isPrimitive()) {
            return;
        }
        try {
            m.setAccessible(true);
            m.invoke(bean, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not set " + m.getName() + " on " + bean.getClass().getName(), e);
        }
    }

    private static void set(Object bean, Field f, Object value) {
        if (value == null && f.getType().isPrimitive()) {
            return;
        }
        try {
            f.setAccessible(true);
            f.set(bean, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not set " + f.getName() + " on " + bean.getClass().getName(), e);
        }
    }

    /** A deep copy of a stored value, so that no caller shares the store's maps and lists. */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                result.put(e.getKey(), copy(e.getValue()));
            }
            return result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object e : (List<Object>) value) {
                result.add(copy(e));
            }
            return result;
        }
        return value;
    }
}
