/*
 * Pairs a reflected field with its searchable and concise flags. Mapper builds one for each
 * Attr-marked field, or with both flags true for a uid field that has no Attr mark.
 */
package com.ralnoro.ci.services.common.persistence.mapping;

import java.lang.reflect.Field;

/**
 * How one persistent field is kept.
 */
public class FieldMapping {
    private final Field field;
    private final boolean searchable;
    private final boolean concise;

    public FieldMapping(Field field, boolean searchable, boolean concise) {
        this.field = field;
        this.searchable = searchable;
        this.concise = concise;
    }

    public Field field() {
        return field;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public boolean isConcise() {
        return concise;
    }
}
