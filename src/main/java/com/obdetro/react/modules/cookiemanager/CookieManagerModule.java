/*
 * Lets JavaScript write, read and clear cookies through a cookie handler created once per module.
 * set builds Set-Cookie lines from attribute maps and groups them by origin before storing them.
 * setFromResponse stores a raw Set-Cookie string. get parses the Cookie header the handler returns
 * for a URL. getFromResponse makes a live GET request and returns the parsed Set-Cookie headers of
 * the response without storing them.
 */
package com.obdetro.react.modules.cookiemanager;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.rn30.react.modules.network.ForwardingCookieHandler;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CookieManagerModule extends ReactContextBaseJavaModule {

    /**
     * One handler serves set, setFromResponse, get and clearAll, so they all see the same cookie
     * store.
     */
    private ForwardingCookieHandler cookieHandler;

    public CookieManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        cookieHandler = new ForwardingCookieHandler(reactContext);
    }

    /**
     * Nothing is stored until every cookie has been validated, so one bad entry rejects the call
     * and no cookie from the batch is stored.
     */
    @ReactMethod
    public void set(ReadableArray cookiesArray, Promise promise) throws Exception {

        Map<String, Map<String, List<String>>> headerMaps = new HashMap<String, Map<String, List<String>>>();

        for (int i = 0; i < cookiesArray.size(); i++) {
            ReadableMap cookie = cookiesArray.getMap(i);
            ReadableMapKeySetIterator it = cookie.keySetIterator();

            StringBuilder cookieExtend = new StringBuilder();
            String cookieKeys = null;
            String cookieValue = "";
            String domain = null;
            String origin = null;
            String path = null;

            while (it.hasNextKey()) {
                String key = it.nextKey();
                String value = null;

                // Numbers are truncated to a long, so an expires of 3600.7 is written as "3600".
                if(cookie.getType(key) == ReadableType.Number) {
                    value = Double.valueOf(cookie.getDouble(key)).longValue()+"";
                } else {
                    value = cookie.getString(key);
                }

                // Matching of name and value is case-insensitive. Every other key, including
                // domain, origin and path, is appended as ";key=value" in the map's key order.
                if ("name".equalsIgnoreCase(key)) {
                    cookieKeys = value;
                } else if ("value".equalsIgnoreCase(key)) {
                    cookieValue = value;
                } else {

                    if ("domain".equalsIgnoreCase(key)) {
                        domain = value;
                    }

                    if ("origin".equalsIgnoreCase(key)) {
                        origin = value;
                    }

                    if ("path".equalsIgnoreCase(key)) {
                        path = value;
                    }

                    cookieExtend.append(";").append(key).append("=").append(value);
                }
            }


            // Because && binds tighter than ||, this rejects when the name is missing or when both
            // domain and origin are missing.
            if (domain == null && origin == null || cookieKeys == null) {
                promise.reject("1001", "domain and origin or name not set");
                return;
            }

            if (path == null) {
                path = "/";
            }

            if (origin == null) {
                origin = "https://" + domain + path;
            }

            // A missing value gives "", so {name:"sid", domain:"a.b"} becomes "sid=;domain=a.b".
            String setCookie = "" + cookieKeys + "=" + cookieValue + cookieExtend.toString();
            // Cookies with the same origin share one Set-Cookie list and are passed to the handler
            // in a single put.
            Map<String, List<String>> head = headerMaps.get(origin);
            if (head == null) {
                head = new HashMap<String, List<String>>();
                headerMaps.put(origin, head);
                head.put("Set-Cookie", new ArrayList<String>());
            }

            List<String> setCookieHeader = head.get("Set-Cookie");

            setCookieHeader.add(setCookie);

        }

        for(Map.Entry<String, Map<String, List<String>>> e: headerMaps.entrySet()) {
            // An origin that URI.create cannot parse throws IllegalArgumentException here, after
            // the entries already visited have been stored.
            URI uri = URI.create(e.getKey());
            cookieHandler.put(uri, e.getValue());
        }


        promise.resolve("succ");
    }


    @ReactMethod
    public void setFromResponse(String url, String cookie,Promise promise) throws URISyntaxException, IOException {

        Map<String, List<String>> header = new HashMap<String, List<String>>();
        // The header is split only at a comma that starts a new name=value pair, so the comma in
        // an Expires date such as "Wed, 21 Oct 2015" stays inside its cookie.
        header.put("Set-Cookie", Arrays.asList(cookie.split(",(?=[^;,]*=)")));
        // A bad URL throws from here before the try, and only an IOException from put becomes a
        // "1001" rejection.
        URI uri = new URI(url);
        try {
            cookieHandler.put(uri, header);
            promise.resolve("succ");
        } catch (IOException e) {
            promise.reject("1001", ErrorStackUtil.getCrashStack(e));
        }

    }

    /**
     * The request runs asynchronously on the shared client, so the method returns at once and the
     * promise settles in one of the callbacks. The cookies found are returned but never stored in
     * the handler.
     */
    @ReactMethod
    public void getFromResponse(String url, final Promise promise) throws URISyntaxException, IOException {

        OkHttpClient okHttpClient = OkHttpClientProvider.getOkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                promise.reject("1001", ErrorStackUtil.getCrashStack(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is never read, and the already parsed status and headers stay readable
                // on the Response after it is closed.
                response.close();

                // A non-2xx status rejects with the status code as the error code and the reason
                // phrase as the message.
                if (!response.isSuccessful()) {
                    promise.reject(response.code() + "", response.message());
                    return;
                }

                List<String> setCookies = response.headers("Set-Cookie");
                if (setCookies ==null || setCookies.isEmpty()) {
                    promise.reject("1002", "no cookies");
                    return;
                }

                WritableArray array = Arguments.createArray();

                for (String setCookie: setCookies) {
                    if (TextUtils.isEmpty(setCookie)) {
                        continue;
                    }
                    WritableMap writableMap = Arguments.createMap();
                    // "sid=a=b; Path=/; HttpOnly" gives {sid:"a=b", Path:"/"}. The flag without
                    // "=" is skipped, names are trimmed but values are not, and a repeated name
                    // keeps its last value.
                    String[] split = setCookie.split(";");
                    for (String s: split) {
                        String[] nv = s.split("=", 2);
                        if (nv.length != 2) {
                            continue;
                        }
                        writableMap.putString(nv[0].trim(), nv[1]);
                    }

                    array.pushMap(writableMap);
                }

                promise.resolve(array);

            }
        });


    }


    /**
     * This always throws and never settles the promise.
     */
    @ReactMethod
    public void getAll(Promise promise) throws Exception {
        throw new Exception("Cannot get all cookies on android, try getCookieHeader(url)");
    }

    @ReactMethod
    public void get(String url, Promise promise) throws URISyntaxException, IOException {

        URI uri = new URI(url);
        // The handler returns the request headers it would send to this URI, and only the first
        // Cookie entry is parsed.
        Map<String, List<String>> cookieHeaderMap = cookieHandler.get(uri, new HashMap<String, List<String>>());

        List<String> cookieStringList = cookieHeaderMap.get("Cookie");

        WritableMap writableMap = Arguments.createMap();

        if (cookieStringList != null) {
            String cookies = cookieStringList.get(0);
            // "a=1; b=2" gives {a:"1", b:"2"}, and a piece without "=" is dropped. With no cookies
            // the map resolves empty.
            String[] cookieArr = cookies.split(";");
            for (int i = 0; i < cookieArr.length; i++) {
                String cookie = cookieArr[i];
                String[] nv = cookie.split("=", 2);
                if (nv.length > 1) {
                    writableMap.putString(nv[0].trim(), nv[1]);
                }
            }
        }
        promise.resolve(writableMap);
    }

    @ReactMethod
    public void clearAll(final Promise promise) {
        // The promise resolves only once the handler reports that clearing has finished, and the
        // callback arguments are ignored.
        cookieHandler.clearCookies(new com.facebook.react.bridge.Callback() {
            @Override
            public void invoke(Object... args) {
                promise.resolve("succ");
            }
        });
    }

    @Override
    public String getName() {
        return "RNXCookieManagerAndroid";
    }

}
