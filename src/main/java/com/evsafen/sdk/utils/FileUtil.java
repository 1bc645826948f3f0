/*
 * Reads, writes, copies, moves, measures and deletes files for the SDK, using Okio for stream I/O.
 * Text comes in an encrypted pair, where write encrypts and read decrypts through EncryptionHelper
 * built from the current Application, plus variants that handle raw text. Content written by one
 * mode must be read back with the matching one. Caught I/O failures are logged and become empty
 * strings, false or silent returns rather than exceptions. Delete helpers either fall back to
 * truncating a file or walk directories depth-first, so that children go before their parent.
 */
package com.evsafen.sdk.utils;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.evsafen.sdk.encryption.EncryptionHelper;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class FileUtil {

    private static final String TAG = "FileUtil";

    public static final String FILE_TYPE_CACHE = "cache";

    public static final String FILE_TYPE_DATA = "data";

    /**
     * Returns the decrypted file content, or "" when the file is null, no Application is
     * available, the content is empty, or reading fails.
     */
    public static String read(File file) {
        if (file == null) {
            return "";
        }
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            return "";
        }
        BufferedSource bufferedSource = null;
        try {
            // Okio.source throws FileNotFoundException for a missing file, which the first catch
            // turns into "".
            bufferedSource = Okio.buffer(Okio.source(file));
            String source = bufferedSource.readUtf8();
            // Empty content is returned as "" without calling decrypt.
            if (TextUtils.isEmpty(source)) {
                return "";
            }
            return EncryptionHelper.getInstance(application).decrypt(source);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file not found", e);
            return "";
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
            return "";
        } finally {
            // Runs on every exit path, including the early returns inside the try, so the source
            // is always released.
            closeQuietly(bufferedSource);
        }
    }

    /**
     * Returns the raw UTF-8 content. It still returns "" when no Application is available, even
     * though the text is not decrypted.
     */
    public static String readWithoutDecrypt(File file) {
        if (file == null) {
            return "";
        }
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            return "";
        }
        BufferedSource bufferedSource = null;
        try {
            bufferedSource = Okio.buffer(Okio.source(file));
            return bufferedSource.readUtf8();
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
     * Encrypts plainText and overwrites the file with it. Nothing is written for a null file,
     * empty text, a missing Application or an empty encryption result, and the caller gets no
     * signal in any of these cases.
     */
    public static void write(File file, String plainText) {
        if (file == null) {
            return;
        }
        if (TextUtils.isEmpty(plainText)) {
            return;
        }
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            return;
        }
        String text = EncryptionHelper.getInstance(application).encrypt(plainText);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        BufferedSink sink = null;
        try {
            // Okio.sink opens the file in truncating mode, so any earlier content is replaced
            // rather than appended to.
            sink = Okio.buffer(Okio.sink(file));
            sink.writeUtf8(text);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file not found", e);
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
        } finally {
            closeQuietly(sink);
        }

    }

    /**
     * Writes plainText as-is, without encryption. When cancel is true the text is appended to the
     * end of the file; when it is false the file is overwritten. Returns false for a null file,
     * empty text, a missing Application or a caught IOException.
     */
    public static boolean writeWithResult(File file, String plainText, boolean cancel) {
        if (file == null || TextUtils.isEmpty(plainText)) {
            return false;
        }
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            return false;
        }
        BufferedSink sink = null;
        try {
            sink = cancel ? Okio.buffer(Okio.appendingSink(file)) : Okio.buffer(Okio.sink(file));
            sink.writeUtf8(plainText);
            // The finally block's close runs after this return value has been chosen. Any error
            // raised by that close is swallowed by closeQuietly.
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file not found", e);
            return false;
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
            return false;
        } finally {
            closeQuietly(sink);
        }
    }

    /**
     * Closes each non-null argument in order and ignores any IOException, so one failed close does
     * not stop the rest. A null array or null elements are skipped.
     */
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


    //先删除，再清空确保删除
    public static void deleteFileSafely(File file) {
        // The file must be non-null. When delete returns false, the file is truncated to zero
        // length so its old content cannot be read back.
        if (!file.delete()) {
            makeFileEmpty(file);
        }
    }

    /**
     * Renames the file to its path plus the current millisecond count, for example "/x/a.dat" plus
     * 12345 gives "/x/a.dat12345", and then deletes the renamed file.
     */
    public static boolean deleteFileSafelyWithResult(File file) {
        File renameFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
        // The result of the rename is not checked. If the rename fails, renameFile does not exist,
        // delete returns false, and the method reports false.
        file.renameTo(renameFile);
        if (renameFile.delete()) {
            return true;
        }
        return false;
    }

    /**
     * Opening a FileWriter in its default non-append mode truncates an existing file to zero
     * bytes, or creates the file if it is missing. Nothing is written before it is closed.
     */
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
     * Deletes a file, or a directory tree bottom-up, because File.delete fails on a directory that
     * still has entries. A null or missing path is ignored.
     */
    public static void deleteFileRecursive(File dirFile) {
        if (dirFile == null || !dirFile.exists()) {
            return;
        }
        if (!dirFile.isDirectory()) {
            dirFile.delete();
            return;
        }
        // listFiles returns null on an I/O error. That case is handled like an empty directory,
        // and only the directory itself is deleted.
        File[] files = dirFile.listFiles();
        if (files == null || files.length == 0) {
            dirFile.delete();
            return;
        }
        for (File file2 : files) {
            deleteFileRecursive(file2);
        }
        // This succeeds only if every child was removed by the recursive calls above.
        dirFile.delete();
    }

    /**
     * getCacheDirectory:根据Type获取目录
     */
    public static String getDirectory(Context context, String type) {
        // A null, empty or unknown type resolves to the cache directory. Only FILE_TYPE_DATA
        // selects the app's internal files directory.
        if (TextUtils.isEmpty(type)) {
            return getCacheDir(context);
        }
        switch (type) {
            case FILE_TYPE_CACHE:
                return getCacheDir(context);
            case FILE_TYPE_DATA:
                return context.getFilesDir().getAbsolutePath();
            default:
                return getCacheDir(context);
        }

    }

    /**
     * Prefers the external cache directory and falls back to internal cache when
     * getExternalCacheDir returns null, for example when shared storage is unavailable.
     */
    private static String getCacheDir(Context context) {
        File cacheDir = context.getExternalCacheDir();

        if (null == cacheDir) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir.getAbsolutePath();

    }

    /**
     * Collects the names of the directory's direct entries only, without recursion. A null path, a
     * missing path or a non-directory gives an immutable empty set.
     */
    public static Set<String> getDirFileNameSet(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            Set<String> fileNameSet = new HashSet<>();
            for (File file : files) {
                fileNameSet.add(file.getName());
            }
            return fileNameSet;
        }
        return Collections.emptySet();
    }


    /**
     * Copies the bytes of a regular file into toFile, creating or truncating it. Returns false if
     * either side is a directory or an IOException occurs. Both arguments must be non-null,
     * because the null check is not part of the catch.
     */
    public static boolean copyFileTo(File sourceFile, File toFile) {
        BufferedSink bufferedSink = null;
        try {
            if (sourceFile.isDirectory() || toFile.isDirectory()) {
                return false;
            }
            bufferedSink = Okio.buffer(Okio.sink(new BufferedOutputStream(new FileOutputStream(toFile))));
            // Writes exactly sourceFile.length() bytes. Okio throws EOFException if the source
            // yields fewer bytes, for example when the file shrank during the copy, and that
            // exception is caught as an IOException.
            bufferedSink.write(Okio.source(sourceFile), sourceFile.length());
            bufferedSink.flush();
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (bufferedSink != null) {
                try {
                    bufferedSink.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return false;
    }

    /**
     * Moves a file by copying and then deleting. The source is kept when the copy fails, and the
     * elapsed milliseconds are logged at error level.
     */
    public static boolean moveFileTo(File sourceFile, File toFile) {
        long t = System.currentTimeMillis();
        if (copyFileTo(sourceFile, toFile)) {
            // If delete fails, deleteFileSafely leaves an empty source file behind while the
            // method still returns true.
            deleteFileSafely(sourceFile);
            Log.e("FileUtil", "move time: " + (System.currentTimeMillis() - t));
            return true;
        }
        return false;
    }

    /**
     * 取得文件大小
     */
    public static long getFileSize(File f) throws Exception {
        // A missing file gives 0, since File.length would also give 0 for it, with a log line
        // added.
        long size = 0;
        if (f.exists()) {
            size = f.length();
        } else {
            Log.e(TAG, "获取文件大小不存在!");
        }
        return size;
    }

    /**
     * 取得文件夹大小
     */
    public static long getFileSizes(File f) throws Exception {
        // Sums the lengths of regular files recursively and does not count directory entries
        // themselves. For example, a.txt of 10 bytes plus sub/b.txt of 5 bytes gives 15.
        long size = 0;
        if (f.isDirectory()) {
            File flist[] = f.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFileSizes(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        } else {
            size = f.length();
        }
        return size;
    }

    /**
     * 递归删除过期文件
     *
     * @param dirFile
     * @param expireMillis            过期时间戳，早于这个时间戳的都会被删除
     * @param skipDeleteSuffixes      需要保护的文件名后缀列表，对于这些后缀的文件名不进行删除
     * @param shallBeDeletedSuffixes  需要删除的文件名后缀列表,
     */
    public static void deleteFileRecursiveWithExpireTime(File dirFile, long expireMillis,
                                                         Collection<String> skipDeleteSuffixes, Collection<String> shallBeDeletedSuffixes) {
        // Deletes, depth-first, the paths that canDelete accepts. A rejected directory keeps its
        // whole subtree.
        if (dirFile == null || !dirFile.exists()) {
            return;
        }
        if (!canDelete(dirFile, expireMillis, skipDeleteSuffixes, shallBeDeletedSuffixes)) {
            return;
        }
        // A regular file that passed canDelete is removed here; a directory goes on to have its
        // children checked one by one.
        if (!dirFile.isDirectory()) {
            dirFile.delete();
            return;
        }

        File[] files = dirFile.listFiles();
        if (files == null || files.length == 0) {
            dirFile.delete();
            return;
        }
        for (File file2 : files) {
            deleteFileRecursiveWithExpireTime(file2, expireMillis, skipDeleteSuffixes, shallBeDeletedSuffixes);
        }
        // Fails and leaves the directory in place when any child was kept, so protected or recent
        // files keep their parent.
        dirFile.delete();
    }


    /**
     * Rules are checked in order: a shallBeDeletedSuffixes match returns true, then a
     * skipDeleteSuffixes match returns false, then directories and files last modified before
     * expireMillis return true. With delete [".tmp"] and skip [".log"], "/c/a.tmp" is deleted at
     * any age, "/c/b.log" is kept, and an old "/c/c.txt" is deleted.
     */
    private static boolean canDelete(File dirFile, long expireMillis,
                                     Collection<String> skipDeleteSuffixes, Collection<String> shallBeDeletedSuffixes) {
        // Suffixes are matched against the full absolute path, so a directory named "x.log" is
        // protected along with everything under it.
        if (shallBeDeletedSuffixes != null) {
            for (String suffix : shallBeDeletedSuffixes) {
                if (dirFile.getAbsolutePath().endsWith(suffix)) {
                    return true;
                }
            }
        }
        if (skipDeleteSuffixes != null) {
            for (String suffix : skipDeleteSuffixes) {
                if (dirFile.getAbsolutePath().endsWith(suffix)) {
                    return false;
                }
            }
        }
        if (dirFile.isDirectory() || dirFile.lastModified() < expireMillis) {
            return true;
        }
        return false;
    }

}
