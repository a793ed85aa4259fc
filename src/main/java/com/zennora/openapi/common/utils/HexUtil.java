/*
 * Turns bytes into hex text, high nibble first; Md5Util uses it for its digests.
 */
package com.zennora.openapi.common.utils;

public class HexUtil {

    /**
     * Two lowercase hex digits per byte.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops the sign bits, so byte -1 gives "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
