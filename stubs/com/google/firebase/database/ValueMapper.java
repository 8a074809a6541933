// Stand-in for the Firebase Realtime Database client (not served here): turns written values into
// the stored form (maps of Long/Double/String/Boolean; lists as maps keyed "0", "1", ...; objects
// through their getters and public fields) and stored values back into the app's types (through a
// no-argument constructor, then setters, else the field of that name; unknown keys are ignored).
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns written values into stored maps and stored values back into app types, imitating the real
 * client's class mapper. Unlike that mapper, it reports failures as IllegalStateException rather
 * than DatabaseException, and it does not read annotations such as Exclude or PropertyName.
 */
final class ValueMapper {

    private ValueMapper() {}

    /**
     * The stored form of a written value; null when nothing is stored (null, or an empty map or
     * list). ServerValue placeholders resolve against old, the value stored there before.
     */
    static Object toStore(Object v, Object old) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Character) return v.toString();
        if (v instanceof Enum) return ((Enum<?>) v).name();
        Map<String, Object> children = new LinkedHashMap<>();
        if (v instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) v;
            if (map.containsKey(".sv")) return serverValue(map.get(".sv"), old);
            // Map keys that are not strings are turned into strings here, where the real client
            // rejects maps with non-string keys.
            for (Map.Entry<?, ?> e : map.entrySet()) children.put(String.valueOf(e.getKey()), e.getValue());
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) v) children.put(String.valueOf(i++), item);
        } else if (v.getClass().isArray()) {
            // Arrays are stored like lists here, where the real client refuses to serialize arrays
            // and asks for Lists instead.
            for (int i = 0; i < Array.getLength(v); i++) children.put(String.valueOf(i), Array.get(v, i));
        } else {
            children = beanToMap(v);
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet()) {
            Object oldChild = old instanceof Map ? ((Map<?, ?>) old).get(e.getKey()) : null;
            Object stored = toStore(e.getValue(), oldChild);
            if (stored != null) out.put(e.getKey(), stored);
        }
        return out.isEmpty() ? null : out;
    }

    private static Object serverValue(Object spec, Object old) {
        // Takes the device clock at write time, where the real client has the server fill in its
        // own time.
        if ("timestamp".equals(spec)) return System.currentTimeMillis();
        if (spec instanceof Map && ((Map<?, ?>) spec).get("increment") instanceof Number) {
            Number delta = (Number) ((Map<?, ?>) spec).get("increment");
            boolean whole = !(delta instanceof Double || delta instanceof Float);
            if (old instanceof Long && whole) return (Long) old + delta.longValue();
            if (old instanceof Number) return ((Number) old).doubleValue() + delta.doubleValue();
            return toStore(delta, null);
        }
        throw new IllegalArgumentException("Unknown server value: " + spec);
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Class<?> c = bean.getClass();
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            for (Method m : c.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0
                        || m.getDeclaringClass() == Object.class) continue;
                String name = m.getName();
                String property;
                if (name.startsWith("get") && name.length() > 3) {
                    property = decapitalize(name.substring(3));
                } else if (name.startsWith("is") && name.length() > 2
                        && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    // A Kotlin property isOpen keeps its name, matching the app's "isOpen" keys.
                    property = field(c, name) != null ? name : decapitalize(name.substring(2));
                } else {
                    continue;
                }
                out.put(property, m.invoke(bean));
            }
            for (Field f : c.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    out.put(f.getName(), f.get(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not serialize " + c.getName(), e);
        }
        return out;
    }

    /** Deep copy, so callers never change the stored tree. */
    static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object v, Class<T> type) {
        return (T) convert(v, (Type) type);
    }

    private static Object convert(Object v, Type type) {
        if (v == null) return null;
        if (type instanceof WildcardType) return convert(v, ((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> out = new HashMap<>();
                for (Map.Entry<?, ?> e : asMap(v, raw).entrySet()) {
                    out.put((String) e.getKey(), convert(e.getValue(), args[1]));
                }
                return out;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                List<Object> out = new ArrayList<>();
                for (Object item : asList(v)) out.add(convert(item, args[0]));
                return out;
            }
            type = raw;
        }
        if (!(type instanceof Class) || type == Object.class) return copy(v);
        Class<?> c = (Class<?>) type;
        if (c == String.class) {
            if (v instanceof String) return v;
        } else if (c == Boolean.class || c == boolean.class) {
            if (v instanceof Boolean) return v;
        } else if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (v instanceof Number) return number((Number) v, c);
        } else if (Map.class.isAssignableFrom(c)) {
            return copy(asMap(v, c));
        } else if (Collection.class.isAssignableFrom(c)) {
            List<Object> out = new ArrayList<>();
            for (Object item : asList(v)) out.add(copy(item));
            return out;
        } else if (c.isEnum()) {
            if (v instanceof String) return enumValue(c, (String) v);
        } else if (v instanceof Map) {
            return toBean((Map<?, ?>) v, c);
        }
        throw mismatch(v, c);
    }

    private static Object number(Number n, Class<?> c) {
        // Narrows without a range check, so a Long outside the 32-bit range wraps, where the real
        // client throws for values outside that range.
        if (c == Integer.class || c == int.class) return n.intValue();
        if (c == Long.class || c == long.class) return n.longValue();
        if (c == Double.class || c == double.class) return n.doubleValue();
        if (c == Float.class || c == float.class) return n.floatValue();
        if (c == Short.class || c == short.class) return n.shortValue();
        if (c == Byte.class || c == byte.class) return n.byteValue();
        if (c == Number.class) return n;
        throw mismatch(n, c);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> c, String name) {
        return Enum.valueOf((Class<? extends Enum>) c, name);
    }

    private static Map<?, ?> asMap(Object v, Class<?> c) {
        if (v instanceof Map) return (Map<?, ?>) v;
        throw mismatch(v, c);
    }

    /** A stored list is a map keyed "0", "1", ...; its values in key order. */
    private static List<?> asList(Object v) {
        if (!(v instanceof Map)) throw mismatch(v, List.class);
        Map<?, ?> map = (Map<?, ?>) v;
        List<String> keys = new ArrayList<>();
        for (Object k : map.keySet()) keys.add((String) k);
        keys.sort(Query::compareKeys);
        List<Object> out = new ArrayList<>();
        for (String k : keys) out.add(map.get(k));
        return out;
    }

    private static Object toBean(Map<?, ?> map, Class<?> c) {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = (String) e.getKey();
                Method setter = setter(c, key);
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field f = field(c, key);
                if (f != null) {
                    f.setAccessible(true);
                    f.set(bean, convert(e.getValue(), f.getGenericType()));
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Class " + c.getName()
                    + " does not define a no-argument constructor.", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not deserialize object of class " + c.getName(), e);
        }
    }

    private static Method setter(Class<?> c, String property) {
        for (Method m : c.getMethods()) {
            String name = m.getName();
            if (name.startsWith("set") && name.length() > 3 && m.getParameterCount() == 1
                    && !Modifier.isStatic(m.getModifiers())
                    && decapitalize(name.substring(3)).equals(property)) {
                return m;
            }
        }
        return null;
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) return f;
            }
        }
        return null;
    }

    private static String decapitalize(String s) {
        if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isUpperCase(s.charAt(1))) {
            return s;
        }
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static IllegalStateException mismatch(Object v, Class<?> c) {
        return new IllegalStateException("Failed to convert value of type "
                + v.getClass().getName() + " to " + c.getName());
    }
}
