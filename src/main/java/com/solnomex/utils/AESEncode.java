/*
 * Converts a string to base64 text with AES in CBC mode and PKCS5 padding and back again, using a
 * key and IV fixed in the class.
 */
package com.solnomex.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Storage format of the saved account name and password: AES/CBC/PKCS5Padding, base64.
 */
public class AESEncode {
    /**
     * Both strings are 16 ASCII characters, so each gives 16 bytes: an AES-128 key and the
     * one-block IV that CBC requires.
     */
    private static final byte[] KEY = "ml.account.store".getBytes();
    private static final byte[] IV = "ml.account.iv.16".getBytes();

    public String encrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        // NO_WRAP keeps the base64 on one line, and decrypt must decode with the same flag.
        return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public String decrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        // Throws when the text is not base64 of whole cipher blocks or its padding does not check
        // out, for example on text that encrypt did not produce.
        return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), "UTF-8");
    }
}
