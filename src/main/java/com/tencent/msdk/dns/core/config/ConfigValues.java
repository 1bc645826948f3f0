package com.tencent.msdk.dns.core.config;

/**
 * HttpDns 配置
 */
final class ConfigValues
{

    /**
     * AppId, 应用标识
     */
    static String appId;
    /**
     * 加密密钥
     */
    static String encryptKey = "1";
    /**
     * 默认 DnsId
     */
    static String dnsId = ">srW/8;&";
    /**
     * 默认NetworkTimeout
     */
    static int timeout = 1000;
    /**
     * 当前App配置的fallbackIP.
     */
    static String fallbackIp = "NULL";
}
