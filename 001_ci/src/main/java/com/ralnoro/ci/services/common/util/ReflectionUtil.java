package com.ralnoro.ci.services.common.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Field access by reflection. The instance fields of a class are its own and its superclasses'
 * (static and transient fields left out); a subclass's field hides a superclass's of the same
 * name.
 */
public class ReflectionUtil {

    /**
     * @return the instance fields by name
     */
    public static Map<String, Field> getFieldMap(Class<?> type) {
        Map<String, Field> fields = new LinkedHashMap<String, Field>();
        // Walks from the class upward, so the subclass's field is met first and kept.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int modifiers = f.getModifiers();
                // Synthetic fields, such as an inner class's reference to its outer instance, are
                // left out as well.
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !f.isSynthetic()
                        && !fields.containsKey(f.getName())) {
                    fields.put(f.getName(), f);
                }
            }
        }
        return fields;
    }

    /**
     * @param inherited true to include the superclasses' fields
     */
    public static Set<String> getFieldNames(Class<?> type, boolean inherited) {
        if (inherited) {
            // A copy of the keys, so the caller may change it.
            return new LinkedHashSet<String>(getFieldMap(type).keySet());
        }
        Set<String> names = new LinkedHashSet<String>();
        // Declared fields only: superclass fields are left out on this path.
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) && !f.isSynthetic()) {
                names.add(f.getName());
            }
        }
        return names;
    }

    /**
     * @return the instance field of that name, or null
     */
    public static Field getField(Class<?> type, String name) {
        return getFieldMap(type).get(name);
    }

    /**
     * Reads a field whatever its access.
     *
     * @param force the callers' flag; a private field is read either way
     */
    public static Object getFieldValue(Object target, Field field, boolean force) {
        try {
            // Lifts the access check, so force changes nothing.
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setFieldValue(Object target, Field field, Object value) {
        setFieldValue(target, field, value, true);
    }

    /**
     * Writes a field whatever its access.
     *
     * @param force the callers' flag; a private field is written either way
     */
    public static void setFieldValue(Object target, Field field, Object value, boolean force) {
        try {
            field.setAccessible(true);
            // A null for a primitive field is skipped and the field keeps its value, since
            // Field.set rejects null there.
            if (value != null || !field.getType().isPrimitive()) {
                field.set(target, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets the field of that name, when the object has one.
     */
    public static void setFieldValue(Object target, String name, Object value, boolean force) {
        // Looked up on the runtime class, so subclass fields count.
        Field field = getField(target.getClass(), name);
        if (field != null) {
            setFieldValue(target, field, value, force);
        }
    }

    /**
     * @return the public method of that name and parameter types, or null
     */
    public static Method findMethod(Class<?> type, String name, Class<?>[] parameterTypes) {
        try {
            // getMethod sees public methods only, inherited ones included.
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Calls the public method of that name that takes the arguments.
     */
    public static Object invokeMethod(Object target, String name, Object[] arguments) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            // Matches by name and argument count only; among overloads of equal count, the
            // getMethods order decides.
            if (m.getName().equals(name) && m.getParameterCount() == (arguments == null ? 0 : arguments.length)) {
                // An exception thrown by the method arrives wrapped in InvocationTargetException.
                return m.invoke(target, arguments);
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    /**
     * Sets the fields the map names.
     *
     * @param skipUnknown true to pass over names the object has no field for, false to fail
     */
    public static void setFieldValues(Object target, Map<String, ?> values, boolean skipUnknown) {
        // Set in the map's order; with skipUnknown false, fields set before the unknown name stay
        // set.
        for (Map.Entry<String, ?> value : values.entrySet()) {
            Field field = getField(target.getClass(), value.getKey());
            if (field == null) {
                if (!skipUnknown) {
                    throw new IllegalArgumentException(target.getClass().getName() + " has no field " + value.getKey());
                }
            } else {
                setFieldValue(target, field, value.getValue(), true);
            }
        }
    }

    /**
     * @return the object's field values by field name
     */
    public static Map<String, Object> asMap(Object source) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Field> f : getFieldMap(source.getClass()).entrySet()) {
            values.put(f.getKey(), getFieldValue(source, f.getValue(), true));
        }
        return values;
    }

    /**
     * @return the object's null or serializable field values by field name
     */
    public static Map<String, Serializable> asSerializableMap(Object source) {
        Map<String, Serializable> values = new LinkedHashMap<String, Serializable>();
        for (Map.Entry<String, Object> value : asMap(source).entrySet()) {
            // Null values are kept; values that are not serializable are dropped.
            if (value.getValue() == null || value.getValue() instanceof Serializable) {
                values.put(value.getKey(), (Serializable) value.getValue());
            }
        }
        return values;
    }
}
