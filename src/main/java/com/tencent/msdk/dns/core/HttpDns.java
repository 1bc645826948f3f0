/*
 * Static entry point. init stores the application context and settings in AppConfig, registers
 * NetworkChangeReceiver and then sets the initialized flag. getHostByName runs a DnsResolveTask
 * synchronously on the calling thread, reports its parameters and returns its addresses. It
 * returns {"0", "0"} when no context has been stored yet, when the domain is empty, or when
 * anything is thrown.
 */
package com.tencent.msdk.dns.core;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.tencent.msdk.dns.base.logging.Logger;
import com.tencent.msdk.dns.base.report.ReportDispatcher;
import com.tencent.msdk.dns.core.config.AppConfig;
import com.tencent.msdk.dns.info.ReportParams;

import java.util.HashMap;
import java.util.Map;

/**
 * HttpDns 本地实现
 */
public final class HttpDns
{

    /**
     * 系统 Context
     */
    private static Context context;

    /**
     * init=true ==> 系统初始化成功
     */
    private static volatile boolean initialized;

    static {
        // Runs once when the class is first initialized; if the library cannot be loaded, an
        // UnsatisfiedLinkError is thrown.
        System.loadLibrary("httpdns");
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void init(Context context1, String appId, String encryptKey,
                            String dnsId, boolean logEnabled, int timeout)
    {
        // 1. 设置 HttpDns 上下文
        if (context1 != null) {
            // A null argument leaves any context stored earlier in place.
            context = context1.getApplicationContext();
        }
        // 2. 设置日志开关
        Logger.setEnabled(logEnabled);
        // 3. AppConfig 设置 appId 的值
        AppConfig.setAppId(appId);
        // 4. 设置加密 key
        if (encryptKey != null) {
            // A null key keeps the default "1", so AppConfig.isEncrypted() stays false.
            AppConfig.setEncryptKey(encryptKey);
        }
        // 5. 设置 DnsId
        if (dnsId != null) {
            // A null dnsId keeps the default value from ConfigValues.
            AppConfig.setDnsId(dnsId);
        }
        // 6. 设置超时时间
        AppConfig.setTimeout(timeout);
        // 7. 动态注册网络变化监听
        context.registerReceiver(new NetworkChangeReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // 8. HttpDns 初始化成功
        initialized = true;
    }

    /**
     * 简化版本的 HttpDns 初始化方法
     * @param context1 系统 Context
     * @param appId 应用 Id
     * @param logEnabled 日志开关
     * @param timeout 网络 timeout 时间
     */
    public static void init(Context context1, String appId, boolean logEnabled, int timeout)
    {
        // Passing null for the key and dnsId keeps their current values in AppConfig.
        init(context1, appId, null, null, logEnabled, timeout);
    }

    public static void setFallbackIp(String ip)
    {
        // AppConfig ignores a null or empty ip and keeps the value it already had.
        AppConfig.setFallbackIp(ip);
    }

    /**
     * HttpDns 解析域名
     * @param domain 域名
     * @return 解析得到的 ip 数组, 失败时为 {"0", "0"}
     */
    public static String[] getHostByName(String domain)
    {
        // A null context means init has not yet run with a non-null context.
        if ((context == null) || (TextUtils.isEmpty(domain))) {
            return new String[] { "0", "0" };
        }
        try
        {
            // 1. 构造 Dns 解析任务
            DnsResolveTask task = new DnsResolveTask(domain);
            // 2. 执行解析任务
            task.run();
            // 3. 上报任务执行结果
            reportResult(task.toReport());
            // 4. 获取 ip 数组
            return task.getIps();
        }
        catch (Throwable t) {}
        // This line is reached only after a Throwable, caught above, in resolving or reporting.
        return new String[] { "0", "0" };
    }

    /**
     * Merges device parameters from ReportParams into the task's map, logs each entry and hands
     * the map to ReportDispatcher; a null map is replaced by an empty one.
     */
    private static void reportResult(Map<String, String> params) {
        if (context == null) {
            return;
        }
        if (params == null) {
            params = new HashMap<>();
        }
        ReportParams getter = new ReportParams(context);
        params.putAll(getter.buildParams());
        for (Map.Entry localEntry : params.entrySet()) {
            Logger.debug((String)localEntry.getKey() + ": " + (String)localEntry.getValue());
        }
        ReportDispatcher.dispatch(1, 3, "WGGetHostByName", params);
    }
}
