/*
 * Checks that the config fetched at start overrides the kept one and takes effect. Before the
 * start, the test rewrites StandInServer's config_center.json with a unique UELogImpl and a
 * retryCount of 7. It registers a change listener, runs ConfigCenterInitHelper.init, and polls
 * until the fetched value appears. It then checks the values served, the copy in UELogHelper's
 * preferences, and the config file written to the app's files directory.
 */
package com.evsafen.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.evsafen.sdk.SdkSvcStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** The config center's fetch at start reaches the server, and what it gets is used. */
@RunWith(RobolectricTestRunner.class)
public class ConfigCenterTest {
    @Test
    public void configFetchedAtStartIsStoredAppliedAndAnnounced() throws Exception {
        // The directory returned by StandInServer.start holds the config that the fetch receives,
        // so it is edited before the SDK starts.
        File config = new File(StandInServer.start(), "config_center.json");
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        // nanoTime makes the name unique, so a value kept from an earlier run cannot satisfy the
        // wait below.
        String impl = "BLOG-" + System.nanoTime();
        Files.write(config.toPath(), stored.put("UELogImpl", impl).put("retryCount", 7).toString().getBytes(StandardCharsets.UTF_8));

        Application app = SdkSvcStart.run();
        final CountDownLatch changed = new CountDownLatch(1);
        ConfigCenter.getInstance().registConfigChangeListener(new ConfigCenter.ConfigChangeListener() {
            @Override
            public void onConfigChange() {
                changed.countDown();
            }
        });
        // sInitTime is set before init, because init is what reads it.
        ConfigCenterInitHelper.sInitTime = 600000;
        ConfigCenterInitHelper.init(app);

        // The kept config may be announced first: wait for the fetched one.
        for (int i = 0; i < 200 && !impl.equals(ConfigCenter.getInstance().getStringConfig("UELogImpl", "BLOG")); i++) {
            // Waits up to 200 times 100 ms for the fetched UELogImpl to replace the kept or
            // default one.
            Thread.sleep(100);
        }
        // The latch opens on the first announcement of any config, so by this point it only has to
        // have opened once.
        assertTrue("the fetched config is announced", changed.await(1, TimeUnit.SECONDS));
        assertEquals(impl, ConfigCenter.getInstance().getStringConfig("UELogImpl", "BLOG"));
        // retryCount is served as the int 7 written above, not the default 0.
        assertEquals(7, ConfigCenter.getInstance().getIntConfig("retryCount", 0));
        // The fetched UELogImpl is also stored as implName in the UELogHelper preferences.
        assertEquals(impl, app.getSharedPreferences("UELogHelper", Context.MODE_PRIVATE).getString("implName", null));
        // The fetched config is persisted as config_center.json in the app's files directory.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "config_center.json").toPath()), StandardCharsets.UTF_8).contains(impl));
    }
}
