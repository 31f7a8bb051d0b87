/*
 * Reads, writes and creates entity ids: get and set find the id field through Mapper's metadata
 * for the entity's runtime class and access it by reflection, while create draws from one static
 * UidGenerator.
 */
package com.ralnoro.ci.services.common.persistence;

import com.ralnoro.ci.services.common.persistence.mapping.FieldMapping;
import com.ralnoro.ci.services.common.persistence.mapping.Mapper;
import com.ralnoro.ci.services.common.util.ReflectionUtil;

public class Id {
    static final UidGenerator idGen = new UidGenerator();

    public static String get(Object entity) {
        FieldMapping idFm = Mapper.getIdMetadata(entity.getClass());
        // Throws ClassCastException if the id field holds a non-String value.
        return (String) ReflectionUtil.getFieldValue(entity, idFm.field(), false);
    }

    public static void set(Object entity, String id) {
        FieldMapping idFm = Mapper.getIdMetadata(entity.getClass());
        ReflectionUtil.setFieldValue(entity, idFm.field(), id, false);
    }

    public static String create() {
        return idGen.createId();
    }
}
