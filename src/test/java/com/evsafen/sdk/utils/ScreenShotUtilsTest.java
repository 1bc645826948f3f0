/*
 * Checks ScreenShotUtils on a laid-out view, and the result hook of ScreenShotTools. The capture
 * is started, the main looper is idled so the posted drawing runs, and a latch waits for the
 * callback that reports the saved PNG in the requested folder. The decoded file must have the
 * view's measured size. The second test only needs onActivityResult to return without throwing.
 */
package com.evsafen.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.evsafen.sdk.SdkStart;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A view's screenshot is drawn on the main thread and saved as a PNG in the folder asked for. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShotUtilsTest {

    @Test
    public void viewScreenshotIsSavedToTheCacheFolder() throws Exception {
        Application app = SdkStart.run();
        View view = new View(app);
        view.setBackgroundColor(Color.RED);
        // Exact 40 by 30 measure specs followed by layout give the view a real size; an unmeasured
        // view would have nothing to draw.
        view.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 40, 30);
        File folder = new File(app.getCacheDir(), "shots");
        CountDownLatch saved = new CountDownLatch(1);
        // The single-element array lets the anonymous callback hand the path back to the test.
        String[] path = new String[1];
        ScreenShotUtils.takeViewScreenShot(view, null, ScreenShotTools.SavePosition.OnlyCache, folder.getPath(),
                new ScreenShotUtils.ScreenShotCallBack() {
                    @Override
                    public void onSuccess(String imgPath) {
                        path[0] = imgPath;
                        saved.countDown();
                    }

                    @Override
                    public void onError(ScreenShotTools.ErrorCode errorCode, String errorMsg, Exception e) {
                        // onError also releases the latch, so a failed capture ends the wait at
                        // once rather than after 10 seconds.
                        saved.countDown();
                    }
                });
        // The looper is idled before await because the drawing runs as a posted main-looper task
        // and the test thread would otherwise just wait.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(saved.await(10, TimeUnit.SECONDS));
        // The callback passes a URI string, and its path part is the file on disk.
        File file = new File(Uri.parse(path[0]).getPath());
        assertEquals(folder, file.getParentFile());
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
    }

    /** A capture grant that arrives before any phone capture began in this process is ignored. */
    @Test
    public void captureGrantWithoutAStartedCaptureIsIgnored() throws Exception {
        SdkStart.run();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A grant arrives here while no capture has been started in the process. The test passes
        // if the call returns without throwing.
        ScreenShotTools.onActivityResult(activity, 20001, Activity.RESULT_OK, new Intent());
    }
}
