/*
 * Checks that entries logged through the Log facade and through LogDog reach a UELog collector,
 * read back by their native_key tag. The test runs the SDK start, registers a queue as a
 * collector, sets the mock network to Wi-Fi and marks WMONITOR_TAG as a key point. tearDown resets
 * both static settings after each test. The next helper drains the queue until the wanted tag
 * turns up, so entries with other tags logged in between are skipped.
 */
package com.evsafen.sdk.utils;

import static org.junit.Assert.assertEquals;

import com.evsafen.sdk.SdkStart;
import com.evsafen.sdk.tool.LocalLogFilter;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.tool.LogTaskInfo;
import com.evsafen.sdk.uelog.UELogHelper;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The logging stack: the Log facade and LogDog's queue both end in UELog, LogDog after its filter and network rule. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @After
    public void tearDown() {
        LogShopImpl.ENABLE_MOCK_NET = "";
        LocalLogFilter.getInstance().setKeyPointMap(new HashMap<>());
    }

    @Test
    public void facadeAndLogDogEntriesReachUELog() throws Exception {
        SdkStart.run();
        BlockingQueue<JSONObject> entries = new LinkedBlockingQueue<>();
        // offer never blocks on an unbounded LinkedBlockingQueue, so the collector adds each entry
        // without holding up the logging side; next reads them with a timeout.
        UELogHelper.addUELogDataCollector(entries::offer);
        // The on-device network switch: LogDog's default rule lets entries through on Wi-Fi.
        LogShopImpl.ENABLE_MOCK_NET = "WiFi";
        HashMap<String, Boolean> keyPoints = new HashMap<>();
        keyPoints.put(LocalLogFilter.WMONITOR_TAG, true);
        LocalLogFilter.getInstance().setKeyPointMap(keyPoints);

        Log.u("LogTest", "through the facade");
        assertEquals("through the facade", next(entries, "LogTest"));

        LogDog.u(LocalLogFilter.WMONITOR_TAG, "{\"metricName\":\"m\",\"value\":3}");
        // For the monitor tag the JSON metric is rewritten: metricName m and value 3 come back as
        // the string name:m,v:3.
        assertEquals("name:m,v:3", next(entries, LocalLogFilter.WMONITOR_TAG));

        // An entry limited to MOBLIE_TYPE is held back under Wi-Fi, so the next LogTest entry the
        // queue yields is the one logged on the following line.
        LogDog.u("LogTest", "mobile only", LogTaskInfo.MOBLIE_TYPE);
        LogDog.u("LogTest", "any network");
        assertEquals("any network", next(entries, "LogTest"));
    }

    /** The value of the next entry with this tag. */
    private static String next(BlockingQueue<JSONObject> entries, String tag) throws InterruptedException {
        // Each poll waits up to 5 seconds, and a timeout gives null, which ends the loop; next
        // then returns null and the assertEquals fails.
        for (JSONObject entry; (entry = entries.poll(5, TimeUnit.SECONDS)) != null; ) {
            // optString gives an empty string for a missing key, so entries without native_key
            // never match a non-empty tag.
            if (tag.equals(entry.optString("native_key"))) {
                return entry.optString("native_value");
            }
        }
        return null;
    }
}
