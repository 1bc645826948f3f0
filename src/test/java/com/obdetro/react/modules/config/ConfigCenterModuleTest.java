/*
 * serve rewrites config_center.json, in the folder StandInServer.start() returns, with a fresh
 * modulesMarker. fetch then makes the ConfigCenter singleton load it by calling init and waiting
 * on a change listener. The test checks that the first load reaches the module's onConfigChanged
 * event and getConfig. It also checks that after onCatalystInstanceDestroy a second load adds no
 * event. serve must run before fetch, since fetch returns only once ConfigCenter reports a change.
 */
package com.obdetro.react.modules.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.bridge.ReadableMap;
import com.evsafen.sdk.SdkSvcStart;
import com.evsafen.sdk.config.ConfigCenter;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/**
 * ConfigCenterManager hands JS the config the config server gave and sends each new one as
 * onConfigChanged, until its React instance is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigCenterModuleTest {
    private static String serve(File config, String marker) throws Exception {
        // Keeps every other key of the stored JSON and only sets modulesMarker; callers append
        // System.nanoTime() so each marker differs from earlier ones.
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        Files.write(config.toPath(), stored.put("modulesMarker", marker).toString().getBytes(StandardCharsets.UTF_8));
        return marker;
    }

    private static void fetch(Application app) throws InterruptedException {
        final CountDownLatch changed = new CountDownLatch(1);
        // The latch counts down on the first change notification, so fetch returns after one
        // change or fails after 20 seconds.
        ConfigCenter.ConfigChangeListener listener = changed::countDown;
        // Registered before init so that a change reported during init is not missed.
        ConfigCenter.getInstance().registConfigChangeListener(listener);
        ConfigCenter.getInstance().init(app, 600000);
        assertTrue(changed.await(20, TimeUnit.SECONDS));
        // Removed after each fetch so listeners don't pile up on the singleton.
        ConfigCenter.getInstance().unRegistConfigChangeListener(listener);
    }

    @Test
    public void theServersConfigReachesJsUntilTheInstanceIsGone() throws Exception {
        File config = new File(StandInServer.start(), "config_center.json");
        String marker = serve(config, "first-" + System.nanoTime());
        Application app = SdkSvcStart.run();
        ModulesTestHost host = new ModulesTestHost();
        ConfigCenterModule module = host.module(ConfigCenterModule.class);

        fetch(app);
        // Exactly one event: the module forwarded this fetch's change once.
        assertEquals(1, host.events("onConfigChanged").size());
        assertEquals(marker, ((ReadableMap) host.events("onConfigChanged").get(0)).getString("modulesMarker"));
        Result current = new Result();
        module.getConfig(current);
        assertEquals(marker, ((ReadableMap) current.value).getString("modulesMarker"));

        // From here the module must stop forwarding. The second fetch still completes because the
        // test's own listener sees it, but the event count stays at one.
        module.onCatalystInstanceDestroy();
        serve(config, "second-" + System.nanoTime());
        fetch(app);
        assertEquals(1, host.events("onConfigChanged").size());
    }
}
