/*
 * Tests BeaconModule from MapsTestHost: after start the module registers an LE scan callback,
 * which the test finds through the scanner shadow and feeds two parsed iBeacon advertisements.
 * Only the beacon with the listed UUID must come back in beaconScanUpdate events. Without location
 * permission, start instead sends a beaconScanFail event of the location-denied type. tearDown
 * stops and destroys the module before closing the host.
 */
package com.obdetro.react.modules.roughlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.bdmap.MapsTestHost;
import com.obdetro.react.modules.roughlocation.bean.BeaconError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** RNXBeaconManager as BDMapPackage registers it: iBeacons of the listed UUIDs reported to JS. */
@RunWith(RobolectricTestRunner.class)
public class BeaconModuleTest {

    private Application app;
    private MapsTestHost host;
    private BeaconModule module;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new MapsTestHost();
        module = host.module("RNXBeaconManager");
    }

    @After
    public void tearDown() {
        module.stop();
        module.onCatalystInstanceDestroy();
        host.close();
    }

    /** An advertisement: the flags, then the manufacturer data of an iBeacon. */
    private static byte[] iBeacon(String uuid, int major, int minor) {
        String hex = uuid.replace("-", "");
        // 30 bytes in all: a 3-byte flags element and then a 27-byte manufacturer element, whose
        // length bytes, 2 and 26, count the bytes that follow them.
        byte[] record = new byte[3 + 27];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 26;
        record[4] = (byte) 0xFF;
        record[5] = 0x4C;
        record[6] = 0x00;
        record[7] = 0x02;
        record[8] = 0x15;
        // Each of the 16 UUID bytes comes from a pair of hex digits once the dashes are stripped,
        // so the uuid must hold exactly 32 hex digits.
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor are stored high byte first, so a major of 1 becomes 0x00 followed by
        // 0x01.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        return record;
    }

    private static ScanResult result(BluetoothAdapter adapter, String address, byte[] record, int rssi) throws Exception {
        // parseFromBytes is reached by reflection because ScanRecord does not expose it to app
        // code.
        ScanRecord scanRecord = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, record);
        // The device is looked up on the adapter by address, and the final 0 is the timestamp in
        // nanoseconds.
        return new ScanResult(adapter.getRemoteDevice(address), scanRecord, rssi, 0);
    }

    @Test
    public void beaconsOfTheListedUuidsAreReported() throws Exception {
        // Both location permissions are granted along with Bluetooth scan and connect, so start
        // gets past its permission checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        module.start();
        List<ScanCallback> callbacks = new ArrayList<>();
        // The callback may be registered after start returns, so the shadow's callbacks are polled
        // for up to 3000 ms.
        assertTrue(MapsTestHost.waitFor(() -> {
            callbacks.addAll(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
            return !callbacks.isEmpty();
        }, 3000));

        ScanCallback scan = callbacks.get(0);
        // Only the first UUID is expected back; the second advertisement, from another address,
        // must be left out.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(adapter, "00:11:22:33:44:55",
                iBeacon("7c7734ef-40b3-92a9-6b94-19efb22c8788", 1, 2), -65));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(adapter, "00:11:22:33:44:66",
                iBeacon("11111111-2222-3333-4444-555555555555", 3, 4), -70));

        List<ReadableMap> reported = new ArrayList<>();
        // Events are polled for up to 5000 ms, and each payload is an array of beacon maps that is
        // flattened into reported.
        assertTrue(MapsTestHost.waitFor(() -> {
            for (Object update : host.deviceEvents("beaconScanUpdate")) {
                ReadableArray beacons = (ReadableArray) update;
                for (int i = 0; i < beacons.size(); i++) {
                    reported.add(beacons.getMap(i));
                }
            }
            return !reported.isEmpty();
        }, 5000));
        assertEquals(1, reported.size());
        ReadableMap beacon = reported.get(0);
        // The UUID comes back upper-cased with its dashes, and bssid joins it with major and
        // minor; with an rssi of -65 the proximity must be IBeacon.PROXIMITY_NEAR.
        assertEquals("7C7734EF-40B3-92A9-6B94-19EFB22C8788", beacon.getString("uuid"));
        assertEquals(1, beacon.getInt("major"));
        assertEquals(2, beacon.getInt("minor"));
        assertEquals(-65, beacon.getInt("rssi"));
        assertEquals("7C7734EF-40B3-92A9-6B94-19EFB22C8788-1-2", beacon.getString("bssid"));
        assertEquals(IBeacon.PROXIMITY_NEAR, beacon.getInt("proximity"));
    }

    @Test
    public void withoutLocationPermissionTheScanFails() {
        // No permission is granted in this test, and the failure event is read right after start
        // with no waiting.
        module.start();
        ReadableMap failure = (ReadableMap) host.deviceEvents("beaconScanFail").get(0);
        assertEquals(BeaconError.RNXBeaconErrorTypeLocationDenied.ordinal(), failure.getInt("type"));
    }
}
