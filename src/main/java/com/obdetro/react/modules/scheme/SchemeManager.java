/*
 * Routes scheme strings to interceptors registered under string prefixes and holds the callbacks
 * of schemes still waiting for a result. sendScheme stores the caller's Callback under a fresh
 * UUID and offers the URI to each interceptor in list order, longest key first. It stops at the
 * first interceptor that returns true. That interceptor, or a later reply, finishes the exchange
 * with callback(id, code, data), which removes the entry. addBackInfo, needBack and backScheme
 * carry callbackId and backScheme query parameters across apps, so a reply comes back as a "rnx-"
 * + backScheme + BACK_HOST scheme.
 */
package com.obdetro.react.modules.scheme;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.evsafen.sdk.utils.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 有交互的 SchemeManager，返回结果回调
 */
public class SchemeManager {
    public final static String CODE_KEY = "code";
    public final static String CALLBACK_KEY = "callbackId";
    public final static String BACK_SCHEME_KEY = "backScheme";
    public final static String SCHEME = "garronix";
    public final static String SPLITER = "://";
    public final static String NATIVE_SCHEME = SCHEME + SPLITER + "native";
    public final static String RNX_PREFIX = "rnx-";
    /**
     * Value is "://backData/callback". It is appended after a scheme name to form the reply URL
     * that backScheme builds and SchemeInternalInterceptor registers.
     */
    public final static String BACK_HOST = SPLITER + "backData/callback";
    public static final String TAG = "SchemeManager";

    /**
     * Marks the sendType parameter; SOURCE retention means the annotation is gone at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SendSchemeType {
    }

    /**
     * DEFAULT lets the "*" fallback match any scheme; SOURCE allows only true prefix matches, so
     * an unmatched scheme returns false.
     */
    public static final int SEND_SCHEME_DEFAULT = 0;
    public static final int SEND_SCHEME_SOURCE = 1;

    /**
     * volatile so the unlocked read in inst() sees a fully built instance under double-checked
     * locking.
     */
    private static volatile SchemeManager instance = null;
    /**
     * Guards add and remove of interceptors; a different lock from the class lock used in inst().
     */
    private static final byte[] sLock = new byte[0];

    /*** 服务事件处理器 */
    private static List<Pair<String, SchemeInterceptor>> interceptors;

    static {
        // A copy-on-write list lets sendScheme iterate without locking: each loop walks a snapshot
        // while registrations change the list.
        interceptors = new CopyOnWriteArrayList();
    }

    public interface Callback {
        void onSchemeResult(int err, JSONObject data);
    }

    /**
     * Pending callbacks keyed by UUID; package-private so SchemeInternalInterceptor can read an
     * entry to pass it on.
     */
    Map<String, Callback> callbackMap = new HashMap<>();

    private SchemeManager() {
    }

    public static SchemeManager inst() {
        if (instance != null) {
            return instance;
        }

        synchronized (SchemeManager.class) {
            if (instance == null) {
                instance = new SchemeManager();
            }
            return instance;
        }
    }

    /**
     * 添加拦截器
     *
     * @param key,         用逗号隔开多个scheme
     * @param interceptor
     */
    public static void addInterceptor(String key, SchemeInterceptor interceptor) {
        synchronized (sLock) {
            // Example: "garronix, rnx-, P" gives the trimmed keys "garronix", "rnx-" and "P", each
            // paired with the same interceptor. An empty or null key registers nothing.
            List<String> keys = split(key, ",");
            if (keys.isEmpty()) {
                return;
            }

            for (String k : keys) {
                Pair<String, SchemeInterceptor> pair = new Pair(k, interceptor);
                if (interceptors.isEmpty()) {
                    Log.i(TAG, String.format("addInterceptor(%s, %s)", k, interceptor));
                    interceptors.add(pair);
                } else {
                    // 加入新注册的scheme后，按照scheme的长度降序排序
                    Log.i(TAG, String.format("addInterceptor(%s, %s)", k, interceptor));
                    interceptors.add(pair);

                    // Sorts a copy and then writes it back with set, so the list keeps its size.
                    // Collections.sort is stable, so equal-length keys keep registration order and
                    // the earlier one is tried first.
                    List<Pair<String, SchemeInterceptor>> sortList = Arrays.asList(interceptors.toArray(new Pair[interceptors.size()]));
                    Collections.sort(sortList, new Comparator<Pair<String, SchemeInterceptor>>() {
                        @Override
                        public int compare(Pair<String, SchemeInterceptor> o1, Pair<String, SchemeInterceptor> o2) {
                            if (o1.first instanceof String && o2.first instanceof String) {
                                String v1 = o1.first;
                                String v2 = o2.first;
                                // Returns v2.length - v1.length, longer first: for o1 "rnx-" (4)
                                // and o2 "garronix" (8) the result is 4, so "garronix" goes ahead.
                                return -v1.length() + v2.length();
                            }
                            return 0;
                        }
                    });

                    int size = interceptors.size();
                    for (int i = 0; i < size; i++) {
                        interceptors.set(i, sortList.get(i));
                    }
                }
            }
        }
    }

    public static boolean removeInterceptor(String key) {
        synchronized (sLock) {
            // Removes only the first pair whose key equals key. A comma-joined registration must
            // be removed one key at a time.
            for (Pair<String, SchemeInterceptor> interceptor : interceptors) {
                if (interceptor.first.equals(key)) {
                    interceptors.remove(interceptor);
                    return true;
                }
            }
            return false;
        }
    }

    private static List<String> split(String str, String regex) {
        if (TextUtils.isEmpty(str)) {
            // The argument is a regex for String.split; each piece is trimmed.
            return Collections.EMPTY_LIST;
        }
        String[] strArr = str.split(regex);
        List<String> list = new ArrayList<>(strArr.length);
        for (String s : strArr) {
            list.add(s.trim());
        }
        return list;
    }

    /**
     * 发送scheme，并要求返回结果
     */
    public boolean sendScheme(String scheme, Callback callback) {
        return sendScheme(scheme, callback, SEND_SCHEME_DEFAULT);
    }

    /**
     * 发送scheme，并要求返回结果
     */
    public boolean sendScheme(String scheme, Callback callback, @SendSchemeType int sendType) {
        Log.u(TAG, scheme + "");

        // Empty input reports code 0 and null data straight to the Callback, because no id exists
        // yet.
        if (TextUtils.isEmpty(scheme)){
            callback(callback, 0, null);
            return false;
        }

        Uri uri = Uri.parse(scheme);
        if (uri == null) {
            Log.e(TAG, "Illegal scheme format: " + scheme);
            callback(callback, 0, null);
            return false;
        }

        // A new id for each send. Interceptors receive null instead when no callback was given,
        // which tells them no reply is wanted.
        String callbackId = UUID.randomUUID().toString();
        if (callback != null) {
            Log.i(TAG, String.format("Add scheme %s, CallbackId=%s ,CurrentSchemeNum=%s", scheme, callbackId, callbackMap.size()));
            callbackMap.put(callbackId, callback);
        }

        for(Pair<String, SchemeInterceptor> interceptor: interceptors) {
            // && binds tighter than ||, so this reads prefix-match OR (DEFAULT and key "*").
            // Matching is a case-sensitive startsWith on the raw string.
            if (scheme.startsWith(interceptor.first) || sendType == SEND_SCHEME_DEFAULT && ("*".equals(interceptor.first))) {
                if (interceptor.second.intercept(uri, callback == null ? null : callbackId)) {
                    Log.i(TAG, String.format("%s成功拦截该内容", interceptor.first));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 回传结果
     */
    public void backScheme(int code, JSONObject resultJson, String scheme) {
        if (!needBack(scheme)) {
            return;
        }
        Uri parseUri = Uri.parse(scheme);
        if (parseUri == null) {
            return;
        }
        String result = resultJson != null ? Uri.encode(resultJson.toString()) : "";
        sendScheme("rnx-" + parseUri.getQueryParameter(BACK_SCHEME_KEY)
                + BACK_HOST + "?" + CODE_KEY + "=" + code + "&" + CALLBACK_KEY + "=" + parseUri.getQueryParameter(CALLBACK_KEY) + "&data=" + result, null);
    }

    public boolean needBack(String scheme) {
        if (TextUtils.isEmpty(scheme)) {
            return false;
        }
        Uri parseUri = Uri.parse(scheme);
        if (parseUri == null) {
            return false;
        }
        String callbackId = parseUri.getQueryParameter(CALLBACK_KEY);
        String backScheme = parseUri.getQueryParameter(BACK_SCHEME_KEY);
        // A reply is owed only when both callbackId and backScheme are present and non-empty.
        return !TextUtils.isEmpty(callbackId) && !TextUtils.isEmpty(backScheme);
    }

    /**
     * Null-safe direct call, used for failures before an id is stored.
     */
    private void callback(Callback callback, int err, JSONObject resultData) {
        if (callback == null){
            return;
        }
        callback.onSchemeResult(err, resultData);
    }

    public boolean callback(String callbackId, int code, JSONObject resultData) {
        // Removing the entry makes each id fire at most once; a second call finds nothing, logs
        // and returns false.
        Callback callback = callbackMap.remove(callbackId);
        if (callback == null) {
            Log.i(TAG, String.format("Cannot find callback for callbackId %s, code=%s, data=%s", callbackId, code, resultData != null ? resultData.toString() : "null"));
            return false;
        }
        Log.i(TAG, String.format("Callback for callbackId %s, code=%s, data=%s", callbackId, code, resultData != null ? resultData.toString() : "null"));
        callback.onSchemeResult(code, resultData);
        return true;
    }

    /**
     * 拦截scheme执行器
     */
    public abstract static class SchemeInterceptor {

        /**
         * @param callbackId，可能为null，表示不需要回调
         */
        public abstract boolean intercept(Uri scheme, String callbackId);


        /**
         * Lets anonymous interceptors report a result through the singleton's callback map.
         */
        public boolean callback(String callbackId, int code, JSONObject resultData) {
            return inst().callback(callbackId, code, resultData);
        }

    }

    public static Uri addBackInfo(Uri scheme, String callbackId, String backScheme) {
        String schemeStr = scheme.toString();
        int index = schemeStr.indexOf("?");
        String joiner = index >= 0 ? "&" : "?";
        return Uri.parse(schemeStr + joiner + CALLBACK_KEY + "=" + callbackId + "&" + BACK_SCHEME_KEY + "=" + backScheme);
    }
}
