/*
 * Supplies the SDK's HTTP clients: one lazily built OkHttpClient (realClient) sits behind a fixed
 * wrapper whose accessors and newCall forward to whatever realClient is current, so
 * replaceOkHttpClient takes effect for every holder of the wrapper. Builder interceptors must be
 * registered before the first build, since createClient sets sLock and addBuilderInterceptor then
 * throws. getHttpClient can route calls to a QUIC Call.Factory depending on the type set by
 * ChangeClientType, a Use-Quic request header and the factory's domain check; otherwise it hands
 * out the wrapper or a copy with another timeout. On API 16-19 builds get a TLS 1.2 socket factory
 * and connection specs.
 */
package com.evsafen.sdk.utils;

import android.os.Build;

import com.evsafen.sdk.okhttp3.OkHttpClientFactory;
import com.evsafen.sdk.okhttp3.TLSSocketFactory;
import com.evsafen.sdk.quic.QuicClientFactory;

import java.net.Proxy;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.TlsVersion;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class OkHttpClientProvider {

    public static final String HTTPCLIENT_TYPE_DEFAULT = "DEFAULT";
    public static final String HTTPCLIENT_TYPE_QUIC = "QUIC";

    /**
     * Current real client; volatile so double-checked creation and replaceOkHttpClient are seen by
     * other threads without locking.
     */
    private static volatile OkHttpClient realClient;
    /**
     * Set once the first client build starts; after that addBuilderInterceptor refuses new
     * interceptors.
     */
    private static volatile boolean sLock;
    private static final List<BuilderInterceptor> sBuilderInterceptors = new ArrayList<>();
    private static QuicClientFactory quicFactory = null;
    /**
     * Only the value QUIC enables the type-based QUIC route in getHttpClient; any other string
     * acts as default.
     */
    private static volatile String mCurrentHttpClientType = HTTPCLIENT_TYPE_DEFAULT;
    private static final String HEADER_NAME_USE_QUIC = "Use-Quic";

    public interface BuilderInterceptor {
        void intercept(OkHttpClient.Builder builder);
    }

    /**
     * Stable handle given to callers: each overridden method reads realClient at call time, so it
     * must not be used before createClientIfNeed has run, which getOkHttpClient and getHttpClient
     * both ensure.
     */
    private final static OkHttpClient okhttpContiner = new OkHttpClient() {
        @Override
        public int connectTimeoutMillis() {
            return realClient.connectTimeoutMillis();
        }

        @Override
        public int readTimeoutMillis() {
            return realClient.readTimeoutMillis();
        }

        @Override
        public int writeTimeoutMillis() {
            return realClient.writeTimeoutMillis();
        }

        @Override
        public int pingIntervalMillis() {
            return realClient.pingIntervalMillis();
        }

        @Override
        public Proxy proxy() {
            return realClient.proxy();
        }

        @Override
        public ProxySelector proxySelector() {
            return realClient.proxySelector();
        }

        @Override
        public CookieJar cookieJar() {
            return realClient.cookieJar();
        }

        @Nullable
        @Override
        public Cache cache() {
            return realClient.cache();
        }

        @Override
        public Dns dns() {
            return realClient.dns();
        }

        @Override
        public SocketFactory socketFactory() {
            return realClient.socketFactory();
        }

        @Override
        public SSLSocketFactory sslSocketFactory() {
            return realClient.sslSocketFactory();
        }

        @Override
        public HostnameVerifier hostnameVerifier() {
            return realClient.hostnameVerifier();
        }

        @Override
        public CertificatePinner certificatePinner() {
            return realClient.certificatePinner();
        }

        @Override
        public Authenticator authenticator() {
            return realClient.authenticator();
        }

        @Override
        public Authenticator proxyAuthenticator() {
            return realClient.proxyAuthenticator();
        }

        @Override
        public ConnectionPool connectionPool() {
            return realClient.connectionPool();
        }

        @Override
        public boolean followSslRedirects() {
            return realClient.followSslRedirects();
        }

        @Override
        public boolean followRedirects() {
            return realClient.followRedirects();
        }

        @Override
        public boolean retryOnConnectionFailure() {
            return realClient.retryOnConnectionFailure();
        }

        @Override
        public Dispatcher dispatcher() {
            return realClient.dispatcher();
        }

        @Override
        public List<Protocol> protocols() {
            return realClient.protocols();
        }

        @Override
        public List<ConnectionSpec> connectionSpecs() {
            return realClient.connectionSpecs();
        }

        @Override
        public List<Interceptor> interceptors() {
            return realClient.interceptors();
        }

        @Override
        public List<Interceptor> networkInterceptors() {
            return realClient.networkInterceptors();
        }

        @Override
        public EventListener.Factory eventListenerFactory() {
            return realClient.eventListenerFactory();
        }

        @Override
        public Call newCall(Request request) {
            return realClient.newCall(request);
        }

        @Override
        public WebSocket newWebSocket(Request request, WebSocketListener listener) {
            return realClient.newWebSocket(request, listener);
        }

        @Override
        public OkHttpClient.Builder newBuilder() {
            // The builder copies the current real client, so clients built from it do not follow
            // later replacements.
            return realClient.newBuilder();
        }

        @Override
        public int hashCode() {
            return realClient.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            return realClient.equals(object);
        }

        @Override
        public String toString() {
            return realClient.toString();
        }
    };

    /**
     * Returns the wrapper, creating the real client first if needed.
     */
    public static OkHttpClient getOkHttpClient() {
        createClientIfNeed();
        return okhttpContiner;
    }

    public static void setQuicFactory(QuicClientFactory factory) {
        quicFactory = factory;
    }

    /**
     * QUIC is chosen when a factory is set, the domain is supported, and either the type is QUIC
     * with no Use-Quic header or the header reads true (case-insensitive); e.g. type QUIC with
     * header false stays on OkHttp. headers is read whenever a factory is set, so it must be
     * non-null then.
     */
    public static Call.Factory getHttpClient(int connectTimeout, Headers headers, String domain) {
        if (quicFactory != null && ((HTTPCLIENT_TYPE_QUIC.equals(mCurrentHttpClientType) &&
                headers.get(HEADER_NAME_USE_QUIC) == null || Boolean.valueOf(headers.get(HEADER_NAME_USE_QUIC)))
                && quicFactory.isSupportedDomain(domain))) {
            Call.Factory hcf = quicFactory.get();
            // A null factory result falls back to the OkHttp path.
            if (hcf != null) {
                return hcf;
            }
        }
        createClientIfNeed();
        // With the default client, a connectTimeout of 10000 returns the shared wrapper; any other
        // value builds a new client with connect, read and write all set to it, e.g. 5000 gives 5
        // s each instead of 30 s read and write.
        if (connectTimeout == okhttpContiner.connectTimeoutMillis()) {
            return okhttpContiner;
        }
        return okhttpContiner.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Hands the factory a builder copied from the current client (building it first if needed) and
     * stores the result; static synchronized takes the same class lock as createClientIfNeed, and
     * the wrapper forwards to the new client at once.
     */
    public synchronized static void replaceOkHttpClient(OkHttpClientFactory factory) {
        OkHttpClientProvider.realClient = factory.replace(getOkHttpClient().newBuilder());
    }

    /**
     * Builds a fresh client: 10 s connect, 30 s read and write, redirects followed. Calling it
     * directly also locks interceptor registration but does not install the result.
     */
    public static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true);
        // Set before interceptors run, so an interceptor that calls addBuilderInterceptor throws.
        sLock = true;

        for (BuilderInterceptor interceptor : sBuilderInterceptors) {
            interceptor.intercept(builder);
        }
        // Runs after the interceptors, so on API 16-19 its socket factory and connection specs
        // replace any they set.
        builder = enableTls12OnPreLollipop(builder);
        return builder.build();
    }

    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        // API 16-19 only; specs are offered in order: TLS 1.2-only modern, compatible TLS, then
        // cleartext. An exception is logged and the builder is returned with whatever was set
        // before it.
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
            try {
                client.sslSocketFactory(new TLSSocketFactory());

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                android.util.Log.e("OkHttpClientProvider", "Error while enabling TLS 1.2", exc);
            }
        }

        return client;
    }

    public static void addBuilderInterceptor(BuilderInterceptor interceptor) {
        if (sLock) {
            throw new RuntimeException("addBuilderInterceptor只能在createClient之前调用！");
        }
        // Interceptors run in registration order inside createClient.
        sBuilderInterceptors.add(interceptor);
    }

    private static void createClientIfNeed() {
        // Fast path without locking once the volatile field is set; the synchronized re-check
        // makes only one client get built when threads race.
        if (realClient != null) {
            return;
        }

        synchronized (OkHttpClientProvider.class) {
            if (realClient == null) {
                realClient = createClient();
            }
        }
    }

    /**
     * Read by getHttpClient on its next call; the OkHttp client itself is unchanged.
     */
    public static void ChangeClientType(String type){
        mCurrentHttpClientType = type;
    }
    

}
