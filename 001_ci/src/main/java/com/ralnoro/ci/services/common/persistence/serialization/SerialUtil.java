/*
 * Converts a Serializable object to its Java serialization bytes and back, using in-memory streams
 * only.
 */
package com.ralnoro.ci.services.common.persistence.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization to and from bytes.
 */
public class SerialUtil {

    public static byte[] serialize(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The object stream is closed before toByteArray is called, so its buffered block data
        // reaches the byte array; bytes taken before the close could miss their tail.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // Only the first object in the bytes is read and returned.
            return in.readObject();
        }
    }
}
