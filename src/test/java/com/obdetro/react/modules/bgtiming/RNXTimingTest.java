/*
 * Creates and deletes timers on the module and reads which ids reached JS from the host's recorded
 * JS calls. Time moves forward by idling the main looper and then sleeping briefly. The loops poll
 * until enough ids have arrived, stopping after ten steps.
 */
package com.obdetro.react.modules.bgtiming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.modules.ModulesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** RNXTiming fires JS timers from the native-modules thread through the RN 0.63 JSTimers module. */
@RunWith(RobolectricTestRunner.class)
public class RNXTimingTest {
    private final ModulesTestHost host = new ModulesTestHost();

    /**
     * Flattens every recorded call into the ids passed to JSTimers.callTimers; any other JS call
     * fails the test.
     */
    private List<Object> firedIds() {
        List<Object> ids = new ArrayList<>();
        for (Object[] call : host.jsCalls) {
            assertEquals("JSTimers", call[0]);
            assertEquals("callTimers", call[1]);
            ids.addAll(((ReadableArray) call[2]).toArrayList());
        }
        return ids;
    }

    private static void advance(long ms) throws InterruptedException {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        // The short sleep leaves time for work on another thread to record its JS call after the
        // looper advances.
        Thread.sleep(50);
    }

    @Test
    public void timersFireOnTimeAndDeletedOnesDoNot() throws Exception {
        RNXTiming timing = host.module(RNXTiming.class);
        double now = System.currentTimeMillis();
        timing.createTimer(1, 0, now, false);
        timing.createTimer(2, 100, now, false);
        timing.createTimer(3, 200, now, false);
        timing.deleteTimer(3);
        // The zero-delay timer has already fired before any time passes; timer 3 was deleted long
        // before its 200 ms were up.
        assertEquals(1, firedIds().size());

        for (int i = 0; i < 10 && firedIds().size() < 2; i++) {
            advance(50);
        }
        // Another 300 ms takes the clock past timer 3's 200 ms, so still seeing only two ids shows
        // that the delete held.
        advance(300);
        assertEquals(2, firedIds().size());
        // The ids are compared as 1.0 and 2.0 because the recorded arrays hold them as doubles.
        assertTrue(firedIds().contains(1.0) && firedIds().contains(2.0));
    }

    @Test
    public void aRepeatingZeroIntervalTimerKeepsFiring() throws Exception {
        RNXTiming timing = host.module(RNXTiming.class);
        // A repeating timer with a zero interval must fire again on later ticks, not just once.
        timing.createTimer(4, 0, System.currentTimeMillis(), true);
        for (int i = 0; i < 10 && firedIds().size() < 2; i++) {
            advance(50);
        }
        // The delete runs on the native-modules queue thread, the thread the timers fire from.
        host.context.runOnNativeModulesQueueThread(() -> timing.deleteTimer(4));
        assertTrue(firedIds().size() >= 2);
    }
}
