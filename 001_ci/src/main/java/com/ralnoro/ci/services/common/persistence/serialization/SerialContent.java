package com.ralnoro.ci.services.common.persistence.serialization;

import java.io.Serializable;

/**
 * An object kept in its serialized form, with the name of its class.
 */
public class SerialContent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String className;
    private final byte[] bytes;

    private SerialContent(String className, byte[] bytes) {
        this.className = className;
        this.bytes = bytes;
    }

    public static SerialContent create(Object object) throws Exception {
        return new SerialContent(object.getClass().getName(), SerialUtil.serialize((Serializable) object));
    }

    public static Object deserialize(SerialContent content) throws Exception {
        return SerialUtil.deserialize(content.bytes);
    }

    public String getClassName() {
        return className;
    }
}
