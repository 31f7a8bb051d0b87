package com.ralnoro.ci.services.common.services;

import com.ralnoro.ci.services.common.persistence.repository.FolderUtil;
import com.ralnoro.ci.services.common.util.ReflectionUtil;

import java.io.Serializable;

/**
 * Records of type T kept in one WebDAV folder, each as the serialized item named by its key
 * property.
 */
public class DavPersistenceService<T extends Serializable> {
    private final Class<T> type;
    private final String keyProperty;
    private final String folder;

    public DavPersistenceService(Class<T> type, String keyProperty, String folder) {
        this.type = type;
        this.keyProperty = keyProperty;
        this.folder = folder;
    }

    /** @return the record of that key, or null */
    public T load(String key) throws Exception {
        // An item of another class fails with a ClassCastException; null passes through as null.
        return type.cast(FolderUtil.loadFromFolder(folder, key, false));
    }

    /** Writes the record over the one of the same key. */
    public T merge(T record) throws Exception {
        // The key is read by reflection from the field named keyProperty. String.valueOf turns a
        // null key into the item name "null".
        Object key = ReflectionUtil.getFieldValue(record, ReflectionUtil.getField(type, keyProperty), true);
        FolderUtil.saveToFolder(folder, record, String.valueOf(key), false);
        return record;
    }
}
