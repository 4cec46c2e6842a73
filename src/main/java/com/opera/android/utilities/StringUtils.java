/*
 * Hashes text into a fixed-length hex MD5 string with the JDK MessageDigest.
 */
package com.opera.android.utilities;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
    /**
     * The lowercase hex MD5 of the text's UTF-8 bytes, 32 characters long.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive, and %032x pads with leading zeros, so a digest
            // whose first byte is zero still gives 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so a missing algorithm is raised as an
            // unchecked error.
            throw new IllegalStateException(e);
        }
    }
}
