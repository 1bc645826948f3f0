package com.evsafen.sdk.cutandroll;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evsafen.sdk.SdkSvcStart;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CutAndRollTest {

    /** With a UE log implementation other than BLOG stored by the config, errors go to the encrypted store and read back. */
    @Test
    public void errorIsStoredAndReadBackWhenTheConfigLeavesBlog() throws Exception {
        // Written before the start so UELogHelper.init finds a non-BLOG implementation; commit is
        // synchronous, so the value is stored first.
        RuntimeEnvironment.getApplication().getSharedPreferences("UELogHelper", Context.MODE_PRIVATE)
                .edit().putString("implName", "OLD_LOG").commit();
        SdkSvcStart.run();
        // A unique marker keeps this error apart from errors stored earlier.
        String marker = "boom-" + System.nanoTime();
        CRErrorHelper.createHelper().saveErrorWithNative(marker);
        // Closes the file being written, so it can be read for sending.
        CRErrorHelper.createHelper().saveForce();

        JSONArray logs = null;
        // The store is written off this thread, so reading polls for up to 10 s.
        for (int i = 0; i < 100 && logs == null; i++) {
            Thread.sleep(100);
            logs = CRErrorHelper.createHelper().getJsonLogs(1);
        }
        assertNotNull("the error was stored", logs);
        assertTrue(logs.toString(), logs.getJSONObject(0).toString().contains(marker));
    }
}
