/*
 * Wraps an object's Java-serialized bytes, made by SerialUtil when the content is created, so the
 * object travels as a byte array and is rebuilt by deserialize.
 */
package com.ralnoro.ci.services.common.persistence.serialization;

import java.io.Serializable;

/**
 * An object kept in its serialized form.
 */
public class SerialContent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] bytes;

    private SerialContent(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * An object that is not Serializable fails this cast with a ClassCastException.
     */
    public static SerialContent create(Object object) throws Exception {
        return new SerialContent(SerialUtil.serialize((Serializable) object));
    }

    public static Object deserialize(SerialContent content) throws Exception {
        return SerialUtil.deserialize(content.bytes);
    }
}
