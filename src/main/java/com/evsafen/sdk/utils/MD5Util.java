package com.evsafen.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as 32 lowercase hex characters: of a string (file and key names from URLs, session ids) and
 * of a file's bytes (download checksums).
 */
public class MD5Util {

    public static String MD5(String text) {
        MessageDigest digest = newDigest();
        // UTF-8 is fixed so that a string hashes the same on every device. A null text throws
        // NullPointerException.
        return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Null when the file is missing or cannot be read.
     */
    public static String calculateMD5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        MessageDigest digest = newDigest();
        // The file is read in 8 KB blocks, so a large file is never held in memory whole.
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e("MD5Util", "calculateMD5 " + file, e);
            return null;
        }
        return toHex(digest.digest());
    }

    /**
     * Compares the server's checksum with the file's, ignoring case; false for an empty checksum
     * or a missing file.
     */
    public static boolean checkMD5(String md5, File file) {
        if (md5 == null || md5.isEmpty()) {
            return false;
        }
        // A null from calculateMD5 compares unequal, so an unreadable file fails the check.
        return md5.equalsIgnoreCase(calculateMD5(file));
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Java requires every platform to offer MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // forDigit gives lowercase, and each byte gives two digits with its leading zero kept:
            // 0x0a becomes "0a".
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
