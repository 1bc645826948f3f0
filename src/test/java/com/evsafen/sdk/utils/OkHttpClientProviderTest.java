/*
 * Checks that each replaceOkHttpClient call builds on the client before it, and that a client
 * fetched before any replacement sends its requests through the later interceptors. Two
 * replacements each add an interceptor that sets one header. A request from the earlier client
 * then goes to a JDK HttpServer on loopback, whose handler queues the received headers for the
 * test to check.
 */
package com.evsafen.sdk.utils;

import static org.junit.Assert.assertEquals;

import com.evsafen.sdk.SdkStart;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared client: each replacement builds on the one before, and clients handed out earlier follow it. */
@RunWith(RobolectricTestRunner.class)
public class OkHttpClientProviderTest {

    @Test
    public void eachReplacementKeepsTheEarlierInterceptors() throws Exception {
        SdkStart.run();
        // Fetched before either replacement, so the header checks below show that it follows later
        // replacements.
        OkHttpClient handedOut = OkHttpClientProvider.getOkHttpClient();
        OkHttpClientProvider.replaceOkHttpClient(builder -> builder.addInterceptor(header("x-first")).build());
        OkHttpClientProvider.replaceOkHttpClient(builder -> builder.addInterceptor(header("x-second")).build());

        BlockingQueue<Headers> seen = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free loopback port, which the URL reads back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen.offer(exchange.getRequestHeaders());
            // 204 with length -1 sends no body, so the call completes with nothing to read.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try (Response response = handedOut.newCall(new Request.Builder()
                .url("http://127.0.0.1:" + server.getAddress().getPort() + "/").build()).execute()) {
            assertEquals(204, response.code());
        } finally {
            // stop(0) in finally shuts the server even when the call or the assertion fails.
            server.stop(0);
        }
        Headers headers = seen.poll(5, TimeUnit.SECONDS);
        // Both headers present means the second replacement kept the first one's interceptor.
        assertEquals("yes", headers.getFirst("x-first"));
        assertEquals("yes", headers.getFirst("x-second"));
    }

    private static Interceptor header(String name) {
        // Each interceptor rebuilds the request with its header set to yes and passes it on down
        // the chain.
        return chain -> chain.proceed(chain.request().newBuilder().header(name, "yes").build());
    }
}
