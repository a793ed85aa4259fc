/*
 * Hashes text with MD5 and returns the digest as hex through HexUtil.
 */
package com.zennora.openapi.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * The MD5 of the text's UTF-8 bytes, as 32 lowercase hex digits.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return HexUtil.toHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this wrapping of the
            // checked exception is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
