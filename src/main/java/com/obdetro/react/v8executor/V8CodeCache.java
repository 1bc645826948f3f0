/*
 * Stores and reads V8 code cache bytes under the app's files directory in "v8-code-cache".
 * Platform caches are files named "platform|<bundle>" directly in that directory, and biz caches
 * are "<bundle>|<version>" inside its "biz" subdirectory. Saves write to a ".temp" sibling, delete
 * the old file and then rename, so the final name is replaced only after writing finishes. Readers
 * return null for a missing, empty or unreadable file. cleanOldBizCodeCache deletes a bundle's biz
 * caches whose version is lower than a given one.
 */
package com.obdetro.react.v8executor;

import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * <br/>
 * <b>功能：</b>V8CodeCache<br/>
 * &nbsp;&nbsp;V8代码缓存<br/>
 */
public final class V8CodeCache {
    private static final String TAG = "V8CodeCache";

    private static final String CODE_CACHE_DIR = "/v8-code-cache";

    private static final String BIZ_CODE_CACHE_FILE = "/biz";
    private static final String PLATFORM_CODE_CACHE_FILE = "/platform";
    private static final String TEMPORARY_SUFFIX = ".temp";

    /**
     * Used as a regex in cleanOldBizCodeCache, where it is escaped with a backslash, because "|"
     * there means alternation.
     */
    private static final String SEPARATOR = "|"; // 文件名中bundle名与其后部分的分隔符

    public static boolean isPlatformCodeCacheAvailable(String platformBundleName) {
        File platformCodeCacheFile = getPlatformCodeCacheFile(platformBundleName);
        return platformCodeCacheFile.exists();
    }

    public static void savePlatformCodeCache(String platformBundleName, byte[] content) {
        File platformCodeCacheFile = getPlatformCodeCacheFile(platformBundleName);
        File platformCodeCacheTmpFile = getPlatformCodeCacheTemporaryFile(platformBundleName);
        // Creates the cache directory before the temp file is opened; the mkdirs result is
        // ignored.
        platformCodeCacheFile.getParentFile().mkdirs();

        BufferedSink bufferedSink = null;
        try {
            // Writing to the temp name keeps the live file intact while bytes are being written.
            bufferedSink = Okio.buffer(Okio.sink(platformCodeCacheTmpFile));
            bufferedSink.write(content);
        } catch (IOException e) {
            Log.u(TAG, "Error while writing code cache file " + platformCodeCacheTmpFile.getName(), e);
        } finally {
            FileUtil.closeQuietly(bufferedSink);
        }

        // The old file is deleted first because File.renameTo is not guaranteed to replace an
        // existing target; if that delete fails, the method returns and the temp file is left in
        // place.
        if (platformCodeCacheFile.exists() && !platformCodeCacheFile.delete()) {
            Log.u(TAG, String.format("Cannot delete raw code cache %s", platformCodeCacheFile.getName()));
            return;
        }
        if (!platformCodeCacheTmpFile.renameTo(platformCodeCacheFile)) {
            Log.u(TAG, String.format("Error rename %s to %s", platformCodeCacheTmpFile.getName(), platformCodeCacheFile.getName()));
        }
    }

    public static byte[] getPlatformCodeCache(String platformBundleName) {
        File platformCodeCacheFile = getPlatformCodeCacheFile(platformBundleName);
        // A directory, a missing file or a zero-length file returns null without being opened.
        if (!platformCodeCacheFile.isFile() || platformCodeCacheFile.length() <= 0) {
            return null;
        }
        BufferedSource bufferedSource = null;
        try {
            bufferedSource = Okio.buffer(Okio.source(platformCodeCacheFile));
            // Reads the whole file into one array.
            return bufferedSource.readByteArray();
        } catch (IOException e) {
            Log.u(TAG, "Error while reading code cache file " + platformCodeCacheFile.getName(), e);
        } finally {
            FileUtil.closeQuietly(bufferedSource);
        }

        // Reached only after an IOException has been logged.
        return null;
    }

    public static boolean isBizCodeCacheAvailable(String bizBundleName, int versionCode) {
        File bizCodeCacheFile = getBizCodeCacheFile(bizBundleName, versionCode);
        return bizCodeCacheFile.exists();
    }

    public static void saveBizCodeCache(String bizBundleName, int versionCode, byte[] content) {
        File bizCodeCacheFile = getBizCodeCacheFile(bizBundleName, versionCode);
        File bizCodeCacheTmpFile = getBizCodeCacheTemporaryFile(bizBundleName, versionCode);
        // Same temp-write, delete, rename sequence as the platform save, using the versioned biz
        // path.
        bizCodeCacheFile.getParentFile().mkdirs();

        BufferedSink bufferedSink = null;
        try {
            bufferedSink = Okio.buffer(Okio.sink(bizCodeCacheTmpFile));
            bufferedSink.write(content);
        } catch (IOException e) {
            Log.u(TAG, "Error while writing code cache file " + bizCodeCacheTmpFile.getName(), e);
        } finally {
            FileUtil.closeQuietly(bufferedSink);
        }

        if (bizCodeCacheFile.exists() && !bizCodeCacheFile.delete()) {
            Log.u(TAG, String.format("Cannot delete raw code cache %s", bizCodeCacheFile.getName()));
            return;
        }
        if (!bizCodeCacheTmpFile.renameTo(bizCodeCacheFile)) {
            Log.u(TAG, String.format("Error rename %s to %s", bizCodeCacheTmpFile.getName(), bizCodeCacheFile.getName()));
        }
    }

    /**
     * 清除旧的bizbundle codecache文件
     */
    public static void cleanOldBizCodeCache(String bizBundleName, int newVersionCode) {
        Map<Integer, List<File>> oldCacheFiles = new HashMap<>();
        // listFiles returns null when the biz directory does not exist, so there is nothing to
        // clean.
        File[] files = new File(ApplicationUtil.getContext().getFilesDir() + CODE_CACHE_DIR, BIZ_CODE_CACHE_FILE).listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            String filename = file.getName();
            // The prefix includes the separator, so for bundle "foo" a file named "foobar|3" does
            // not match.
            if (filename.startsWith(bizBundleName + SEPARATOR)) {
                try {
                    // Example: "main|12.temp" splits at "|" into "12.temp", then at "." into "12",
                    // so temp files are grouped with their version. A name that does not parse as
                    // a number throws and is skipped by the empty catch.
                    int version = Integer.parseInt(filename.split("\\" + SEPARATOR)[1].split("\\.")[0]);
                    List<File> list = oldCacheFiles.get(version);
                    if (list == null) {
                        list = new ArrayList<>();
                        oldCacheFiles.put(version, list);
                    }
                    list.add(file);
                } catch (Exception e) {
                }
            }
        }

        // Repeatedly takes the smallest version and deletes its files while it is below
        // newVersionCode. For example, versions {10, 11, 12} with new version 12 lose 10 and 11,
        // and the loop stops at 12. Delete results are ignored.
        while (!oldCacheFiles.isEmpty()) {
            int minVersion = Collections.min(oldCacheFiles.keySet());
            if (minVersion < newVersionCode) {
                List<File> remove = oldCacheFiles.remove(minVersion);
                for (File file : remove) {
                    file.delete();
                }
            } else {
                break;
            }
        }
    }

    public static byte[] getBizCodeCache(String bizBundleName, int versionCode) {
        File bizCodeCacheFile = getBizCodeCacheFile(bizBundleName, versionCode);
        // Same checks as getPlatformCodeCache: a directory, a missing file or an empty file gives
        // null.
        if (!bizCodeCacheFile.isFile() || bizCodeCacheFile.length() <= 0) {
            return null;
        }
        BufferedSource bufferedSource = null;
        try {
            bufferedSource = Okio.buffer(Okio.source(bizCodeCacheFile));
            return bufferedSource.readByteArray();
        } catch (IOException e) {
            Log.u(TAG, "Error while reading code cache file " + bizCodeCacheFile.getName(), e);
        } finally {
            FileUtil.closeQuietly(bufferedSource);
        }

        return null;
    }

    private static File getPlatformCodeCacheFile(String platformBundleName) {
        return new File(ApplicationUtil.getContext().getFilesDir() + CODE_CACHE_DIR, PLATFORM_CODE_CACHE_FILE + SEPARATOR + platformBundleName);
    }

    private static File getPlatformCodeCacheTemporaryFile(String platformBundleName) {
        return new File(ApplicationUtil.getContext().getFilesDir() + CODE_CACHE_DIR, PLATFORM_CODE_CACHE_FILE + SEPARATOR + platformBundleName + TEMPORARY_SUFFIX);
    }

    private static File getBizCodeCacheFile(String bizBundleName, int versionCode) {
        // Unlike platform files, biz files sit in the "biz" subdirectory and carry the version
        // after the separator.
        return new File(ApplicationUtil.getContext().getFilesDir() + CODE_CACHE_DIR + BIZ_CODE_CACHE_FILE, bizBundleName + SEPARATOR + versionCode);
    }

    private static File getBizCodeCacheTemporaryFile(String bizBundleName, int versionCode) {
        return new File(ApplicationUtil.getContext().getFilesDir() + CODE_CACHE_DIR + BIZ_CODE_CACHE_FILE, bizBundleName + SEPARATOR + versionCode + TEMPORARY_SUFFIX);
    }
}
