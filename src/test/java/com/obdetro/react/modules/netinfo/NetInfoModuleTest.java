/*
 * Sets the shadow ConnectivityManager's active network and sends CONNECTIVITY_ACTION broadcasts.
 * It checks NetInfoModule's reply to getCurrentConnectivity and the networkStatusDidChange events.
 * Two broadcasts of the same state give one event, so a repeated state is not told twice. After
 * onCatalystInstanceDestroy, a change gives no event.
 */
package com.obdetro.react.modules.netinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

/** NetInfo tells the connection type on request and each change of it as networkStatusDidChange. */
@RunWith(RobolectricTestRunner.class)
public class NetInfoModuleTest {
    /** A connected network as the device describes it, with its type name. */
    private static NetworkInfo network(int type, String typeName) {
        // A connected network of the given type, with subtype 0 and available set to true.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // The type name is set by reflection; the module reports it as network_info.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    @Test
    public void connectionTypeAndItsChanges() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before the module is built, so the first query sees WIFI.
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
        ModulesTestHost host = new ModulesTestHost();
        NetInfoModule netInfo = host.module(NetInfoModule.class);

        Result current = new Result();
        netInfo.getCurrentConnectivity(current);
        assertEquals("WIFI", ((ReadableMap) current.value).getString("network_info"));

        // With no active network the module reports NONE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so the broadcasts reach their receivers before counting.
        ModulesTestHost.idle();
        assertEquals(1, host.events("networkStatusDidChange").size());
        assertEquals("NONE", ((ReadableMap) host.events("networkStatusDidChange").get(0)).getString("network_info"));

        netInfo.onCatalystInstanceDestroy();
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ModulesTestHost.idle();
        // A new MOBILE state after destroy adds no event, so the count stays 1.
        assertEquals(1, host.events("networkStatusDidChange").size());
    }
}
