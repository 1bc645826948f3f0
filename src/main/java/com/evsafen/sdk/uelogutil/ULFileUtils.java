/*
 * File helpers for the log module. read and write wrap plain UTF-8 file access with
 * EncryptionHelper decryption and encryption, using the Context held by UELogHelper.ctx. The rest
 * read raw text, close streams quietly, copy files, empty files that cannot be deleted and clear
 * directories. The reading methods return "" rather than null, and errors are logged or printed
 * instead of thrown.
 */
package com.evsafen.sdk.uelogutil;

import android.text.TextUtils;

import com.evsafen.sdk.encryption.EncryptionHelper;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.Log;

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

/**
 * @hide
 */
public class ULFileUtils {

    private static final String TAG = "FileUtils";

    /**
     * 读取文件中的数据并解密
     *
     * @param file 要读取的文件
     * @return 字符串内容
     */
    public static String read(File file) {
        // An empty or unreadable file returns "" without calling decrypt.
        String data = readWithNoDecrypt(file);
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        return EncryptionHelper.getInstance(UELogHelper.ctx.context).decrypt(data);
    }

    /**
     * 读取文件中的数据，不解密
     *
     * @param file 要读取的文件
     * @return 字符串内容
     */
    public static String readWithNoDecrypt(File file) {
        if (file == null) {
            return "";
        }
        BufferedSource bufferedSource = null;
        try {
            // The whole file is read into memory as UTF-8, and an empty file also gives "".
            bufferedSource = Okio.buffer(Okio.source(file));
            String result = bufferedSource.readUtf8();
            if (TextUtils.isEmpty(result)) {
                return "";
            } else {
                return result;
            }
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
     * 加密后写入字符串文件
     *
     * @param file 要写入的文件
     * @param data 要写入的数据，加密后写入文件
     */
    public static void write(File file, String data) {
        // A null file or empty data writes nothing, so an existing file keeps its old contents.
        if (file == null || TextUtils.isEmpty(data)) {
            return;
        }
        String result = EncryptionHelper.getInstance(UELogHelper.ctx.context).encrypt(data);
        // If encryption yields empty text, the file is left untouched.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        BufferedSink bufferedSink = null;
        try {
            // Okio.sink(file) truncates the file, so the encrypted text replaces the old contents
            // instead of being appended.
            bufferedSink = Okio.buffer(Okio.sink(file));
            bufferedSink.writeUtf8(result);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file not found", e);
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
        } finally {
            closeQuietly(bufferedSink);
        }
    }

    public static String readStringByFile(String path) {
        return readWithNoDecrypt(new File(path));
    }

    /**
     * Each non-null item is closed in turn. An IOException from one is dropped, and the rest are
     * still closed.
     */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * 尝试删除文件，如果删除不掉，就清空她
     */
    public static void deleteFileSafely(File file) {
        if (file.exists()) {
            // When delete fails, the contents are cleared instead, so the file may remain but is
            // empty.
            boolean isDelByFile = file.delete();
            if (!isDelByFile) {
                // 如果文件无法删除，就清空内容
                makeFileEmpty(file);
            }
        }
    }

    /**
     * 清空文件内容
     */
    public static void makeFileEmpty(File file) {
        FileWriter fileWriter = null;
        try {
            // A FileWriter opened without append truncates the file to zero length. Nothing is
            // written, and the close in finally completes the emptying.
            fileWriter = new FileWriter(file);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            closeQuietly(fileWriter);
        }
    }

    public static void deleteDirWihtFile(File dir) {
        // Deletion is depth-first: files are deleted, subdirectories are handled recursively, and
        // then the directory itself is removed once it is empty.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWihtFile(file); // 递规的方式删除文件夹
        }
        dir.delete();// 删除目录本身
    }

    public static void copyFiles(File fromFile, File toFile) {
        try {
            FileInputStream ins = new FileInputStream(fromFile);
            FileOutputStream out = new FileOutputStream(toFile);
            // The buffer is 1024 * 1024 * 2 = 2,097,152 bytes. A 5 MiB file therefore takes three
            // reads with data, then one read that returns -1.
            byte[] buffer = new byte[1024 * 1024 * 2];
            int len = 0;
            while (true) {
                len = ins.read(buffer);
                // At end of file, read returns -1, and the output is flushed and both streams are
                // closed before returning.
                if (len == -1) {
                    ins.close();
                    out.flush();
                    out.close();
                    return;
                } else {
                    out.write(buffer, 0, len);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only plain files directly inside the directory are deleted. Unlike deleteDirWihtFile,
     * subdirectories and the directory itself are kept.
     */
    public static void delectFileOnDirectory(File directory) {
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return;
        } else {
            for (File file : directory.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }
}
