/*
 * Before each test, initialises ResWizardInitHelper with the application SdkSvcStart.run() returns
 * and creates IconFontModule. It also starts a local server that serves a font from the app's
 * assets at /icons.ttf and counts requests. One test registers that URL under a new name, polls
 * ReactFontManagerWrapper until the typeface appears, and checks that one request was made and
 * that destroying the instance drops the font. The other registers the URL under the asset font's
 * own name and checks that no request is made.
 */
package com.obdetro.react.modules.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.JavaOnlyMap;
import com.evsafen.sdk.SdkSvcStart;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.reswizard.ResWizardInitHelper;
import com.obdetro.tool.font.ReactFontManagerWrapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * FontLoader downloads the fonts JavaScript names and the app's assets lack; native graphics, as on a
 * device, so the system's typefaces are the shared instances ReactFontManager falls back to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconFontModuleTest {
    /**
     * Incremented on the server's thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private IconFontModule module;

    @Before
    public void serveFont() throws Exception {
        ResWizardInitHelper.init(SdkSvcStart.run());
        module = new ModulesTestHost().module(IconFontModule.class);
        // The asset is read from the source tree, so the server hands out a real TTF the typeface
        // can be built from.
        byte[] font = Files.readAllBytes(Paths.get("src/main/assets/fonts/beeswax-camera-0.0.1.ttf"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/icons.ttf", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, font.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(font);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/icons.ttf";
    }

    @Test
    public void anOnlineFontIsLoadedByNameAndDroppedWithTheInstance() throws Exception {
        ReactFontManagerWrapper fonts = ReactFontManagerWrapper.getInstance();
        module.registerOnlineFonts(JavaOnlyMap.of("online-icons", url()));
        // Polls up to 200 times at 50 ms, about 10 seconds, while the lookup still returns null.
        for (int i = 0; i < 200 && fonts.getTypeface(RuntimeEnvironment.getApplication(), "online-icons") == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(fonts.getTypeface(RuntimeEnvironment.getApplication(), "online-icons"));
        // Exactly one request, so the repeated lookups while polling did not start further
        // downloads.
        assertEquals(1, requests.get());

        module.onCatalystInstanceDestroy();
        // Checked right after destroy, without waiting: the name no longer resolves.
        assertNull(fonts.getTypeface(RuntimeEnvironment.getApplication(), "online-icons"));
    }

    @Test
    public void aFontInTheAssetsIsNotDownloaded() throws Exception {
        // The name matches the asset file's base name, so the module must find it locally.
        module.registerOnlineFonts(JavaOnlyMap.of("beeswax-camera-0.0.1", url()));
        // Half a second gives an unwanted download time to reach the server; the count must still
        // be 0.
        Thread.sleep(500);
        assertEquals(0, requests.get());
    }
}
