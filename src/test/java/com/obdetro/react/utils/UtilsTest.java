package com.obdetro.react.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.react.bridge.JavaOnlyArray;
import com.evsafen.sdk.uelog.GidHelper;
import com.obdetro.debugbutton.DebugButtonTest;
import com.obdetro.react.utils.rom.MobileEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.StandInServer;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.robolectric.Shadows.shadowOf;

/** The shared utilities' rules: ROM brands, shared settings, uploads, JSON arrays, retries of one manager. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Each pair sets Build.BRAND and expects the same enum whatever the case of the brand; an
     * empty brand gives null.
     */
    @Test
    public void romBrandIsToldByTheBrandInAnyCase() {
        // The host has no getprop, so only the brand tells.
        String[][] brands = {{"HUAWEI", "HUAWEI"}, {"HONOR", "Honor"}, {"Xiaomi", "XIAOMI"}, {"OPPO", "OPPO"}, {"vivo", "VIVO"}};
        for (String[] brand : brands) {
            ReflectionHelpers.setStaticField(Build.class, "BRAND", brand[0]);
            assertEquals(brand[0], MobileEnum.valueOf(brand[1]), RomUtil.getBrand());
        }
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "");
        assertNull(RomUtil.getBrand());
    }

    @Test
    public void sharedSettingsAreStoredEncryptedAndToldToEveryWatcher() {
        DebugButtonTest.start("release");
        // Clearing the static instance makes getInstance build a fresh Settings, so no watchers or
        // values from other tests carry over.
        ReflectionHelpers.setStaticField(Settings.class, "settings", null);
        final List<String> told = new ArrayList<>();
        // Two watchers on one key; each change is told to them in the order they registered.
        for (final String watcher : new String[]{"a", "b"}) {
            Settings.getInstance().watchKey("userid", new Settings.Watcher() {
                @Override
                public void onChange(String oldValue, String newValue) {
                    told.add(watcher + ":" + oldValue + "->" + newValue);
                }
            });
        }
        Settings.getInstance().set("userid", "u-42");
        // The raw stored value is read before the delete, to show it is not kept as plain text.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("settings_preferences", Context.MODE_PRIVATE).getString("userid", "");
        assertEquals("u-42", Settings.getInstance().get("userid"));
        Settings.getInstance().delete("userid");

        assertTrue(stored, !stored.isEmpty() && !stored.contains("u-42"));
        // A set tells both watchers with a null old value; the delete tells them with a null new
        // value.
        assertEquals("[a:null->u-42, b:null->u-42, a:u-42->null, b:u-42->null]", told.toString());
    }

    @Test
    public void aValueStoredInAnEarlierRunIsTheOldValueWatchersAreTold() {
        DebugButtonTest.start("release");
        ReflectionHelpers.setStaticField(Settings.class, "settings", null);
        Settings.getInstance().set("shopid", "s-1");
        // The next run starts with nothing read yet.
        ReflectionHelpers.setStaticField(Settings.class, "settings", null);
        final List<String> told = new ArrayList<>();
        Settings.getInstance().watchKey("shopid", new Settings.Watcher() {
            @Override
            public void onChange(String oldValue, String newValue) {
                told.add(oldValue + "->" + newValue);
            }
        });
        Settings.getInstance().set("shopid", "s-2");

        assertEquals("[s-1->s-2]", told.toString());
    }

    @Test
    public void capturedVideoIsUploadedToTheScanVideoService() throws Exception {
        // The start, with the device id it fetches once per process.
        Application app = DebugButtonTest.start("release");
        // The device id is saved only when none is held yet, since it is kept for the whole
        // process.
        if (GidHelper.getInstance(app).getGid() == null) {
            GidHelper.getInstance(app).saveGid("gid-upload");
        }
        File server = StandInServer.start();
        File clip = File.createTempFile("scan", ".gz");
        Files.write(clip.toPath(), "frames".getBytes(StandardCharsets.UTF_8));
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        HttpUtil.uploadFile("http://upload-test.example/upload/scanVideo", clip, new HttpUtil.OnUploadFileListener() {
            @Override
            public void onSuccess(String data) {
                result[0] = data;
                done.countDown();
            }

            @Override
            public void onFailed() {
                done.countDown();
            }
        });
        // onFailed also counts down but leaves the result null, so the lookup after it fails.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The success data names a path under the server directory where each posted field was
        // written as its own file.
        File posted = new File(server, result[0]);
        assertEquals("frames", new String(Files.readAllBytes(new File(posted, "file").toPath()), StandardCharsets.UTF_8));
        // pid is the value start() put in GlobalEnvInitHelper.sPid.
        assertEquals("80082", new String(Files.readAllBytes(new File(posted, "pid").toPath()), StandardCharsets.UTF_8));
        assertEquals(GidHelper.getLocalGid(), new String(Files.readAllBytes(new File(posted, "gid").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void jsonArraysKeepTheirElements() throws Exception {
        Bundle bundle = JsonUtils.parseObject("{\"items\":[{\"id\":1},{\"id\":2}],\"n\":3}");
        // An array of objects becomes a parcelable list of Bundles, one per element, in order.
        assertEquals(2, bundle.getParcelableArrayList("items").size());
        assertEquals(2, ((Bundle) bundle.getParcelableArrayList("items").get(1)).getInt("id"));
        // Null elements keep their place in the converted JSON array.
        assertEquals("[1,null,\"x\"]", JsonUtils.convertArrayToJson(JavaOnlyArray.of(1, null, "x")).toString());
    }

    @Test
    public void stoppingOneRetryManagerLeavesTheOthersRunning() {
        final AtomicInteger stoppedAsks = new AtomicInteger();
        final AtomicInteger runningAsks = new AtomicInteger();
        RequestRetryManager stopped = manager(stoppedAsks);
        RequestRetryManager running = manager(runningAsks);
        stopped.start();
        running.start();
        // After 50 ms both managers have asked once.
        idle(50);
        stopped.stop();
        int asked = runningAsks.get();
        idle(1000);
        assertEquals(1, stoppedAsks.get());
        // 1000 ms at a 100 ms retry interval gives about 10 more asks; the delta of 1 allows for
        // one ask more or less.
        assertEquals(asked + 10, runningAsks.get(), 1);
    }

    /** A manager whose request is never ready, so it retries every 100 ms. */
    private static RequestRetryManager manager(final AtomicInteger asks) {
        // 100 is the retry interval in ms; since getRequest always returns null, every attempt
        // ends in another retry.
        return new RequestRetryManager(new OkHttpClient(), 100, new RequestRetryManager.CallBack() {
            @Override
            public boolean onFailure(Call call, IOException e) {
                return true;
            }

            @Override
            public boolean onResponse(Call call, Response response) {
                return true;
            }
        }, new RequestRetryManager.IRequest() {
            @Override
            public Request getRequest() {
                asks.incrementAndGet();
                return null;
            }
        });
    }

    private static void idle(long ms) {
        // sHandler is private and static, so it is read by reflection to reach the looper the
        // managers post to.
        Handler handler = ReflectionHelpers.getStaticField(RequestRetryManager.class, "sHandler");
        // Each 10 ms step runs pending work on the retry looper, then advances the main looper
        // clock by 10 ms; a last drain runs what the final step posted.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(handler.getLooper()).idle();
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        shadowOf(handler.getLooper()).idle();
    }
}
