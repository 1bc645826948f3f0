/*
 * Checks NetworkManager's BSSID cache against Robolectric's WifiManager shadow. connectTo swaps
 * the connection info under the manager. A read within 20 s returns the cached value, a
 * CONNECTIVITY_ACTION broadcast makes the next read fresh, and moving the main looper's clock past
 * 20 s does the same. LogShopImpl.ENABLE_MOCK_NET is static state shared across tests, so it is
 * reset after each test.
 */
package com.evsafen.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.evsafen.sdk.SdkStart;
import com.evsafen.sdk.utils.LogShopImpl;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/** The network facts: read once, kept for 20 s, read again at once after a connectivity change. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    @After
    public void tearDown() {
        // Runs even when the test fails, so the value set below never carries into another test.
        LogShopImpl.ENABLE_MOCK_NET = "";
    }

    @Test
    public void factsAreKeptFor20sAndDroppedOnANetworkChange() throws Exception {
        Application app = SdkStart.run();
        LogShopImpl.ENABLE_MOCK_NET = "WiFi";
        connectTo(app, "AA:BB:CC:DD:EE:01");
        NetworkManager facts = NetworkManager.getInstance();
        // The BSSID set in upper case reads back in lower case.
        assertEquals("aa:bb:cc:dd:ee:01", facts.getBSSID());

        connectTo(app, "AA:BB:CC:DD:EE:02");
        // The connection changed, but without a broadcast and within 20 s the cached 01 is still
        // returned.
        assertEquals("aa:bb:cc:dd:ee:01", facts.getBSSID());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast to receivers on the main looper, which makes the next read take
        // the current BSSID.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("aa:bb:cc:dd:ee:02", facts.getBSSID());

        connectTo(app, "AA:BB:CC:DD:EE:03");
        // Moving the clock 19 s keeps 02 in the cache. The further 2 s make 21 s, past the 20 s
        // limit, so 03 is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals("aa:bb:cc:dd:ee:02", facts.getBSSID());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("aa:bb:cc:dd:ee:03", facts.getBSSID());
    }

    /**
     * Installs a WifiInfo with the given BSSID as the connection info of the app's WifiManager
     * shadow.
     */
    private static void connectTo(Application app, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }
}
