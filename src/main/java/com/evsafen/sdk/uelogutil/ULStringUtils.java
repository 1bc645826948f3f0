/*
 * Small string helpers: random alphanumeric tokens and null-to-empty conversion.
 */
package com.evsafen.sdk.uelogutil;

import java.util.Random;

public class ULStringUtils {

    public static String randomString(int len) {
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // 62 is the length of the alphabet above, so each index 0..61 picks one character
            // uniformly; a len of zero or less yields "".
            int number = random.nextInt(62);

            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }
}
