/*
 * A singleton that, after init and startListen, watches the media store's internal and external
 * image tables with observers run on the main looper. Each change queries the newest image in that
 * table. If the image was added within MAX_AGE_SECONDS, its path contains a screenshot keyword and
 * it differs from the last path reported, every listener gets the path.
 */
package com.obdetro.react.modules.screenshot;

import android.app.Application;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;


import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Notices screenshots the user takes: it watches the media store for new images and tells its
 * listeners of each new one whose path names a screenshot.
 */
public class ScreenShotListenManager {
    private static final String TAG = "ScreenShotListenManager";
    private static final ScreenShotListenManager INSTANCE = new ScreenShotListenManager();
    private static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED};
    /**
     * Matched as substrings of the lower-cased path, so each keyword must itself be lower case.
     */
    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot",
            "screen shot", "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap", "截屏"};
    /** An image added longer ago than this (seconds) is not a new screenshot. */
    private static final long MAX_AGE_SECONDS = 10;

    public interface OnScreenShotListener {
        void onShot(String imagePath);
    }

    /**
     * Copy-on-write, so listeners may be added or removed, even from inside onShot, while a
     * notification loop is running.
     */
    private final List<OnScreenShotListener> mListeners = new CopyOnWriteArrayList<>();
    private Application mApplication;
    private ContentObserver mInternalObserver;
    private ContentObserver mExternalObserver;
    /**
     * The last path reported, shared by both observers, so the same path seen through either table
     * is reported once.
     */
    private String mLastPath;

    private ScreenShotListenManager() {
    }

    public static ScreenShotListenManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        mApplication = application;
    }

    public void addListener(OnScreenShotListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(OnScreenShotListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Starts watching once; init must come first.
     */
    public synchronized void startListen() {
        // mExternalObserver doubles as the started flag; together with synchronized, this keeps a
        // second call from registering duplicate observers.
        if (mExternalObserver != null) {
            return;
        }
        // Observer callbacks, and so all listener calls, run on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        mInternalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
        mExternalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);
        mApplication.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, mInternalObserver);
        mApplication.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mExternalObserver);
    }

    private void handleMediaContentChange(Uri contentUri) {
        Cursor cursor = null;
        try {
            cursor = mApplication.getContentResolver().query(contentUri, PROJECTION, null, null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED));
            if (isScreenShot(path, dateAdded) && !path.equals(mLastPath)) {
                // One screenshot changes the store several times; it is told once.
                mLastPath = path;
                for (OnScreenShotListener listener : mListeners) {
                    listener.onShot(path);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing column reported by getColumnIndexOrThrow, is logged
            // and that change is dropped; the cursor is still closed in finally.
            Log.e(TAG, "query " + contentUri + " failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static boolean isScreenShot(String path, long dateAdded) {
        // DATE_ADDED is in seconds, hence the division. Example: with the clock at 1000 s, an
        // image added at 985 s is 15 s old and rejected, while one added at 995 s goes on to the
        // keyword test.
        if (path == null || System.currentTimeMillis() / 1000 - dateAdded > MAX_AGE_SECONDS) {
            return false;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private class MediaObserver extends ContentObserver {
        private final Uri mContentUri;

        MediaObserver(Uri contentUri, Handler handler) {
            super(handler);
            mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            handleMediaContentChange(mContentUri);
        }
    }
}
