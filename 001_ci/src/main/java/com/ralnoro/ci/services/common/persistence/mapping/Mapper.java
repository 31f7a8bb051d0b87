package com.ralnoro.ci.services.common.persistence.mapping;

import com.ralnoro.ci.services.common.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The persistent fields of persistent types: the fields marked Attr, in the type and its
 * superclasses. The id of a persistent object is its field "uid".
 */
public class Mapper {
    private static final Map<Class<?>, Map<String, FieldMapping>> FIELDS = new ConcurrentHashMap<Class<?>, Map<String, FieldMapping>>();

    public static boolean isPersistent(Class<?> type) {
        return type.isAnnotationPresent(Persistent.class);
    }

    public static void register(Class<?> type) {
        getFieldMetadata(type);
    }

    public static Map<String, FieldMapping> getFieldMetadata(Class<?> type) {
        // Two threads may both build the map for a type; both hold the same fields, and the last
        // put is kept.
        Map<String, FieldMapping> fields = FIELDS.get(type);
        if (fields == null) {
            // A LinkedHashMap keeps the fields in the order getFieldMap returns them.
            fields = new LinkedHashMap<String, FieldMapping>();
            for (Map.Entry<String, Field> f : ReflectionUtil.getFieldMap(type).entrySet()) {
                Attr attr = f.getValue().getAnnotation(Attr.class);
                if (attr != null) {
                    fields.put(f.getKey(), new FieldMapping(f.getValue(), attr.searchable(), attr.concise()));
                }
            }
            FIELDS.put(type, fields);
        }
        return fields;
    }

    /**
     * @return the mapping of the id field, whether or not it is marked Attr
     */
    public static FieldMapping getIdMetadata(Class<?> type) {
        FieldMapping id = getFieldMetadata(type).get("uid");
        // A uid without Attr gets a new searchable, concise mapping on every call; it is never
        // cached.
        return id != null ? id : new FieldMapping(ReflectionUtil.getField(type, "uid"), true, true);
    }
}
