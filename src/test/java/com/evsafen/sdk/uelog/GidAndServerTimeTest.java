/*
 * Checks that at start the device obtains its gid from the gid service and that a server-clock
 * difference is stored. The test starts StandInServer, runs GidInitHelper and
 * ServerTimeInitHelper, and polls until both the gid and diff_time are set. The expected gid is
 * the one listed for the synthetic device id in the server's gids.properties.
 */
package com.evsafen.sdk.uelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.SdkSvcStart;
import com.evsafen.sdk.utils.DeviceInfoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GidAndServerTimeTest {

    /** At start the device asks the gid service for its gid and keeps it; the server's clock is taken. */
    @Test
    public void gidIsFetchedAndKeptAndServerTimeIsTaken() throws Exception {
        File server = StandInServer.start();
        Application app = SdkSvcStart.run();
        // The permission is granted before the init helpers run.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GidInitHelper.init(app);
        ServerTimeInitHelper.init(app);

        GidHelper gidHelper = GidHelper.getInstance(app);
        long diffTime = 0;
        // Polls up to 200 times 100 ms, idling the main looper on each pass, until the gid is
        // non-empty and diff_time is non-zero.
        for (int i = 0; i < 200 && (TextUtils.isEmpty(gidHelper.getGid()) || diffTime == 0); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            // diff_time is read from the default shared preferences. The default 0 means no value
            // has been stored yet.
            diffTime = PreferenceManager.getDefaultSharedPreferences(app).getLong("diff_time", 0);
        }
        // gids.properties maps device ids to gids. The gid kept by the helper must be the one
        // listed for this device.
        Properties gids = new Properties();
        try (FileInputStream in = new FileInputStream(new File(server, "gids.properties"))) {
            gids.load(in);
        }
        assertEquals(gids.getProperty(DeviceInfoUtils.getSyntheticDeviceID()), gidHelper.getGid());
        // A stored non-zero difference shows that the server's clock was used.
        assertTrue("the server's clock was taken", diffTime != 0);
    }
}
