package com.obdetro.react.modules.globalheader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.evsafen.sdk.SdkSvcStart;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;
import com.sun.net.httpserver.HttpServer;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** GlobalHeaderModule adds JS's headers to the app's requests to the hosts on its white list. */
@RunWith(RobolectricTestRunner.class)
public class GlobalHeaderModuleTest {
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; null
     * means the last request carried no such header.
     */
    private volatile String token;

    private String request(HttpServer server) throws Exception {
        // Cleared first so a value left from an earlier request cannot pass as this one's.
        token = null;
        Request request = new Request.Builder().url("http://127.0.0.1:" + server.getAddress().getPort() + "/ping").build();
        // execute blocks until the 204 answer arrives, and the handler sends it only after storing
        // the header, so token is final when returned.
        try (Response response = OkHttpClientProvider.getOkHttpClient().newCall(request).execute()) {
            return token;
        }
    }

    @Test
    public void headersGoToWhiteListedHostsOnly() throws Exception {
        // Port 0 lets the system choose a free port, which request reads back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ping", exchange -> {
            token = exchange.getRequestHeaders().getFirst("X-School-Token");
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            SdkSvcStart.run();
            GlobalHeaderModule module = new ModulesTestHost().module(GlobalHeaderModule.class);
            Result added = new Result();
            module.addHeaders(JavaOnlyMap.of("X-School-Token", "t-1"), added);
            assertEquals("succ", added.value);
            // The header is added but no host is whitelisted yet, so it must not be sent.
            assertNull(request(server));

            module.addWhiteHost("127.0.0.1", new Result());
            assertEquals("t-1", request(server));
            Result headers = new Result();
            module.getHeaders(headers);
            assertEquals("t-1", ((ReadableMap) headers.value).getString("X-School-Token"));

            module.removeHeaders(JavaOnlyArray.of("X-School-Token"), new Result());
            // The host is still whitelisted here, so the missing token shows the removal alone
            // stopped it.
            assertNull(request(server));
            module.removeWhiteHost("127.0.0.1", new Result());

            Result empty = new Result();
            module.addHeaders(new JavaOnlyMap(), empty);
            assertEquals("1001", empty.code);
        } finally {
            server.stop(0);
        }
    }
}
