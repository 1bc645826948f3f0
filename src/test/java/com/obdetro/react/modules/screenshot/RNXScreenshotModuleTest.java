/*
 * Tests screenshot detection from media-store change to JS event. A test content provider
 * registered under the MediaStore authority answers every query with one row, and mediaAdded sets
 * that row and fires a change on the external images URI. ScreenShotListenManager observes that
 * URI, and RNXScreenshotModule turns a new screenshot into an onScreenShot event that
 * ModulesTestHost collects.
 */
package com.obdetro.react.modules.screenshot;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.ModulesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ScreenShotListenManager, started as the app's start starts it, notices a new screenshot in the
 * media store, and RNXScreenshotManager tells JS of it once as onScreenShot.
 */
@RunWith(RobolectricTestRunner.class)
public class RNXScreenshotModuleTest {
    /** The media store: the newest image is the last one added. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Holds the one row every query returns: a path, then a time in seconds. It is static so
         * mediaAdded can set it, and it stays set from one test to the next.
         */
        static Object[] sNewest;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes its column names from the caller's projection. The row has two
            // values, so it fits only a two-column projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(sNewest);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void mediaAdded(Application app, String path, long secondsAgo) {
        // The time is in epoch seconds. With secondsAgo set to 60, the row looks a minute old.
        MediaProvider.sNewest = new Object[]{path, System.currentTimeMillis() / 1000 - secondsAgo};
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // Lets the content observer's callback and the event dispatch run before the next change
        // overwrites the row.
        ModulesTestHost.idle();
    }

    @Test
    public void aNewScreenshotIsToldOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ScreenShotListenManager.getInstance().init(app);
        ScreenShotListenManager.getInstance().startListen();
        ModulesTestHost host = new ModulesTestHost();
        host.module(RNXScreenshotModule.class);

        String shot = "/sdcard/Pictures/Screenshots/Screenshot_20261214.png";
        mediaAdded(app, shot, 0);
        // Of these four changes, only the first may be told. The repeat is the same screenshot,
        // the camera image is not under a screenshot path, and the last screenshot is 60 seconds
        // old.
        mediaAdded(app, shot, 0);
        mediaAdded(app, "/sdcard/DCIM/Camera/IMG_1.jpg", 0);
        mediaAdded(app, "/sdcard/Pictures/Screenshots/Screenshot_old.png", 60);

        assertEquals(1, host.events("onScreenShot").size());
        assertEquals(shot, ((ReadableMap) host.events("onScreenShot").get(0)).getString("path"));
    }
}
