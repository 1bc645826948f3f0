/*
 * Drives AlarmOPSReporter with a counting strategy and then looks for the resulting alarm among
 * the JSON bodies that StandInServer saved under posted/alarm. The test reports three times and
 * sleeps between the second and third report so that the period ends. It then polls the saved
 * files until one carries this run's key, and checks the alarm's device list and its formatted
 * message.
 */
package com.evsafen.sdk.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.SdkSvcStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmOPSTest {

    /**
     * A counting strategy fires once its period is over with the count at the threshold; the alarm
     * goes to the alarm server at the next send, after an interval set as the config sets it.
     */
    @Test
    public void counterAlarmFiresAfterItsPeriodAndIsSent() throws Exception {
        File server = StandInServer.start();
        SdkSvcStart.run();
        // The send interval is set before any report, so the alarm goes out soon after it fires.
        AlarmOPSSendUtils.getInstance().setSendAlarmIntervalTime(300);
        // Period 300 and threshold 3. The 350 ms sleep below is what ends the period before the
        // third report.
        AlarmOPSStrategy strategy = AlarmOPSStrategy.buildWithParams(300, 3, AlarmOPSStrategy.CalculationType.COUNTER_GREATERTHAN_THRESHOLD);
        // nanoTime makes the key unique, so files left in posted/alarm by earlier runs never
        // match.
        String key = "alarm-" + System.nanoTime();

        // Each report adds 1. The first two return false; the third, after the period, brings the
        // count to 3, which is the threshold, and returns true.
        assertFalse(AlarmOPSReporter.getInstance().report(key, "udid-1", "too many retries", 1, strategy));
        assertFalse("the period is not over", AlarmOPSReporter.getInstance().report(key, "udid-1", "too many retries", 1, strategy));
        Thread.sleep(350);
        assertTrue(AlarmOPSReporter.getInstance().report(key, "udid-1", "too many retries", 1, strategy));

        JSONObject alarm = null;
        // Polls up to 100 times at 100 ms, about 10 s, rescanning every saved file on each pass.
        for (int i = 0; i < 100 && alarm == null; i++) {
            Thread.sleep(100);
            File[] posted = new File(server, "posted/alarm").listFiles();
            // listFiles returns null while the directory does not exist yet, so an empty array
            // stands in for it.
            for (File one : posted == null ? new File[0] : posted) {
                // Only the first element of each body's data array is checked for the key.
                JSONObject sent = new JSONObject(new String(Files.readAllBytes(one.toPath()), StandardCharsets.UTF_8))
                        .getJSONArray("data").getJSONObject(0);
                if (key.equals(sent.getString("alarm_ops_key"))) {
                    alarm = sent.getJSONObject("alarm_ops");
                }
            }
        }
        if (alarm == null) {
            throw new AssertionError("alarm " + key + " was not sent");
        }
        assertEquals("udid-1", alarm.getJSONArray("deviceList").getString(0));
        // The expected message shows the threshold with one decimal (3.0) and the count with two
        // (3.00), followed by the text passed to report.
        assertEquals("周期计次大于阀值：报警阀值 3.0，本次报警值 3.00，too many retries", alarm.getString("message"));
    }
}
