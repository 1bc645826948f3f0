/*
 * Drives the module registered as RNXGPSLocationManager against a Robolectric location service. In
 * setUp its GPS provider is enabled and both location permissions are granted. Each test asks the
 * module for a fix, then feeds or withholds a simulated GPS location and idles the main looper so
 * the module's callbacks can settle the promise an Answer holds. The tests check converted
 * coordinates for gcj02, bd09ll and an unknown type, and rejection codes for a timeout, a disabled
 * provider and a denied permission.
 */
package com.obdetro.react.modules.roughlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.bdmap.MapsTestHost;
import com.obdetro.react.bdmap.MapsTestHost.Answer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** RNXGPSLocationManager as BDMapPackage registers it: one GPS fix, in the coordinates asked for. */
@RunWith(RobolectricTestRunner.class)
public class GPSInfoLocationModuleTest {

    private Application app;
    private ShadowLocationManager device;
    private MapsTestHost host;
    private GPSInfoLocationModule module;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // This is the shadow of the application's own LocationManager, so simulated fixes and
        // provider switches reach the same service the module listens to.
        device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host = new MapsTestHost();
        module = host.module("RNXGPSLocationManager");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Asks for a fix and lets the GPS report one at the WGS-84 point. */
    private ReadableMap fixIn(String coorType, double latitude, double longitude) {
        Answer answer = new Answer();
        // The request must come before simulateLocation, or no listener would be registered to
        // receive the fix. The 5000 ms timeout cannot fire, because the looper is only idled, not
        // advanced.
        module.getGPSLocationInfoByCoortype(5000, coorType, answer.promise);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        device.simulateLocation(location);
        // Runs the queued location callback, which resolves the promise. answer.value is only
        // meaningful after this.
        ShadowLooper.idleMainLooper();
        return (ReadableMap) answer.value;
    }

    @Test
    public void aFixIsResolvedInGcj02() {
        ReadableMap gcj = fixIn("gcj02", 39.908692, 116.397477);
        assertEquals(39.910095, gcj.getDouble("latitude"), 1e-6);
        assertEquals(116.403721, gcj.getDouble("longtitude"), 1e-6);
    }

    @Test
    public void coordinateTypes() {
        // BD-09 is GCJ-02 moved by Baidu's own offset.
        ReadableMap bd = fixIn("bd09ll", 39.908692, 116.397477);
        assertEquals(39.916435, bd.getDouble("latitude"), 1e-6);
        assertEquals(116.410094, bd.getDouble("longtitude"), 1e-6);
        // An unknown type gives BD-09 too.
        ReadableMap unknown = fixIn("wgs", 39.908692, 116.397477);
        assertEquals(39.916435, unknown.getDouble("latitude"), 1e-6);
        // Outside China GCJ-02 is WGS-84.
        ReadableMap paris = fixIn("gcj02", 48.8566, 2.3522);
        assertEquals(48.8566, paris.getDouble("latitude"), 1e-9);
        assertEquals(2.3522, paris.getDouble("longtitude"), 1e-9);
    }

    @Test
    public void failuresReject() {
        Answer noFix = new Answer();
        module.getGPSLocationInfo(500, noFix.promise);
        // A timeout under two seconds waits two seconds.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertFalse(noFix.settled);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("2", noFix.code);

        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Answer gpsOff = new Answer();
        module.getGPSLocationInfo(500, gpsOff.promise);
        // With GPS off, the rejection arrives at once, without idling the looper.
        assertEquals("2", gpsOff.code);

        // Only coarse location is denied and fine stays granted, yet the code is "1". GPS is still
        // off from above, so the permission answer takes precedence over the provider one.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Answer denied = new Answer();
        module.getGPSLocationInfo(500, denied.promise);
        assertEquals("1", denied.code);
    }
}
