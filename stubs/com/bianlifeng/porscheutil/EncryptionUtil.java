// Stand-in for the private porscheutil crypto library: AES-GCM with its own keys, so what the app encrypts it reads back (not what the real library wrote).
package com.bianlifeng.porscheutil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Version 1 is AES-256/GCM keyed by the SHA-256 of the given key bytes: the output is a random
 * 12-byte IV followed by the ciphertext and its tag. Failures give null, as the callers expect. The
 * key of md5Decrypt is this stand-in's own (the bytes of "porscheutil-md5"), not the real one.
 */
public class EncryptionUtil {
    private static final int VERSION = 1;
    private static final int IV_LENGTH = 12;
    private static final byte[] MD5_KEY = "porscheutil-md5".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] encrypt(byte[] data, byte[] key, int version) {
        if (data == null || key == null || version != VERSION) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
            return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Null for another key, another version or altered bytes.
     */
    public static byte[] decrypt(byte[] data, byte[] key, int version) {
        if (data == null || key == null || version != VERSION || data.length <= IV_LENGTH) {
            return null;
        }
        try {
            return cipher(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(data, IV_LENGTH))
                    .doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** A new random 32-byte key; the caller keeps it. */
    public static byte[] getKey() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return key;
    }

    public static int getVersion() {
        return VERSION;
    }

    /**
     * Decrypts an md5 that was encrypted (version 1) with this stand-in's md5 key; no bytes when
     * it was not, so the caller's comparison fails.
     */
    public static byte[] md5Decrypt(byte[] data) {
        byte[] md5 = decrypt(data, MD5_KEY, VERSION);
        return md5 != null ? md5 : new byte[0];
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
