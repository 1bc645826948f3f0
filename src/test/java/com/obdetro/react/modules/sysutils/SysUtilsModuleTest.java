/*
 * Builds the module registered as RNXSysUtils from an RNX package in a started test host. The
 * first test reads the module's constants, sets and reads the music volume as a fraction, and
 * toggles the keep-screen-on flag. The second sends headset and volume broadcasts to the
 * application and checks the events the module emits. Volumes are compared against the maximum
 * step of the music stream.
 */
package com.obdetro.react.modules.sysutils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;

import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.ModulesTestHost.Result;
import com.obdetro.react.modules.PackagesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SysUtilsModuleTest {

    /** RNXSysUtils tells JS the app's facts, sets the volume and keeps the screen on while asked. */
    @Test
    public void answersTheAppsFactsSetsTheVolumeAndKeepsTheScreenOn() {
        // Must run before the host is built. The second test also uses the Application it returns
        // to send broadcasts.
        PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(PackagesTestHost.rnxReactPackage(SysUtilsModule.class));
        SysUtilsModule sys = host.module("RNXSysUtils");
        Map<String, Object> constants = sys.getConstants();
        assertEquals(PackagesTestHost.PROJECT_ID, constants.get("projectId"));
        assertEquals("com.garronix.school", constants.get("packageName"));
        assertEquals("8.1.25", constants.get("versionName"));

        sys.setVolume(0.5);
        Result volume = new Result();
        sys.getVolume(volume);
        AudioManager audio = (AudioManager) host.context.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The expected value is half the maximum rounded down to a whole step. For example, with a
        // maximum of 15, (15 / 2) is 7 and the answer is 7/15, about 0.467, not 0.5.
        assertEquals((max / 2) / (float) max, (float) volume.value, 0.0001f);

        Result on = new Result();
        sys.setIdleTimerDisabled(true, on);
        Result held = new Result();
        sys.isIdleTimerDisabled(held);
        assertEquals(true, held.value);
        // Both the setting and the check go through the module, so this second read confirms the
        // flag was released.
        sys.setIdleTimerDisabled(false, new Result());
        Result released = new Result();
        sys.isIdleTimerDisabled(released);
        assertEquals(false, released.value);
    }

    /** Headset and music volume changes reach the project's JS as systemRouteUpdate / systemVolumeUpdate. */
    @Test
    public void sendsHeadsetAndVolumeChangesToJs() {
        Application app = PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(PackagesTestHost.rnxReactPackage(SysUtilsModule.class));
        // The test expects headset plug state 1 to arrive in JS as route 2.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // The ring stream change comes first and must produce no event, leaving only the music
        // one.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 2));
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 3));
        // Delivers the three broadcasts to the module's receivers before the events are read.
        ShadowLooper.idleMainLooper();

        assertEquals(2, ((ReadableMap) host.events("systemRouteUpdate").get(0)).getInt("route"));
        List<Object> volumes = host.events("systemVolumeUpdate");
        assertEquals("only the music stream", 1, volumes.size());
        int max = ((AudioManager) app.getSystemService(AudioManager.class)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Music step 3 is reported as a fraction of the stream's maximum, 3/max.
        assertEquals(3.0 / max, ((ReadableMap) volumes.get(0)).getDouble("volume"), 0.0001);
    }
}
