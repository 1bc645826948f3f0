/*
 * Checks under Robolectric that, after SdkStart.run, the shared OkHttp client adds the SDK's ws_
 * headers to its requests and that UE log entries carry device fields. The first test points the
 * client at a JDK HttpServer on a loopback port and catches the request headers in a one-slot
 * queue. It then registers a log collector and checks that an entry's session matches the
 * ws_session_id header. The second test starts StandInServer and sends HTTPS version checks
 * through the shared client, and through a copy whose LazySSLSocketFactory supplier returns null.
 */
package com.evsafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.network.LazySSLSocketFactory;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** The SDK's start, as the app runs it: what the shared client sends and what each log entry carries. */
@RunWith(RobolectricTestRunner.class)
public class SdkInitHelperTest {

    @Test
    public void startGivesTheSharedClientItsHeadersAndTheLogsTheirFields() throws Exception {
        // The start runs before the shared client is taken, because every header assertion below
        // depends on what the start set up.
        SdkStart.run();
        BlockingQueue<Headers> seen = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free port, which is read back below. A backlog of 0 means
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // offer on the one-slot queue keeps the first request's headers and drops any later
            // ones without blocking the server thread.
            seen.offer(exchange.getRequestHeaders());
            // A length of -1 sends 204 with no body, so the client has nothing to read.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try (Response response = OkHttpClientProvider.getOkHttpClient().newCall(new Request.Builder()
                .url("http://127.0.0.1:" + server.getAddress().getPort() + "/ping").build()).execute()) {
            assertEquals(204, response.code());
        } finally {
            // Stopping in finally frees the port even when the call or the assertion fails.
            server.stop(0);
        }
        // Returns null if no request arrived within 5 s. The getFirst call below then throws and
        // fails the test.
        Headers headers = seen.poll(5, TimeUnit.SECONDS);
        assertEquals("BD09", headers.getFirst("ws_coordinate_system"));
        assertEquals("80082", headers.getFirst("ws_pid"));
        assertEquals("8010025", headers.getFirst("ws_vid"));
        assertFalse(headers.getFirst("ws_session_id").isEmpty());
        // assertNotNull accepts an empty value, so ws_bssid and ws_cell only have to be present.
        assertNotNull(headers.getFirst("ws_bssid"));
        assertNotNull(headers.getFirst("ws_cell"));

        BlockingQueue<JSONObject> entries = new ArrayBlockingQueue<>(10);
        // Each UE log entry is offered to the queue. Entries past the tenth are dropped.
        UELogHelper.addUELogDataCollector(entries::offer);
        Log.u("SdkInitHelperTest", "hello");
        JSONObject entry = entries.poll(5, TimeUnit.SECONDS);
        assertEquals("hello", entry.getString("native_value"));
        // The entry's session must equal the header's ws_session_id, so requests and logs share
        // one session id.
        assertEquals(headers.getFirst("ws_session_id"), entry.getString("session"));
        assertTrue(entry.has("bssid"));
        assertTrue(entry.has("device_id"));
    }

    /**
     * HTTPS through the shared client works after the idle pre-creation of the client-certificate
     * factory, and stays on the platform's TLS when that factory gives nothing (no usable key store).
     */
    @Test
    public void httpsKeepsThePlatformTlsWithoutAClientCertificate() throws Exception {
        StandInServer.start();
        SdkStart.run();
        OkHttpClient shared = OkHttpClientProvider.getOkHttpClient();
        ((LazySSLSocketFactory) shared.sslSocketFactory()).preCreateDelegate();
        assertVersionCheckAnswers(shared);

        // A supplier that returns null models the factory that yields no client certificate. TLS
        // must then fall through to the wrapped shared factory.
        LazySSLSocketFactory withoutCertificate = new LazySSLSocketFactory(shared.sslSocketFactory(), () -> null);
        withoutCertificate.preCreateDelegate();
        OkHttpClient client = shared.newBuilder().sslSocketFactory(withoutCertificate).build();
        assertVersionCheckAnswers(client);
        // A second call checks that the client still works once OkHttp has a connection in its
        // pool.
        assertVersionCheckAnswers(client);
    }

    /**
     * Sends a version check and requires the JSON body's status to be 0. try-with-resources closes
     * the response even when the assertion fails.
     */
    private static void assertVersionCheckAnswers(OkHttpClient client) throws Exception {
        try (Response response = client.newCall(new Request.Builder()
                .url("https://update.example/app/update/versionCheck?pid=none&vid=1").build()).execute()) {
            assertEquals(0, new JSONObject(response.body().string()).getInt("status"));
        }
    }
}
