/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key string that the native
 * crypto_utils library returns through getKey. The key string is hashed with SHA-256, and the
 * first 16 bytes become the AES key. Each result is the Base64 form of a fresh random 16-byte IV
 * followed by the encrypted bytes, and decrypt expects exactly that layout. The public methods
 * catch every Exception, log it and return null.
 */
package com.pelladex.client.util;

import android.util.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

public class CryptoUtils {
    private static final String LOG_TAG = CryptoUtils.class.getSimpleName();

    private static final int KEY_SIZE = 16;
    private static final int IV_SIZE = 16;

    // Native methods
    private static native String getKey();

    static {
        // Runs once when the class loads, and getKey is bound only after this call, so if the
        // library cannot be loaded the class cannot be used.
        System.loadLibrary("crypto_utils");
    }

    public static String encrypt(String text) {
        String encryptedText = null;

        try {
            // Callers must handle a null result, which stands for any failure, including a null
            // text.
            encryptedText = encryptInternally(text, getKey());
        } catch(Exception ex) {
            Log.e(LOG_TAG, "Encryption failed!", ex);
        }

        return encryptedText;
    }

    private static String encryptInternally(String text, String key) throws Exception {
        byte[] clearBytes = text.getBytes("UTF-8");

        // Generate initial vector
        final byte[] iv = new byte[IV_SIZE];
        SecureRandom random = new SecureRandom();
        // A new IV on every call means the same text encrypts to a different string each time.
        random.nextBytes(iv);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        // Generate 128 bit AES key from string
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(key.getBytes("UTF-8"));
        byte[] keyBytes = new byte[KEY_SIZE];
        System.arraycopy(digest.digest(),0, keyBytes, 0, keyBytes.length);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        // PKCS5 padding rounds up to a whole 16-byte block and adds a full block when the input is
        // already aligned: 5 bytes of text give 16 bytes here, 32 with the IV, and 44 Base64
        // characters.
        byte[] encryptedBytes = cipher.doFinal(clearBytes);

        // Append initial vector at the beginning of encrypted data
        int encryptedBytesLength = encryptedBytes.length;
        byte[] encryptedBytesWithIv = new byte[IV_SIZE + encryptedBytesLength];
        System.arraycopy(iv, 0, encryptedBytesWithIv, 0, IV_SIZE);
        System.arraycopy(encryptedBytes, 0, encryptedBytesWithIv, IV_SIZE, encryptedBytesLength);

        return encode(encryptedBytesWithIv);
    }

    public static String decrypt(String text) {
        String clearText = null;

        try {
            clearText = decryptInternally(text, getKey());
        } catch(Exception ex) {
            Log.e(LOG_TAG, "Decryption failed!", ex);
        }

        return clearText;
    }

    private static String decryptInternally(String text, String key) throws Exception {
        // Invalid Base64 makes okio return null so that decode throws, and input shorter than 16
        // bytes fails in the arraycopy below; both cases end as a null result from decrypt.
        byte[] encryptedBytesWithIv = decode(text);

        // Extract initial vector
        final byte[] iv = new byte[IV_SIZE];
        System.arraycopy(encryptedBytesWithIv, 0, iv, 0, IV_SIZE);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        // Extract encrypted data
        int encryptedBytesLength = encryptedBytesWithIv.length - IV_SIZE;
        byte[] encryptedBytes = new byte[encryptedBytesLength];
        System.arraycopy(encryptedBytesWithIv, IV_SIZE, encryptedBytes, 0, encryptedBytesLength);

        // Generate 128 bit AES key from string
        byte[] keyBytes = new byte[KEY_SIZE];
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(key.getBytes("UTF-8"));
        // This must derive the key exactly as encryptInternally does, or the padding check in
        // doFinal will usually fail.
        System.arraycopy(digest.digest(), 0, keyBytes, 0, keyBytes.length);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

        return new String(decryptedBytes, "UTF-8");
    }

    // Helper
    public static String encode(byte[] data) {
        ByteString byteString = ByteString.of(data);

        return byteString.base64();
    }

    public static byte[] decode(String data) {
        ByteString byteString = ByteString.decodeBase64(data);

        return byteString.toByteArray();
    }
}
