/*
 * Registers a LocalBroadcastManager receiver for one action, sends two broadcasts through
 * BroadcastModule, and checks that only the first arrives and that its params came through as
 * typed extras.
 */
package com.obdetro.react.modules.broadcast;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.obdetro.react.modules.ModulesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** RNXBroadCastManager sends JS's native broadcast to the app's local receivers, with its params as extras. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastModuleTest {
    @Test
    public void nativeBroadcastReachesLocalReceivers() {
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.garronix.school.ORDER_PAID"));

        BroadcastModule module = new ModulesTestHost().module(BroadcastModule.class);
        module.sendNativeBroadcast("com.garronix.school.ORDER_PAID", JavaOnlyMap.of("orderId", "A17", "amount", 12.5));
        // This broadcast has an empty action, which the receiver's filter does not name, so the
        // count must stay at 1.
        module.sendNativeBroadcast("", JavaOnlyMap.of("orderId", "A18"));
        // Idling lets any delivery posted to the main looper run before counting.
        ModulesTestHost.idle();

        assertEquals(1, received.size());
        assertEquals("A17", received.get(0).getStringExtra("orderId"));
        // The amount arrives as a double extra, 12.5, compared with no tolerance.
        assertEquals(12.5, received.get(0).getDoubleExtra("amount", 0), 0);
    }
}
