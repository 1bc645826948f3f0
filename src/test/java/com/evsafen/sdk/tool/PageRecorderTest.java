/*
 * Checks that the page recorder logs a page's start and stop. The test starts the SDK and collects
 * UE log entries. It runs an Activity through setup and then stop, and takes the first two
 * page_state_change_info details in order. The first must be "actived" and the second "deactived",
 * both with the same objectToken, and the stop must carry vcName and a non-negative duration.
 */
package com.evsafen.sdk.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evsafen.sdk.SdkStart;
import com.evsafen.sdk.uelog.UELogHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The page recorder logs each page's start and stop, the stop with the time the page was shown. */
@RunWith(RobolectricTestRunner.class)
public class PageRecorderTest {

    @Test
    public void pageStartAndStopAreLogged() throws Exception {
        SdkStart.run();
        BlockingQueue<JSONObject> entries = new LinkedBlockingQueue<>();
        UELogHelper.addUELogDataCollector(entries::offer);
        // setup takes the activity through create, start and resume. The stop below produces the
        // second entry.
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        page.stop();

        // Entries are read in arrival order, so the start entry comes first.
        JSONObject started = nextPageState(entries);
        JSONObject stopped = nextPageState(entries);
        assertEquals("actived", started.getString("state"));
        assertEquals("deactived", stopped.getString("state"));
        // The same objectToken ties the stop entry to the start entry of the same page.
        assertEquals(started.getString("objectToken"), stopped.getString("objectToken"));
        assertEquals("Activity", stopped.getString("vcName"));
        // Only checks that the duration is non-negative, since the test does not control how much
        // time passes.
        assertTrue(stopped.getLong("duration") >= 0);
    }

    /**
     * Skips entries whose key is not page_state_change_info or whose detail lacks vcName. If 5 s
     * pass with no entry, the search ends and the test fails.
     */
    private static JSONObject nextPageState(BlockingQueue<JSONObject> entries) throws Exception {
        for (JSONObject entry; (entry = entries.poll(5, TimeUnit.SECONDS)) != null; ) {
            if ("fe_mobile.page_state_change_info".equals(entry.optString("entry_key"))
                    && entry.getJSONObject("entry_detail").has("vcName")) {
                return entry.getJSONObject("entry_detail");
            }
        }
        throw new AssertionError("no page state entry");
    }
}
