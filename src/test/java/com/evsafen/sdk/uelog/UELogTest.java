/*
 * Checks an upload task from the log server from start to finish. The test writes a local log file
 * named for the current second and a log_tasks.json whose task window covers it, then saves one
 * record. It polls StandInServer's posted/logtask-complete files until the task is reported done.
 * Finally it checks the reported device id, the single uploaded file, which must gunzip to the
 * log's bytes, and the removal of the compressed copy.
 */
package com.evsafen.sdk.uelog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.evsafen.sdk.blog.BLog;
import com.evsafen.sdk.SdkSvcStart;
import com.evsafen.sdk.utils.DeviceIdInitHelper;
import com.evsafen.sdk.utils.DeviceInfoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UELogTest {

    /** A task from the log server: the local logs of its time are uploaded, then it is reported done. */
    @Test
    public void uploadTaskSendsTheLocalLogsOfItsTime() throws Exception {
        File server = StandInServer.start();
        Application app = SdkSvcStart.run();
        DeviceIdInitHelper.init(app); // the device_id collector, as the start adds it

        // A rolled local log as libxlog names it: LocalLog<epoch seconds>_<n>.
        long now = System.currentTimeMillis() / 1000;
        // The content includes the current second, so it can be matched to the uploaded file.
        byte[] text = ("local log " + now).getBytes(StandardCharsets.UTF_8);
        File log = new File(BLog.getLocalLogDir(), "LocalLog" + now + "_1.xlog");
        Files.write(log.toPath(), text);
        // nanoTime makes the task id unique, so completion files from earlier runs do not match.
        String taskId = "task-" + System.nanoTime();
        // The window runs from 60 s before to 60 s after now, in milliseconds. For now = 1000,
        // that is 940000 to 1060000, which covers the log's 1000 s.
        Files.write(new File(server, "log_tasks.json").toPath(), new JSONArray().put(new JSONObject().put("taskId", taskId)
                .put("startTime", (now - 60) * 1000).put("endTime", (now + 60) * 1000)).toString().getBytes(StandardCharsets.UTF_8));

        // The first record gives the task query its device.
        UELogHelper.getInstance().saveLog("test", "hello");

        // Polls up to 300 times 100 ms, about 30 s, rescanning every completion file on each pass.
        JSONObject done = null;
        for (int i = 0; i < 300 && done == null; i++) {
            Thread.sleep(100);
            File[] completes = new File(server, "posted/logtask-complete").listFiles();
            for (File one : completes == null ? new File[0] : completes) {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(one.toPath()), StandardCharsets.UTF_8));
                if (taskId.equals(json.optString("taskId"))) {
                    done = json;
                }
            }
        }
        if (done == null) {
            throw new AssertionError("task " + taskId + " was not completed");
        }
        // The task is reported for the synthetic device id.
        assertEquals(DeviceInfoUtils.getSyntheticDeviceID(), done.getString("deviceId"));
        // The completion lists exactly one uploaded file key.
        assertEquals(1, done.getJSONArray("fileKeyList").length());
        // The upload is saved under posted/logtask/<key>/file.
        File uploaded = new File(server, "posted/logtask/" + done.getJSONArray("fileKeyList").getString(0) + "/file");
        byte[] gzipped = Files.readAllBytes(uploaded.toPath());
        // The uploaded bytes are the gzip of the log, so decompressing them gives back the
        // original text.
        assertArrayEquals(text, new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes());
        // The compressed copy is named after the log with _gz appended, and it must be gone after
        // the upload.
        assertFalse("the compressed copy is removed after the upload", new File(log.getPath() + "_gz").exists());
    }
}
