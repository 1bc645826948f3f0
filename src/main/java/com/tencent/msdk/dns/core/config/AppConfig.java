/*
 * Static access to the values in ConfigValues. The string setters trim their input and turn null
 * into an empty string. setTimeout and setFallbackIp ignore a non-positive timeout or an empty ip
 * and keep the previous value.
 */
package com.tencent.msdk.dns.core.config;

import android.text.TextUtils;

/**
 * HttpDns 配置
 */
public final class AppConfig
{

    /**
     * 如果密钥不为 1, 则加密
     */
    private static boolean encrypted;

    public static boolean isEncrypted()
    {
        return encrypted;
    }

    public static void setAppId(String appId)
    {
        ConfigValues.appId = (appId == null ? "" : appId).trim();
    }

    public static String getAppId()
    {
        return ConfigValues.appId;
    }

    public static void setEncryptKey(String encryptKey)
    {
        ConfigValues.encryptKey = (encryptKey == null ? "" : encryptKey).trim();
        // Encryption is off only for the exact key "1"; setEncryptKey(null) stores "", which
        // counts as encrypted.
        encrypted = !ConfigValues.encryptKey.equals("1");
    }

    public static String getEncryptKey()
    {
        return ConfigValues.encryptKey;
    }

    public static void setDnsId(String dnsId)
    {
        ConfigValues.dnsId = (dnsId == null ? "" : dnsId).trim();
    }

    public static String getDnsId()
    {
        return ConfigValues.dnsId;
    }

    public static void setTimeout(int timeout)
    {
        // Zero or a negative timeout keeps the earlier value, which defaults to 1000.
        if (timeout > 0) {
            ConfigValues.timeout = timeout;
        }
    }

    public static int getTimeout()
    {
        return ConfigValues.timeout;
    }

    public static void setFallbackIp(String fallbackIp)
    {
        if (!TextUtils.isEmpty(fallbackIp)) {
            ConfigValues.fallbackIp = fallbackIp.trim();
        }
    }

    public static String getFallbackIp()
    {
        return ConfigValues.fallbackIp;
    }

    public static String encrypt(String plainText)
    {
        // Crypto receives both the flag and the key, so setEncryptKey must run before this for a
        // key to take effect.
        return Crypto.encrypt(encrypted, plainText, ConfigValues.encryptKey);
    }
}
