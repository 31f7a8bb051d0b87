package com.ralnoro.ci.webanalytics.data;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests, as the page_md5 lookup keys of a web mart are stored.
 */
public class md5 {
    /**
     * @return the MD5 digest of the text's UTF-8 bytes, as 32 upper-case hex digits
     */
    public static String hash(String text) {
        try {
            // Null text throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0..255, so byte -1 prints "FF" and 0x0A prints "0A". The padding
                // keeps all 32 digits.
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
