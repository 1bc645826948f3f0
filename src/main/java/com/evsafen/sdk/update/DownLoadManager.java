/*
 * Lazily created singleton that starts APK downloads into the app's external Downloads directory,
 * each on a fresh DownloadTask given the URL and save path.
 */
package com.evsafen.sdk.update;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DownLoadManager {

    private Context mContext;

    private static DownLoadManager instance;

    File fileDir;
    private DownloadTask task;

    private DownLoadManager(Context mContext) {
        this.mContext = mContext;
        this.fileDir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

    }

    /**
     * Only the first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static DownLoadManager getInstance(Context mContext) {
        if (instance == null) {
            DownLoadManager instance1 = new DownLoadManager(mContext);
            instance = instance1;

        }
        return instance;
    }

    public void startDownload(String url, String apkName, boolean cleanPreApk, DownloadListener download) {
        ApkInfo info = new ApkInfo(url, apkName);
        task = new DownloadTask();
        task.setApkInfo(info, cleanPreApk);
        task.setDownload(download);
        task.execute(url, getSavePath());
    }

    /**
     * Returns the directory with a trailing slash, or an empty string when external files storage
     * was unavailable and fileDir is null.
     */
    public String getSavePath() {
        String path = "";
        if (null != this.fileDir) {
            path = this.fileDir + "/";
        }
        return path;
    }
}
