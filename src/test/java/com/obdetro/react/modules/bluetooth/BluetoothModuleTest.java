/*
 * Starts the SDK with SdkSvcStart.run, takes the Bluetooth adapter from BluetoothManager, and
 * drives its state with Robolectric's shadows and ACTION_STATE_CHANGED broadcasts. Each test gets
 * a fresh app, adapter and host through the fields.
 */
package com.obdetro.react.modules.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.evsafen.sdk.SdkSvcStart;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** BluetoothModule turns Bluetooth on for JS, tells its switching and scans for BLE devices. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {
    private final Application app = SdkSvcStart.run();
    private final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private final ModulesTestHost host = new ModulesTestHost();

    /**
     * Broadcasts the new adapter state and idles so the module's receiver handles it.
     */
    private static void stateChanged(Application app, int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void openingResolvesWhenBluetoothComesOnAndRejectsWhenItNeverDoes() {
        // With BLE present and the adapter off, the module has to ask for Bluetooth to come on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(false);
        BluetoothModule module = host.module(BluetoothModule.class);

        Result open = new Result();
        module.checkPermissionAndOpenBluetooth(open);
        ShadowLooper.idleMainLooper();
        // The ON broadcast resolves the pending Result and sends one onBluetoothOn event.
        stateChanged(app, BluetoothAdapter.STATE_ON);
        assertTrue(open.resolved);
        assertEquals(1, host.events("onBluetoothOn").size());

        // This time no state broadcast follows, so after 6 s the request has been rejected with
        // code "3".
        shadowOf(adapter).setEnabled(false);
        Result never = new Result();
        module.checkPermissionAndOpenBluetooth(never);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals("3", never.code);
    }

    @Test
    public void aSecondScanReplacesTheFirst() {
        shadowOf(adapter).setEnabled(true);
        BluetoothModule module = host.module(BluetoothModule.class);
        // The second scan, with no filters, leaves a single scan callback registered instead of
        // two.
        module.startScan(JavaOnlyArray.of(JavaOnlyMap.of("deviceName", "Scale")));
        module.startScan(new JavaOnlyArray());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());

        // stopScan removes that callback.
        module.stopScan();
        assertEquals(0, scanner.getScanCallbacks().size());
    }
}
