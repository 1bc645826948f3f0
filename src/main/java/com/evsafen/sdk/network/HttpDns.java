/*
 * Resolves host names through a native HTTP DNS library and falls back to the system resolver. The
 * static block loads the two native libraries before any native method can run. init(Context)
 * hands the app's files directory and account id to the native side, then registers a connectivity
 * receiver that expires the native cache; only after that does available() report true, and only
 * while the SDK switch is also on. Lookups call the native getIps, read an "ips" array and an
 * "httpDns" flag from its JSON, and turn the strings into addresses. getLocalDnsFromDomainName and
 * getHttpDnsFromUrl are separate helpers that do a system lookup or a plain HTTP fetch and return
 * strings.
 */
package com.evsafen.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.Tick;
import com.evsafen.standardwormpex.initutils.QUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HttpDns服务
 */
public class HttpDns {

    private static final boolean OPEN_LOG = true;
    public static final String TAG = "HttpDns";

    static {
        // Both libraries load once, when the class is first initialised, so every native method
        // below is callable after that point.
        QUtil.traceBegin("dnsLoadSo");
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("httpdns_jni");
        QUtil.traceEnd();
    }

    /**
     * Result of getIpListByHost: fromDns is true only when the native JSON held a non-empty ips
     * list that converted without error and its httpDns flag was true; every system-resolver
     * fallback sets it to false.
     */
    public static class HttpDnsIP {
        //返回的ip集合
        public final List<InetAddress> addresses;
        //解析ip成功或者失败的标识，true返回ip成功，false返回ip失败，需要使用本地dns
        public final boolean fromDns;

        public HttpDnsIP(List<InetAddress> addresses, boolean fromDns) {
            this.addresses = addresses;
            this.fromDns = fromDns;
        }
    }

    /**
     * Set only at the end of init(Context), after native init and receiver registration; read by
     * available().
     */
    private static AtomicBoolean isInit = new AtomicBoolean(false);

    /**
     * 初始化
     *
     * @param accountId 账号id
     */
    public static void init(Context context, final int accountId) {
        // Native setup runs first, with the app's private files directory as the cache location
        // per the native method's doc.
        init(context.getFilesDir().getAbsolutePath(), accountId);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Throttle: with lastChangeTime at 0 the first broadcast always passes. After one
                // at 10000 ms, a second at 13000 ms is dropped (3000 ≤ 5000) and does not move the
                // timestamp, while one at 16000 ms runs. Only broadcasts that pass update
                // lastChangeTime.
                long now = System.currentTimeMillis();
                if (now - lastChangeTime > 5000) {
                    lastChangeTime = now;
                    // The native cache expiry runs on a new thread so it stays off the thread that
                    // delivers the broadcast.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long t = System.currentTimeMillis();
                            expireAllCache();
                            log("expireAllCache time:", System.currentTimeMillis() - t);
                        }
                    }).start();
                }
            }
        }, filter);
        // available() turns true only here, so an exception from native init or from registering
        // the receiver leaves it false.
        isInit.set(true);
    }

    /**
     * Wall-clock time of the last broadcast that triggered a cache expiry; written only from the
     * receiver callback.
     */
    private static long lastChangeTime = 0;

    /**
     * 判断内部状态是否正常，后续使用前请检查返回结果
     */
    public static boolean available() {
        // A false SDK switch makes this false even after a successful init.
        return isInit.get() && SdkInitHelper.sHttpDnsEnable;
    }

    /**
     * 获取指定host的ip列表
     *
     * @param hostName
     * @return HttpDnsIP
     * @throws UnknownHostException
     */

    public static HttpDnsIP getIpListByHost(String hostName) throws UnknownHostException {
        // Null is rejected up front with the same exception type the fallback resolver throws.
        if (hostName == null) {
            throw new UnknownHostException("hostname == null");
        }
        log("开始请求dns:", hostName);
        Tick tick = new Tick(TAG, true);
        // getIps is native and synchronous; callers expect JSON with an ips array of address
        // strings and an httpDns boolean.
        String result = getIps(hostName);
        tick.end("getIpListByHost:hostName=%s,result=%s", hostName, result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray ips = jsonObject.optJSONArray("ips");
            // A missing or empty ips array both fall back to InetAddress.getAllByName, whose
            // UnknownHostException propagates to the caller.
            if (ips == null) {
                return new HttpDnsIP(Arrays.asList(InetAddress.getAllByName(hostName)), false);
            }
            if (ips.length() == 0) {
                return new HttpDnsIP(Arrays.asList(InetAddress.getAllByName(hostName)), false);
            }
            List<InetAddress> list = new ArrayList<InetAddress>();
            for (int i = 0; i < ips.length(); i++) {
                // A literal address string needs no lookup here, but any other string is resolved,
                // and a failure jumps to the catch below.
                list.add(InetAddress.getByName(ips.getString(i)));
            }
            // A missing httpDns key counts as false, so addresses from the native side can still
            // come back with fromDns false.
            return new HttpDnsIP(list, jsonObject.optBoolean("httpDns", false));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in parsing or conversion ends in a system lookup; an
            // UnknownHostException from this lookup is not caught and leaves the method.
            return new HttpDnsIP(Arrays.asList(InetAddress.getAllByName(hostName)), false);
        }
    }

    /**
     * 该方法用于获取指定域名对应的ip地址
     * 该方法为直接同步调用
     *
     * @param hostName 目的地址
     * @return ip地址, 比如: "192.168.0.2", 失败返回null
     */
    public static String getIPByHost(String hostName) {
        if (hostName == null) {
            return null;
        }
        log("开始请求dns:", hostName);
        Tick tick = new Tick(TAG, true);
        String result = getIps(hostName);
        tick.end("getIPByHost:hostName=%s,result=%s", hostName, result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray ips = jsonObject.optJSONArray("ips");
            // Unlike getIpListByHost there is no system-resolver fallback: no ips, an empty list
            // or bad JSON all give null, and only the first address is ever returned.
            if (ips == null || ips.length() == 0) {
                return null;
            }
            return ips.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 清空所有目的地址的dns缓存（切换网络时会自动清空)
     */
    private static native void expireAllCache();

    /**
     * 添加exclude_host列表，hosts列表均使用本地DNS解析
     *
     * @param hosts
     */
    private static native void addExcludeHost(String[] hosts);

    /**
     * 添加exclude_host列表，hosts列表均使用本地DNS解析
     *
     * @param hostsList
     */
    public static void addExcludeHost(List<String> hostsList) {
        // hostsList must be non-null; it is copied into a new array for the native call.
        addExcludeHost(hostsList.toArray(new String[]{}));
    }

    /**
     * 从exclude_host列表中删去hosts中存在的host
     *
     * @param hosts
     */
    private static native void removeExcludeHost(String[] hosts);

    /**
     * 从exclude_host列表中删去hosts中存在的host
     *
     * @param hostsList
     */
    public static void removeExcludeHost(List<String> hostsList) {
        // hostsList must be non-null; same array copy as in addExcludeHost.
        removeExcludeHost(hostsList.toArray(new String[]{}));
    }

    /**
     * 根据域名获取localdns 比如：weixin.qq.com ->ip地址
     *
     * @param domainName 域名
     * @return 本地dns把域名解析出的ip地址，以";"分隔，失败返回空串
     */
    public static String getLocalDnsFromDomainName(String domainName) {
        log("localdns开始请求：", domainName);
        try {
            // getAllByName throws instead of returning an empty array when nothing resolves, so
            // failures reach the catch and give an empty string.
            InetAddress[] addresses = InetAddress.getAllByName(domainName);
            StringBuilder result = new StringBuilder();
            if (addresses != null) {
                for (InetAddress address : addresses) {
                    result.append(address.getHostAddress()).append(";");
                }
            }
            log("localdns请求：", domainName, "结果为:", result.toString());
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        log("localdns请求：", domainName, "失败");
        return "";
    }

    /**
     * 请求httpdns地址
     *
     * @param httpDnsUrl 请求地址
     * @return 服务器返回的字符串，失败返回空串
     */
    public static String getHttpDnsFromUrl(String httpDnsUrl) {
        log("httpdns开始请求：", httpDnsUrl);
        Response response = null;
        try {
            // execute blocks the calling thread until the response arrives. A malformed URL makes
            // Request.Builder.url throw IllegalArgumentException, which this method does not
            // catch.
            response = OkHttpClientProvider.getOkHttpClient().newCall(new Request.Builder().url(httpDnsUrl).build()).execute();

            ResponseBody body;
            // Non-2xx responses and a null body both fall through to the empty-string result.
            if (response.isSuccessful() && (body = response.body()) != null) {
                String result = body.string();
                log("httpdns请求：", httpDnsUrl, "结果为:", result);
                return result;
            }
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // The response is closed on every path, including after body.string() has consumed it.
            if (response != null) {
                response.close();
            }
        }
        log("httpdns请求：", httpDnsUrl, "失败");
        return "";
    }

    /**
     * httpdns log日志打印
     *
     * @param strs
     */
    private static void log(Object... strs) {
        // Messages are built and logged only outside the production environment, with the parts
        // joined without any separator.
        if (!GlobalEnv.isProduct()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Object obj : strs) {
                stringBuilder.append(obj);
            }
            Log.d(TAG, stringBuilder.toString());
        }
    }

    /**
     * 初始化
     *
     * @param filePath  本地缓存目录
     * @param accountId 账号id
     */
    private static native void init(String filePath, int accountId);

    /**
     * 获取dns
     *
     * @param host
     * @return json字符串，包含ips和httpDns
     */
    private static native String getIps(String host);

}
