/*
 * Deletes older files from a directory while keeping the newest ones, through one shared instance.
 * deleteFileByTime only posts the work to the handler returned by
 * HandlerProvider.getShadowHandler(). The posted task lists the directory's files accepted by the
 * predicate, sorts them by last-modified time and deletes every file after the first retainNumber.
 * Exceptions during that work are caught and logged, so callers get neither a result nor an error
 * back.
 */
package com.obdetro.react.modules.imageuploader;

import android.util.Log;

import com.facebook.common.internal.Predicate;
import com.evsafen.sdk.utils.HandlerProvider;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ImageFileHandle {
    private final static String TAG = "ImageFileHandle";
    private static final ImageFileHandle ourInstance = new ImageFileHandle();

    public static ImageFileHandle getInstance() {
        return ourInstance;
    }

    private ImageFileHandle() {
    }

    public void deleteFileByTime(final File mainFile, final int retainNumber, final Predicate<File> predicate) {
        HandlerProvider.getShadowHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "startTime:" + System.currentTimeMillis());
                try {
                    deleteFileByTimeInThread(mainFile, retainNumber, predicate);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                Log.d(TAG, "endTime:" + System.currentTimeMillis());

            }
        });
    }

    private void deleteFileByTimeInThread(File mainFile, int retainNumber, final Predicate<File> predicate) {
        // A null or non-directory mainFile makes the task do nothing.
        if (mainFile != null && mainFile.isDirectory()) {
            File[] files = mainFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // A null predicate rejects every file, so nothing is listed and nothing is
                    // deleted.
                    if (predicate != null && predicate.apply(pathname)) {
                        return true;
                    }
                    return false;
                }
            });
            // listFiles returns null when the directory cannot be read, and the task then stops.
            if (files == null) return;
            // newest first, so the first retainNumber files are kept
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    if (o1.lastModified() > o2.lastModified()) {
                        return -1;
                    } else if (o1.lastModified() == o2.lastModified()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
            List<File> fileList = Arrays.asList(files);
            // Negative counts are clamped to zero, which deletes every matching file. For example,
            // 5 matches with retainNumber 2 delete the 3 oldest, and retainNumber 7 deletes none.
            if (retainNumber < 0) retainNumber = 0;
            for (int i = retainNumber; i < fileList.size(); i++) {
                fileList.get(i).delete();
            }
        }
    }
}
