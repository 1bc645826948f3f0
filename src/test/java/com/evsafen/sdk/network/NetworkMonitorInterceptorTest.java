/*
 * Checks that the shared client's request metric records the network type. The test makes
 * ConnectivityManager's shadow report a connected ethernet network and collects every UE log entry
 * in an unbounded queue. It sends one request to a loopback HttpServer. It then reads entries
 * until one has wmonitor tags whose url ends in /monitored, and requires that entry's networkType
 * to be ETHERNET.
 */
package com.evsafen.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evsafen.sdk.SdkStart;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The request metric of the shared client names the network it went over. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorInterceptorTest {

    @Test
    public void requestsOverEthernetAreReportedAsEthernet() throws Exception {
        Application app = SdkStart.run();
        // The active network is a connected TYPE_ETHERNET network with no subtype, set before any
        // request is made.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // Unbounded, so no entry is lost while the entries from the start are also collected.
        BlockingQueue<JSONObject> entries = new LinkedBlockingQueue<>();
        // The collector is added before the request, so the request's metric entry is caught.
        UELogHelper.addUELogDataCollector(entries::offer);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with 204 and no body.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try (Response response = OkHttpClientProvider.getOkHttpClient().newCall(new Request.Builder()
                .url("http://127.0.0.1:" + server.getAddress().getPort() + "/monitored").build()).execute()) {
            assertEquals(204, response.code());
        } finally {
            // Stopping in finally frees the port even when the call fails.
            server.stop(0);
        }
        // Runs work that was posted to the main looper, so entries produced there reach the queue.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads until the queue stays empty for 5 s. Entries from the start and other requests are
        // skipped by the url check.
        for (JSONObject entry; (entry = entries.poll(5, TimeUnit.SECONDS)) != null; ) {
            // optJSONObject gives null when there is no wmonitor object, so entries without one
            // are skipped instead of throwing.
            JSONObject tags = entry.optJSONObject("wmonitor") == null ? null : entry.getJSONObject("wmonitor").optJSONObject("tags");
            if (tags != null && tags.optString("url").endsWith("/monitored")) {
                assertEquals("ETHERNET", tags.getString("networkType"));
                // The first matching entry settles the test. Falling out of the loop means no
                // metric for this url arrived.
                return;
            }
        }
        throw new AssertionError("no request metric");
    }
}
