/*
 * Supplies the lock hooks that read and write a lock note: createNewLock fills a fresh LockImpl
 * from a property map, and the decode and encode methods convert between that map and the note
 * string with NoteUtil.
 */
package com.ralnoro.ci.services.common.services;

import com.ralnoro.ci.services.common.persistence.repository.NoteUtil;
import com.ralnoro.ci.services.common.util.ReflectionUtil;

import java.util.Map;

/**
 * A lock service whose lock notes hold the lock's fields in the note format.
 */
public class LockServiceImpl extends AbstractLockService {

    public LockServiceImpl(String serviceName) {
        super(serviceName);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected Lock createNewLock(Map<String, ?> props) {
        LockImpl lock = new LockImpl();
        // With skipUnknown true, keys that LockImpl has no field for are passed over, and a null
        // value leaves a primitive field unchanged.
        ReflectionUtil.setFieldValues(lock, (Map) props, true);
        return lock;
    }

    protected Map<String, ?> decodeStorageString(String storageString) {
        // The string is checked with canDecode first, so a null string or one not in storage
        // format gives null instead of reaching the parser.
        return canDecode(storageString) ? NoteUtil.fromStorageString(storageString) : null;
    }

    protected String encodeStorageString(Map<String, ?> map) {
        return NoteUtil.toStorageString(map);
    }

    protected boolean canDecode(String storageString) {
        // The null test runs first, so NoteUtil.isStorageFormat is never given null.
        return storageString != null && NoteUtil.isStorageFormat(storageString);
    }
}
