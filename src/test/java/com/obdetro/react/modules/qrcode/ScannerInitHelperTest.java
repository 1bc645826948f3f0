package com.obdetro.react.modules.qrcode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.SharedPreferenceUtil;
import com.evsafen.standardwormpex.initutils.QUtil;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scanner's part of the app's start: videos a scan session left behind are cleared off the main path. */
@RunWith(RobolectricTestRunner.class)
public class ScannerInitHelperTest {
    @Test
    public void theStartClearsTheScanVideosLeftBehind() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ApplicationUtil.init(application);
        SharedPreferenceUtil.init(application);
        // Where the video capture keeps its videos (fixed when its class is first used).
        Field path = Class.forName("com.obdetro.react.utils.videocapture.UploadVideoStrategy").getDeclaredField("TEMP_VIDEP_PATH");
        path.setAccessible(true);
        File videos = new File((String) path.get(null));
        File left = new File(videos, "1797241507087.gz");
        // mkdirs answers false when the directory already exists, so an existing directory also
        // passes.
        assertTrue(videos.mkdirs() || videos.isDirectory());
        assertTrue(left.createNewFile());

        // onCreate returns before the clearing is done; it happens on a background thread.
        ScannerInitHelper.onCreate(application);
        // Waits up to 5 seconds (500 × 10 ms) for the file to go.
        for (int i = 0; i < 500 && left.exists(); i++) {
            // Other work passing through the background thread, after which it is idle again.
            QUtil.shadowRun(() -> { }, "work");
            Thread.sleep(10);
        }

        assertFalse(left.exists());
    }
}
