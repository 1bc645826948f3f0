/*
 * Gzip-compresses a file into a sibling path or a given target, and can delete a file when local
 * log compression is enabled. Failures are logged and not rethrown.
 */
package com.evsafen.sdk.utils;

import com.evsafen.sdk.uelog.UELogHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GZipUtils {

    /**
     * Returns the source path with "_gz" appended, for example "/a/log.txt" gives "/a/log.txt_gz".
     * The path is returned whether or not compression succeeded.
     */
    public static String compress(String sourceFilePath) {

        String targetFilePath = sourceFilePath + "_gz";
        compress(sourceFilePath, targetFilePath);
        return targetFilePath;
    }

    public static void compress(String sourceFilePath, String targetFilePath) {
        GZIPOutputStream out = null;
        FileInputStream in = null;
        try {
            out = new GZIPOutputStream(new FileOutputStream(targetFilePath));
            in = new FileInputStream(sourceFilePath);
            byte[] buffer = new byte[1024 * 2];
            int tmpLen = 0;
            while ((tmpLen = in.read(buffer)) > 0) {
                out.write(buffer, 0, tmpLen);
            }
        } catch (Exception e) {
            Log.e("GZipUtils", "Compress file Failed: ", e);
        } finally {
            GZipUtils.closeSafe(in);
            // Closing the GZIPOutputStream is what writes the gzip trailer. Without this close the
            // target file would be incomplete.
            GZipUtils.closeSafe(out);
        }
    }

    /**
     * Deletes the file only while UELogHelper.sLocalLogEnableCompression is true; otherwise the
     * call has no effect.
     */
    public static void removeCompressFile(String sourceFilePath) {
        if (UELogHelper.sLocalLogEnableCompression) {
            File file = new File(sourceFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }


    public static void closeSafe(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }
}
