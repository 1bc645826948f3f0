package com.obdetro.react.modules.videorecorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.evsafen.sdk.utils.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Files of a recorded video.
 */
public class RecorderUtil {

    /**
     * Saves the video's first frame as a JPEG in the cache folder; its path, or null when the video
     * has no frame to take.
     */
    public static String getThumbPath(Context context, String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable path or unsupported file throws here; the catch below logs it and
            // returns null.
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                return null;
            }
            // The name comes from the video file's name, so a second thumbnail of the same video
            // overwrites the first.
            File thumb = new File(context.getCacheDir(), new File(videoPath).getName() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(thumb)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            return thumb.getAbsolutePath();
        } catch (Exception e) {
            Log.e("RecorderUtil", "thumbnail of " + videoPath, e);
            return null;
        } finally {
            // Release runs on every path, and its own failure is swallowed so it cannot replace
            // the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
