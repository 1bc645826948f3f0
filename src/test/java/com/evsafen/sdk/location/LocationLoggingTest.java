/*
 * Checks that UE log records gain a gps field, empty before any fix and holding the device's
 * position after one. The test grants location permissions, initializes the map SDK and the
 * location helper, and polls addNativeKey until gps appears. It then calls
 * LocationFetcher.onForeground, simulates a GPS fix through Robolectric's LocationManager shadow,
 * and reads gps again.
 */
package com.evsafen.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.evsafen.sdk.LocationInitHelper;
import com.evsafen.sdk.SdkSvcStart;
import com.evsafen.sdk.bdmap.BDMapSDKIniter;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.evsafen.sdk.uelog.UELogHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationLoggingTest {

    /** In the foreground the device's fix reaches every UE log record as "gps". */
    @Test
    public void foregroundFixIsAddedToLogRecords() throws Exception {
        Application app = SdkSvcStart.run();
        // Permissions are granted before the location helpers are initialized, so those helpers
        // run with permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BDMapSDKIniter.init(app);
        LocationInitHelper.init(app);
        JSONObject record = new JSONObject();
        // Polls up to 100 times 50 ms until addNativeKey adds a gps key to a fresh record.
        for (int i = 0; i < 100 && !record.has("gps"); i++) {
            Thread.sleep(50);
            record = UELogHelper.getInstance().addNativeKey(new JSONObject());
        }
        assertEquals("no fix yet", "", record.getString("gps"));

        // What AppStateUtil tells its listeners when an activity of the app starts.
        LocationFetcher.getInstance(app).onForeground();
        // Runs whatever onForeground posted to the main looper before the fix is simulated.
        ShadowLooper.idleMainLooper();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setTime(System.currentTimeMillis());
        // The shadow hands the fix to the listeners registered with the LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Drains the main looper so that delivery of the fix completes before the read.
        ShadowLooper.idleMainLooper();

        // gps is longitude then latitude: 116.4 and 39.9 become "116.4,39.9".
        assertEquals("116.4,39.9", UELogHelper.getInstance().addNativeKey(new JSONObject()).getString("gps"));
    }
}
