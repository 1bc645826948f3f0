/*
 * Drives MediaPackage's VideoRecorder and VideoPlayer modules through a PackagesTestHost and the
 * screens they start, checking what reaches the JS callbacks. Each test starts the host, takes the
 * module by name and calls it with Result objects for complete and cancel. It then builds the
 * started activity with Robolectric from the Intent the application recorded. The Config installs
 * ShadowWholeFrameAudioRecord as a shadow. The cancel codes checked are 100 for leaving the
 * recorder, 500 when a player screen is already open, and 404 for a missing or absent URL.
 */
package com.evsafen.sdk.videolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.evsafen.sdk.videolib.activity.VideoPlayActivity;
import com.evsafen.sdk.videolib.activity.VideoRecorderActivity;
import com.evsafen.sdk.videolib.media.recorder.RecordManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.ModulesTestHost.Result;
import com.obdetro.react.modules.PackagesTestHost;
import com.obdetro.react.modules.videorecorder.ShadowWholeFrameAudioRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWholeFrameAudioRecord.class)
public class MediaPackageTest {

    /** VideoRecorder opens the recorder screen; a recording made there comes back to JS. */
    @Test
    public void aVideoRecordedOnTheRecorderScreenReturnsToJs() {
        // start returns the application, which is used to read the next activity it was asked to
        // start.
        Application app = PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(new MediaPackage());
        VideoRecorderModule recorder = host.module("VideoRecorder");
        Result complete = new Result();
        Result cancel = new Result();
        // The call only starts VideoRecorderActivity; the screen is built from that Intent next.
        recorder.openRecordView(JavaOnlyMap.of("maxDuration", 10000), complete, cancel);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoRecorderActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the activity through creation and resume, so the recorder screen's views
        // exist before the button is looked up.
        ActivityController<VideoRecorderActivity> screen = Robolectric.buildActivity(VideoRecorderActivity.class, started).setup();
        View record = recordButton(screen.get());
        // The first click starts recording and the second stops it; stopping is what brings the
        // video map to complete.
        record.performClick();
        assertTrue(RecordManager.getInstance().isRecording());
        record.performClick();

        ReadableMap video = (ReadableMap) complete.args[0];
        assertTrue(video.getString("filePath").endsWith(".mp4"));
        // fileSize is read as a double and is 0 bytes in this run.
        assertEquals("fileSize is the number of bytes", 0.0, video.getDouble("fileSize"), 0);
        assertTrue(video.hasKey("duration"));
        assertTrue(video.hasKey("thumbnail"));
        // After a recording the screen finishes itself and cancel is never called.
        assertTrue(screen.get().isFinishing());
        assertNull(cancel.args);
    }

    /** Leaving the recorder screen cancels with code 100; JS can close it itself. */
    @Test
    public void leavingOrClosingTheRecorderScreenCancels() {
        Application app = PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(new MediaPackage());
        VideoRecorderModule recorder = host.module("VideoRecorder");
        Result complete = new Result();
        Result cancel = new Result();
        // A null options map is accepted.
        recorder.openRecordView(null, complete, cancel);
        ActivityController<VideoRecorderActivity> screen = Robolectric.buildActivity(VideoRecorderActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        // The back press followed by the rest of the lifecycle leads to cancel with code 100.
        assertEquals(100, ((ReadableMap) cancel.args[0]).getInt("code"));

        // The same complete and cancel Results are reused; complete.args stays null because
        // nothing was recorded.
        recorder.openRecordView(null, complete, cancel);
        screen = Robolectric.buildActivity(VideoRecorderActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Result closed = new Result();
        recorder.closeRecordView(closed);
        // closeRecordView finishes the screen through the main looper, so the looper must be idled
        // before checking the call count and isFinishing.
        ShadowLooper.idleMainLooper();
        assertEquals(1, closed.calls);
        assertTrue(screen.get().isFinishing());
        assertNull(complete.args);
    }

    /** VideoPlayer plays a URL on the player screen and answers at its end; what it can't play is refused. */
    @Test
    public void playsAVideoToItsEndAndRefusesWhatItCannotPlay() {
        Application app = PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(new MediaPackage());
        VideoPlayerModule player = host.module("VideoPlayer");
        Result complete = new Result();
        Result cancel = new Result();
        player.openPlayer(JavaOnlyMap.of("url", "https://video.example/lesson.mp4"), complete, cancel);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<VideoPlayActivity> screen = Robolectric.buildActivity(VideoPlayActivity.class, started).setup();
        // The player screen's content view holds the VideoView as its first child.
        VideoView video = (VideoView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://video.example/lesson.mp4", shadowOf(video).getVideoPath());

        Result busy = new Result();
        // A second open while the first screen is showing is refused with 500 on its own cancel
        // Result.
        player.openPlayer(JavaOnlyMap.of("url", "https://video.example/other.mp4"), complete, busy);
        assertEquals(500, ((ReadableMap) busy.args[0]).getInt("code"));

        // Calling the completion listener by hand acts as the end of playback; idling the looper
        // lets the module answer complete and close the screen.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, complete.calls);
        assertTrue("the player screen closes", screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertNull(cancel.args);

        Result noUrl = new Result();
        // An empty map, with no url key, is refused with 404.
        player.openPlayer(new JavaOnlyMap(), complete, noUrl);
        assertEquals(404, ((ReadableMap) noUrl.args[0]).getInt("code"));
        Result missing = new Result();
        // A local path that does not exist also gives 404, with local_video_not_found as msg;
        // neither refusal starts an activity.
        player.openPlayer(JavaOnlyMap.of("url", "/sdcard/none.mp4"), complete, missing);
        assertEquals(404, ((ReadableMap) missing.args[0]).getInt("code"));
        assertEquals(app.getString(com.garronix.multiselectimage.R.string.local_video_not_found),
                ((ReadableMap) missing.args[0]).getString("msg"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static View recordButton(Activity activity) {
        // The recorder layout is the content view's first child and its child at index 1 is taken
        // as the record button, so reordering that layout breaks this lookup.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View button = root.getChildAt(1);
        assertNotNull(button);
        return button;
    }
}
