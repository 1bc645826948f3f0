/*
 * Checks PartialInterceptor when it is added to the shared OkHttp client. A request carrying
 * PARTICAL_HEADER must return the whole body in both cases: when the interceptor resumes from
 * cached bytes, and when the server answers 200 and it has to start over. The cached bytes sit in
 * the app's external cache under the MD5 of the URL.
 */
package com.evsafen.sdk.utils;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import com.evsafen.sdk.SdkStart;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** The partial-download interceptor continues the cached bytes, and starts over when the server ignores Range. */
@RunWith(RobolectricTestRunner.class)
public class PartialInterceptorTest {
    private static final byte[] BODY = new byte[80 * 1024];

    static {
        // Seed 9 fixes the 80 KiB body, so the cached prefix and the served file agree on every
        // run.
        new Random(9).nextBytes(BODY);
    }

    @Test
    public void resumesFromTheCachedBytes() throws Exception {
        File served = new File(StandInServer.start(), "files/sdk/partial.bin");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), BODY);
        Application app = SdkStart.run();
        String url = "https://update.example/sdk/partial.bin";
        // The cache holds the first 20000 correct bytes. The response must still carry all 80 KiB,
        // so the interceptor has to join the cached bytes to the remainder fetched from the
        // server.
        Files.write(new File(app.getExternalCacheDir(), MD5Util.MD5(url)).toPath(), Arrays.copyOf(BODY, 20000));
        assertArrayEquals(BODY, fetch(app, url));
    }

    @Test
    public void startsOverWhenTheServerIgnoresRange() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        try {
            Application app = SdkStart.run();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/partial.bin";
            // The cache holds 3000 zero bytes. Since the server answers 200 with the full body,
            // keeping them would spoil the start, so matching BODY shows they were dropped.
            Files.write(new File(app.getExternalCacheDir(), MD5Util.MD5(url)).toPath(), new byte[3000]);
            assertArrayEquals(BODY, fetch(app, url));
        } finally {
            server.stop(0);
        }
    }

    /** As the update check builds its client: the shared one with the interceptor added. */
    private static byte[] fetch(Application app, String url) throws Exception {
        // newBuilder keeps the shared client's settings and adds the interceptor on top, so the
        // shared client itself stays unchanged.
        OkHttpClient client = OkHttpClientProvider.getOkHttpClient().newBuilder()
                .addInterceptor(new PartialInterceptor(app)).build();
        try (Response response = client.newCall(new Request.Builder().url(url)
                .header(PartialInterceptor.PARTICAL_HEADER, "").build()).execute()) {
            // try-with-resources closes the response after the body has been read in full.
            return response.body().bytes();
        }
    }
}
