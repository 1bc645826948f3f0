/*
 * Checks the module against a sticky ACTION_BATTERY_CHANGED broadcast and against none at all,
 * moving the main looper with ShadowLooper instead of waiting.
 */
package com.obdetro.react.modules.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import com.facebook.react.bridge.ReadableMap;
import com.evsafen.sdk.utils.HandlerProvider;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** RNXBatteryManager answers the level and status of the battery, or rejects after a second. */
@RunWith(RobolectricTestRunner.class)
public class BatteryModuleTest {
    @Test
    public void batteryInfoLeavesOtherMainThreadWorkInPlace() {
        AtomicBoolean otherWorkRan = new AtomicBoolean();
        // Unrelated work posted for 2 s on the shared main handler; the check at the end shows the
        // module's handling leaves it queued.
        HandlerProvider.getMainHandler().postDelayed(() -> otherWorkRan.set(true), 2000);
        // Being sticky, this level 64 charging broadcast reaches the module's receiver as soon as
        // it registers.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 64)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        Result info = new Result();
        new ModulesTestHost().module(BatteryModule.class).getBatteryInfo(info);
        // Idling runs the receiver, which resolves the Result.
        ShadowLooper.idleMainLooper();

        assertEquals(64, ((ReadableMap) info.value).getInt("level"));
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, ((ReadableMap) info.value).getInt("status"));
        // Three seconds pass the 2 s delay of the posted work.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(otherWorkRan.get());
    }

    @Test
    public void withoutBatteryNewsItRejectsAfterASecond() {
        Result info = new Result();
        new ModulesTestHost().module(BatteryModule.class).getBatteryInfo(info);
        // 1100 ms is just past the one-second timeout.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("do not get the BatteryInfo", info.message);
        // After the timeout no registered receiver still listens for ACTION_BATTERY_CHANGED.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED));
        }
    }
}
