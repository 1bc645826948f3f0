/*
 * Describes one file to fetch by URL and expected MD5, and derives each local file name from the
 * URL's last path segment without its extension. For a URL ending in "/app-1.2.apk" the stem is
 * "app-1.2", giving a partial "app-1.2.tmp", a marker "app-1.2.cache" holding the expected MD5,
 * and a finished "app-1.2-<millis>.apk". The File fields are filled lazily and then kept, so each
 * path stays fixed for the life of the object. complete() needs getTempFile and getCacheFile to
 * have been called first.
 */
package com.garronix.multiselectimage.download;

import android.content.Context;
import android.os.Environment;

import com.facebook.react.common.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 下载信息
 */
public class DownloadInfo {
    public String url;
    public String name;
    /**
     * Expected digest as hex text; it is compared ignoring case.
     */
    public String md5;

    private File tempFile;
    private File cacheFile;
    private File storagePath;
    private File savedFile;

    public DownloadInfo(String url, String md5) {
        this.url = url;
        this.md5 = md5;
    }

    /**
     * Returns the text after the last '/', or the whole URL when there is none, and null only when
     * url is null. Unlike getSubName, it does not store the result in name.
     */
    public String getName() {
        String name = null;
        if (url != null) {
            int index = url.lastIndexOf('/');
            name = url.substring(index + 1);
        }
        return name;
    }

    /**
     * Fills name from the URL on first use. The name must contain a '.', because otherwise
     * lastIndexOf gives -1 and substring(0, -1) throws.
     */
    private String getSubName() {
        if (name == null) {
            name = getName();
        }

        //得到没有后缀的文件名
        int index = name.lastIndexOf('.');
        String subName = name.substring(0, index);
        return subName;
    }

    private String getTempName() {
        return getSubName() + ".tmp";
    }

    public File getTempFile(String path) {
        String tempName = getTempName();
        tempFile = new File(path + "/" + tempName);
        return tempFile;
    }

    /**
     * 文件MD5相同返回true
     */
    public boolean sameWith(File file) {
        // Any failure, such as a missing or unreadable file, lands in the catch and yields false.
        try {
            FileInputStream fis = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fis.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            BigInteger bigInteger = new BigInteger(1, digest.digest());
            // Padded to 32 hex characters, as BigInteger drops leading zero digits.
            String fileMD5 = String.format("%032x", bigInteger);
            if (fileMD5.equalsIgnoreCase(md5))
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    public void complete(Context context) {
        String subName = getSubName();
        subName += System.currentTimeMillis();
        if (savedFile == null) getSavedFile(context);
        // Moves the finished partial onto the saved path, then deletes the MD5 marker so a later
        // run does not treat the stem as resumable.
        tempFile.renameTo(savedFile);
        cacheFile.delete();
    }

    /**
     * Picks the app's external Downloads directory. It falls back to a "downloads" folder under
     * the external cache, then under the internal cache. The choice is cached, so later calls
     * return the same directory.
     */
    public File getStoragePath(Context context) {
        if (storagePath == null) {
            storagePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (storagePath != null && !storagePath.exists()) {
                storagePath.mkdirs();
            }
        }
        if (storagePath == null) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }
            storagePath = new File(cacheDir.getAbsolutePath() + File.separator + "downloads" + File.separator);
            if (!storagePath.exists()) {
                storagePath.mkdirs();
            }
        }
        return storagePath;
    }

    public File getSavedFile(Context context) {
        if (savedFile == null) {
            if (storagePath == null) getStoragePath(context);
            long time = SystemClock.currentTimeMillis();
            String abpath = storagePath.getAbsolutePath() + "/" + getSubName() + "-" + time + ".apk";
            savedFile = new File(abpath);
        }
        return savedFile;
    }

    public String getCacheFileName() {
        return getSubName() + ".cache";
    }

    public File getCacheFile(Context context) {
        if (cacheFile == null) {
            if (storagePath == null) getStoragePath(context);
            cacheFile = new File(storagePath.getAbsolutePath() + "/" + getCacheFileName());
        }
        return cacheFile;
    }

    public boolean sameWith(byte[] bytes) {
        String md5_0 = new String(bytes);
        if (md5_0.equalsIgnoreCase(md5)) {
            return true;
        }
        return false;
    }
}
