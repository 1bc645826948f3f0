/*
 * Holds a process-wide set of extra HTTP headers and a list of allowed hosts, and attaches those
 * headers to outgoing OkHttp requests whose host is allowed. The single instance is built when the
 * class loads. It gives OkHttpClientProvider a factory that adds an interceptor to the client
 * builder. The interceptor reads the shared header map and host list on every request, so later
 * changes apply without rebuilding the client. Headers that a request already carries keep their
 * own values.
 */
package com.obdetro.react.modules.globalheader;

import com.obdetro.react.views.hywebview.HyWebView;
import com.evsafen.sdk.okhttp3.OkHttpClientFactory;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GlobalHeaderManager {
    private static GlobalHeaderManager INSTANCE = new GlobalHeaderManager();

    private Map<String, String> mHeaders = new ConcurrentHashMap<>();
    /**
     * Starts as a copy of the web view's default list and is static, so all callers share it. It
     * is declared after INSTANCE and is still null while the constructor runs; this works because
     * the constructor never reads it and the interceptor reads it only at request time.
     */
    private static final List<String> WHITE_LIST = new CopyOnWriteArrayList<>(HyWebView.getDefaultWhiteList());

    private GlobalHeaderManager() {
        OkHttpClientProvider.replaceOkHttpClient(new OkHttpClientFactory() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();

                        if (mHeaders.isEmpty() || WHITE_LIST.isEmpty()) {
                            return chain.proceed(request);
                        }

                        String host = request.url().host();
                        if (!isValidHost(host)) {
                            return chain.proceed(request);
                        }

                        // Only add headers the request does not already carry
                        List<String> addHeaders = new ArrayList<>();
                        for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                            if (request.header(entry.getKey()) == null) {
                                addHeaders.add(entry.getKey());
                            }
                        }

                        if (addHeaders.isEmpty()) {
                            return chain.proceed(request);
                        }

                        Request.Builder requestBuilder = request.newBuilder();
                        requestBuilder.build();

                        for (String header : addHeaders) {
                            requestBuilder.addHeader(header, mHeaders.get(header));
                        }
                        return chain.proceed(requestBuilder.build());
                    }

                    // The entry ".example.com" matches "a.example.com" but not "example.com". The
                    // entry "example.com" matches both. Neither matches "badexample.com", because
                    // the dot is part of the suffix test.
                    private boolean isValidHost(String host) {
                        for (String whiteHost : WHITE_LIST) {
                            if (whiteHost == null || whiteHost.isEmpty()) {
                                continue;
                            }
                            if (whiteHost.startsWith(".")) {
                                if (host.endsWith(whiteHost)) {
                                    return true;
                                }
                            } else if (host.equals(whiteHost) || host.endsWith("." + whiteHost)) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
                return builder.build();
            }
        });
    }

    public static GlobalHeaderManager getInstance() {
        return INSTANCE;
    }

    public boolean addHeaders(String... args) {
        if (args == null) {
            return true;
        }
        int argsLength = args.length;
        // An odd count such as ("A", "1", "B") returns false before any pair is stored. A null
        // array counts as nothing to add and returns true.
        if ((argsLength % 2) != 0) {
            return false;
        }
        for (int index = 0; index < args.length; index += 2) {
            // Pairs are key then value, so ("A", "1", "B", "2") stores A=1 and B=2. A repeated key
            // keeps its last value, and ConcurrentHashMap throws NullPointerException on a null
            // key or value.
            mHeaders.put(args[index], args[index + 1]);
        }
        return true;
    }

    public boolean addHeaders(Map<String, String> headers) {
        mHeaders.putAll(headers);
        return true;
    }

    public boolean removeHeader(String key) {
        mHeaders.remove(key);
        return true;
    }

    public Map<String, String> getHeaders() {
        // Returns a copy, so callers cannot change the live map through it.
        return new HashMap<>(mHeaders);
    }

    public boolean addWhiteHost(String host) {
        WHITE_LIST.add(host);
        return true;
    }

    public boolean removeWhiteHost(String host) {
        WHITE_LIST.remove(host);
        return true;
    }

    public List<String> getWhiteHost() {
        return new ArrayList<>(WHITE_LIST);
    }
}
