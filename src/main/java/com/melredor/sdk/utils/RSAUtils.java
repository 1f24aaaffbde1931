/*
 * Encrypts text with an RSA public key.
 */
package com.melredor.sdk.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    /**
     * RSA/ECB/PKCS1Padding with a base64 X.509 public key; the result is base64 without wraps.
     */
    public static String encrypt(String data, String publicKey, String charset) {
        try {
            // The key must be the base64 form of an X.509 SubjectPublicKeyInfo encoding.
            byte[] keyBytes = Base64.decode(publicKey, Base64.NO_WRAP);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 v1.5 padding limits the input to the key size minus 11 bytes; a 2048-bit key
            // allows 245 bytes.
            return Base64.encodeToString(cipher.doFinal(data.getBytes(charset)), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including input that is too long, returns the empty string.
            e.printStackTrace();
            return "";
        }
    }
}
