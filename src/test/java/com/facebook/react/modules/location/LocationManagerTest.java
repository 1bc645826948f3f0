/*
 * Tests the RNXLocationManager module taken from MapsTestHost against Robolectric's shadow
 * LocationManager. setUp grants both location permissions, enables only GPS and builds the host
 * and the module. Each test starts updates, feeds GPS fixes through fix and counts the
 * RNXLocationDidUpdate events the host collected. tearDown stops updates before closing the host.
 * MapsTestHost.waitFor with a condition that never holds is used as a plain pause.
 */
package com.facebook.react.modules.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.bdmap.MapsTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** RNXLocationManager as BDMapPackage registers it: background fixes sent to JS as RNXLocationDidUpdate. */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

    private static final String EVENT = "RNXLocationDidUpdate";

    private MapsTestHost host;
    private ShadowLocationManager device;
    private LocationManager module;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        device = shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Only GPS is enabled, so fixes come from the provider that fix simulates.
        device.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        device.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        host = new MapsTestHost();
        module = host.module("RNXLocationManager");
    }

    @After
    public void tearDown() {
        module.stopAccurateBackgroundLocationUpdates();
        host.close();
    }

    /** The device reports a GPS fix once the client listens to it. */
    private void fix(double latitude, double longitude) {
        // The 300 ms pause gives the client time to start listening before the fix is simulated.
        MapsTestHost.waitFor(() -> false, 300);
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy 8 comes back as 8.0 in the event.
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        device.simulateLocation(location);
    }

    @Test
    public void fixesReachJsEveryPeriodUntilStopped() {
        // The 1000 is the period the restart comment below relies on, and bd09ll is echoed back as
        // coorType.
        module.startAccurateBackgroundLocationUpdatesByCoorType(0, 1000, "bd09ll");
        fix(39.9, 116.4);
        assertTrue(MapsTestHost.waitFor(() -> host.deviceEvents(EVENT).size() == 1, 3000));
        ReadableMap update = (ReadableMap) host.deviceEvents(EVENT).get(0);
        assertEquals(39.9, update.getDouble("latitude"), 1e-9);
        assertEquals(116.4, update.getDouble("longitude"), 1e-9);
        assertEquals("bd09ll", update.getString("coorType"));
        assertEquals(8.0, update.getDouble("accuracy"), 1e-6);
        // The location stand-in finds no address: Baidu's geocoding can't be reached.
        assertFalse(update.hasKey("geocode"));

        // Each fix stops the client; the period (1000 ms) restarts it for the next one.
        MapsTestHost.waitFor(() -> false, 1500);
        fix(39.91, 116.41);
        assertTrue(MapsTestHost.waitFor(() -> host.deviceEvents(EVENT).size() == 2, 3000));

        module.stopAccurateBackgroundLocationUpdates();
        // After stopping, the 1500 ms wait outlasts the 1000 ms period, so any restart would
        // already have happened; the fix that follows must add no third event.
        MapsTestHost.waitFor(() -> false, 1500);
        fix(39.92, 116.42);
        MapsTestHost.waitFor(() -> false, 500);
        assertEquals(2, host.deviceEvents(EVENT).size());
    }

    @Test
    public void aSecondStartDeliversEachFixOnce() {
        module.startAccurateBackgroundLocationUpdatesByCoorType(0, 60000, "gcj02");
        // Starting twice with the same arguments must not double delivery: one fix gives one
        // event, and the 500 ms wait shows no second one arrives. The 60000 ms period rules out a
        // restart during the test.
        module.startAccurateBackgroundLocationUpdatesByCoorType(0, 60000, "gcj02");
        fix(39.9, 116.4);
        assertTrue(MapsTestHost.waitFor(() -> host.deviceEvents(EVENT).size() == 1, 3000));
        MapsTestHost.waitFor(() -> false, 500);
        assertEquals(1, host.deviceEvents(EVENT).size());
        assertEquals("gcj02", ((ReadableMap) host.deviceEvents(EVENT).get(0)).getString("coorType"));
    }
}
