// Stand-in for the vendored MediaCodec video compressor: writes the video to the target unchanged at every quality.
package com.obdetro.react.modules.file.videocompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Every quality level runs the same byte copy, which calls onStart, then onProgress after each
 * buffer, then onSuccess, or instead onFail when opening, reading or writing throws.
 */
public class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    public static void compressVideoHigh(String srcPath, String destPath, CompressListener listener) {
        compress(srcPath, destPath, listener);
    }

    public static void compressVideoMedium(String srcPath, String destPath, CompressListener listener) {
        compress(srcPath, destPath, listener);
    }

    public static void compressVideoLow(String srcPath, String destPath, CompressListener listener) {
        compress(srcPath, destPath, listener);
    }

    /**
     * Runs on the calling thread; progress is told in percent of the source's bytes.
     */
    private static void compress(String srcPath, String destPath, CompressListener listener) {
        listener.onStart();
        File src = new File(srcPath);
        long total = Math.max(1, src.length());
        long done = 0;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                listener.onProgress(100f * done / total);
            }
        } catch (IOException e) {
            listener.onFail();
            return;
        }
        listener.onSuccess();
    }
}
