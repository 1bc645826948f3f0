package com.obdetro.react.modules.uelog;

import static org.junit.Assert.assertEquals;

import com.evsafen.sdk.SdkSvcStart;
import com.evsafen.sdk.uelog.UELogHelper;
import com.facebook.react.bridge.JavaOnlyMap;
import com.obdetro.react.modules.PackagesTestHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UELogModuleTest {

    /**
     * A log JS sends becomes a UE log record marked with its project (seen by a data collector of
     * the UE log, the last step before its native writer, libxlog, which can't run here).
     */
    @Test
    public void aLogFromJsBecomesAUeLogRecordOfItsProject() throws Exception {
        SdkSvcStart.run();
        // nanoTime makes the page unique, so the collector keeps only this test's record among all
        // UE log records.
        final String page = "homework-" + System.nanoTime();
        // Copy-on-write because the collector may add from another thread while the test polls.
        final List<JSONObject> records = new CopyOnWriteArrayList<>();
        UELogHelper.addUELogDataCollector(record -> {
            if (page.equals(record.optString("page"))) {
                records.add(record);
            }
        });
        PackagesTestHost host = new PackagesTestHost(PackagesTestHost.rnxReactPackage(UELogModule.class));
        UELogModule log = host.module("RNXLogMonitorModule");

        log.sendLog(JavaOnlyMap.of("page", page));
        // The record arrives off the test thread, so this waits up to 100 × 50 ms = 5 s for it.
        for (int i = 0; i < 100 && records.isEmpty(); i++) {
            Thread.sleep(50);
        }
        if (records.isEmpty()) {
            throw new AssertionError("no UE log record of " + page);
        }
        // The project is carried in package_info.project_id.
        assertEquals(PackagesTestHost.PROJECT_ID, records.get(0).getJSONObject("package_info").getString("project_id"));
    }
}
