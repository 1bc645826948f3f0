/*
 * Reads and writes text files, either raw or encrypted through EncryptionHelper with the
 * Application context, and offers copy and delete helpers for files and directories. Read and
 * write errors are logged and become "" or silent returns. Encrypted content from write must be
 * read back with read, and raw content with readWithNoDecrypt.
 */
package com.evsafen.sdk.utils;

import android.text.TextUtils;

import com.evsafen.sdk.encryption.EncryptionHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

//todo: 合并FileUtils和FileUtil
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Reads the raw text first and then returns "" if no Application is available or the text is
     * empty. Otherwise it returns the decrypted text.
     */
    public static String read(File file) {
        String source = readWithNoDecrypt(file);
        if (ApplicationUtil.getApplication() == null) {
            return "";
        }
        if (TextUtils.isEmpty(source)) {
            return "";
        }

        return EncryptionHelper.getInstance(ApplicationUtil.getContext()).decrypt(source);
    }

    /**
     * Returns the raw UTF-8 content, or "" for a null file, empty content or a caught IOException.
     * It has no Application requirement.
     */
    public static String readWithNoDecrypt(File file) {
        if (file == null) {
            return "";
        }
        BufferedSource bufferedSource = null;
        try {
            bufferedSource = Okio.buffer(Okio.source(file));
            String source = bufferedSource.readUtf8();
            if (TextUtils.isEmpty(source)) {
                return "";
            }
            return source;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file not found", e);
            return "";
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
            return "";
        } finally {
            closeQuietly(bufferedSource);
        }
    }

    /**
     * Encrypts plainText and overwrites the file. Nothing is written for a null file, empty text,
     * a missing Application or an empty encryption result.
     */
    public static void write(File file, String plainText) {
        if (file == null) {
            return;
        }
        if (TextUtils.isEmpty(plainText)) {
            return;
        }
        if (ApplicationUtil.getApplication() == null) {
            return;
        }
        String text = EncryptionHelper.getInstance(ApplicationUtil.getContext()).encrypt(plainText);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        BufferedSink bufferedSink = null;
        try {
            bufferedSink = Okio.buffer(Okio.sink(file));
            bufferedSink.writeUtf8(text);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file not found", e);
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
        } finally {
            closeQuietly(bufferedSink);
        }

    }

    /**
     * Takes a path string and returns the file's raw, undecrypted content.
     */
    public static String readStringByFile(String fileName) {
        return readWithNoDecrypt(new File(fileName));
    }

    public static void closeQuietly(Closeable... closeables) {
        if(closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Only acts when the file exists. When delete returns false, the file is truncated to zero
     * length instead.
     */
    public static void deleteFileSafely(File file) {
        if (file.exists()) {
            if (!file.delete()) {
                makeFileEmpty(file);
            }
        }
    }

    public static void makeFileEmpty(File file) {
        FileWriter fw = null;
        try {
            //使用FileWriter打开文件将已经存在的文件清空
            fw = new FileWriter(file);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            closeQuietly(fw);
        }
    }

    /**
     * Removes regular files and subdirectories recursively and then the directory itself. Entries
     * that are neither a file nor a directory are left alone, which makes the final delete fail.
     */
    public static void deleteDirWihtFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;

        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete();
            else if (file.isDirectory())
                deleteDirWihtFile(file);
        }
        dir.delete();
    }

    /**
     * Copies src into dst, creating or truncating dst, in 2 MiB chunks (1024 * 1024 * 2 =
     * 2,097,152 bytes) until read returns -1. Any exception is printed and logged and is not
     * reported to the caller.
     */
    public static void copyFiles(File src, File dst) {
        try {
            FileInputStream fi = new FileInputStream(src);
            FileOutputStream fo = new FileOutputStream(dst);
            byte[] buffer = new byte[1024 * 1024 * 2];
            int i;
            while ((i = fi.read(buffer)) != -1) {
                fo.write(buffer, 0, i);
            }
            fi.close();
            fo.flush();
            fo.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.u(TAG, "copyFiles exception!" + e.getMessage());
        }

    }

    /**
     * Deletes only the regular files directly inside the directory. Subdirectories and the
     * directory itself are kept.
     */
    public static void delectFileOnDirectory(File file) {
        if (file == null || !file.exists() || !file.isDirectory())
            return;
        for (File f : file.listFiles()) {
            if (f.isFile()) {
                f.delete();
            }
        }

    }
}
