/*
 * Tests the view manager registered as RNXVideoRecordViewManager. Its VideoView carries a
 * RecordManager in its tag, and each command is queued as a UI block whose Result is filled only
 * when runUIBlocks runs it. One test records from start to a saved stop. The other queues commands
 * the recording's state forbids and checks each refusal code and the recorder's state.
 */
package com.obdetro.react.modules.videorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.VideoView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.ModulesTestHost.Result;
import com.obdetro.react.modules.PackagesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The shadow replaces AudioRecord's minimum-buffer query for every test in this class, so the
 * recorder's microphone can be set up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWholeFrameAudioRecord.class)
public class RecordViewManagerTest {

    /** JS records from the view's camera: start, then stop with save gives the file and its facts. */
    @Test
    public void recordsAVideoFromStartToStopWithSave() {
        PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(new RecordPackage());
        RecordViewManager manager = host.module("RNXVideoRecordViewManager");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoView view = (VideoView) host.view("RNXVideoRecordViewManager", activity);
        // The tag is filled when the view is created, so a null tag means no recorder could be
        // made for the view.
        assertNotNull("a recorder for the view (camera and microphone there)", view.getTag());

        Result started = new Result();
        manager.startRecording(view.getId(), started);
        // Runs the queued start command. Before this call, started holds nothing.
        host.runUIBlocks();
        assertEquals("succ", started.value);
        assertTrue(((RecordManager) view.getTag()).isRecording());

        Result stopped = new Result();
        // With save set to true, the file is kept and the answer's data map holds its path,
        // duration and size. The last flag is passed as false.
        manager.stopRecordingWithSave(view.getId(), true, false, stopped);
        host.runUIBlocks();
        ReadableMap data = ((ReadableMap) stopped.value).getMap("data");
        assertTrue(data.getString("filePath").endsWith(".mp4"));
        // Only the existence of the output file's parent folder is checked, not the file itself.
        assertTrue(new File(data.getString("filePath")).getParentFile().isDirectory());
        assertTrue(data.hasKey("duration"));
        assertTrue(data.hasKey("fileSize"));
        assertFalse(((RecordManager) view.getTag()).isRecording());
    }

    /** What the recording's state doesn't allow is refused with its code, and changes nothing. */
    @Test
    public void refusesWhatTheRecordingStateDoesNotAllow() {
        PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(new RecordPackage());
        RecordViewManager manager = host.module("RNXVideoRecordViewManager");
        VideoView view = (VideoView) host.view("RNXVideoRecordViewManager", Robolectric.buildActivity(Activity.class).setup().get());
        RecordManager recorder = (RecordManager) view.getTag();

        // All five commands are queued before a single runUIBlocks, so they run in this order: a
        // stop with nothing recording, a resolution with no height, a start, a second start, and a
        // pause.
        Result stopFirst = new Result();
        manager.stopRecordingWithSave(view.getId(), true, false, stopFirst);
        JavaOnlyMap widthOnly = new JavaOnlyMap();
        widthOnly.putInt("width", 640);
        Result resolution = new Result();
        manager.setVideoResolution(view.getId(), widthOnly, resolution);
        Result start = new Result();
        manager.startRecording(view.getId(), start);
        Result startAgain = new Result();
        manager.startRecording(view.getId(), startAgain);
        Result pause = new Result();
        manager.pauseRecording(view.getId(), pause);
        host.runUIBlocks();
        assertEquals("1002", stopFirst.code);
        // A map that gives only a width is refused with 1001.
        assertEquals("1001", resolution.code);
        assertEquals("succ", start.value);
        assertEquals("1002", startAgain.code);
        assertEquals("1003", pause.code);
        // Each refusal leaves the recording as it was, so the one accepted start still holds.
        assertTrue("still recording", recorder.isRecording());

        Result discard = new Result();
        // With save set to false, the recording is discarded and the answer is a plain "succ" with
        // no data map.
        manager.stopRecordingWithSave(view.getId(), false, false, discard);
        host.runUIBlocks();
        assertEquals("not saved: nothing to report", "succ", discard.value);
        assertFalse(recorder.isRecording());
    }
}
