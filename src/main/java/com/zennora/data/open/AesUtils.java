/*
 * Encrypts strings and byte arrays with AES in CBC mode without cipher padding, and decrypts byte
 * arrays the same way. Input is padded to the 16-byte block size by the two private helpers before
 * encryption. Key and IV are the default-charset bytes of the given strings. When key or IV is
 * empty, or the cipher throws, the encrypt methods log the error and return their input
 * unencrypted.
 */
package com.zennora.data.open;

import com.zennora.openapi.common.utils.HexUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    /**
     * Appends spaces until the default-charset byte length is a multiple of 16. Because mod is
     * 0..15 the loop runs 16 - mod times, at least once: a 5-byte text gets 11 spaces, and a text
     * already 16 bytes long gets 16 more.
     */
    private static String padToBlockSize(String plainText) {
        int mod = plainText.getBytes().length % 16;
        for (int i = 0; i < 16 - mod; ++i) {
            plainText += " ";
        }
        return plainText;
    }

    /**
     * Zero-fills to the next 16-byte boundary by copying into a larger array, so 20 bytes become
     * 32. Input that is already an exact multiple of 16 is returned as the same array, not a copy.
     */
    private static byte[] padBytes(byte[] plainBytes) {
        byte[] newBytes = null;
        int mod = plainBytes.length % 16;
        if( mod != 0 ){
            int blocks = plainBytes.length/16+1;
            newBytes = new byte[blocks*16];
            System.arraycopy(plainBytes,0,newBytes,0,plainBytes.length);
            return newBytes;
        }
        return plainBytes;
    }

    /**
     * Returns the ciphertext as a hex string built by HexUtil. Empty or null text gives "". Empty
     * key or IV, or any cipher failure, gives the plain text unchanged.
     */
    public static String encryptAesString(String plainText, String aesKey, String aesIv) {
        if ( plainText == null || plainText.length() == 0 ) {
            return "";
        }
        if ( aesKey == null || aesKey.length() == 0 ) {
            return plainText;
        }
        if ( aesIv == null || aesIv.length() == 0 ) {
            return plainText;
        }
        String result = plainText;
        IvParameterSpec p = new IvParameterSpec(aesIv.getBytes());
        SecretKeySpec k = new SecretKeySpec(aesKey.getBytes(), "AES");
        try {
            // With NoPadding, doFinal rejects input that is not a whole number of 16-byte blocks,
            // which is why the text is space-padded first.
            final String transformation = "AES/CBC/NoPadding";
            Cipher c = Cipher.getInstance(transformation);
            c.init(Cipher.ENCRYPT_MODE, k, p);
            result = HexUtil.toHexString(c.doFinal(padToBlockSize(plainText).getBytes()));
        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    /**
     * Null or empty input is returned as is, and so is the input when key or IV is empty or
     * encryption throws. Otherwise the zero-padded bytes are encrypted.
     */
    public static byte[] encryptAes(byte[] plainBytes, String aesKey, String aesIv) {
        if ( plainBytes == null || plainBytes.length == 0 ) {
            return plainBytes;
        }
        if ( aesKey == null || aesKey.length() == 0 ) {
            return plainBytes;
        }
        if ( aesIv == null || aesIv.length() == 0 ) {
            return plainBytes;
        }
        byte[] result = plainBytes;
        IvParameterSpec p = new IvParameterSpec(aesIv.getBytes());
        SecretKeySpec k = new SecretKeySpec(aesKey.getBytes(), "AES");
        try {
            final String transformation = "AES/CBC/NoPadding";
            Cipher c = Cipher.getInstance(transformation);
            c.init(Cipher.ENCRYPT_MODE, k, p);
            result = c.doFinal(padBytes(plainBytes));
        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    /**
     * Returns null for empty input and on any exception, including one raised by a null key or IV.
     * The result still carries the spaces or zero bytes that were added before encryption.
     */
    public static byte[] decryptAes(byte[] encryptedBytes, String aesKey, String aesIv) {
        if ( encryptedBytes == null || encryptedBytes.length == 0 ) {
            return null;
        }
        byte[] result = null;
        try {
            IvParameterSpec p = new IvParameterSpec(aesIv.getBytes());
            SecretKeySpec k = new SecretKeySpec(aesKey.getBytes(), "AES");
            final String transformation = "AES/CBC/NoPadding";
            Cipher c = Cipher.getInstance(transformation);
            c.init(Cipher.DECRYPT_MODE, k, p);
            result = c.doFinal(encryptedBytes);
        } catch (Exception e) {
            return result;
        }
        return result;
    }
}
