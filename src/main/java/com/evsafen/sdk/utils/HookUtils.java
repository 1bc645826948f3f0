/*
 * Exposes a device id lookup that returns "" on every call.
 */
package com.evsafen.sdk.utils;

public class HookUtils {

    public static String getDeviceId() {
        return "";
    }
}
