/*
 * Starts a download only when no finished copy exists. It scans the storage directory for .apk
 * files and reports the first one whose MD5 matches straight to onDownloadEnd as a success,
 * without onDownloadBegin. Otherwise it runs a new DownloadTask and keeps it so stopDownload can
 * cancel it.
 */
package com.garronix.multiselectimage.download;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 下载管理者
 */
public class DownloadManager {
    private Context mContext;
    private DownloadTask task;

    public DownloadManager(Context context) {
        mContext = context;
    }

    public void startDownload(DownloadInfo info, DownloadListener listener) {
        File[] files = info.getStoragePath(mContext).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(".apk")) return true;
                return false;
            }
        });
        for (File file : files) {
            if (info.sameWith(file)) {//如果已存在,直接返回文件
                listener.onDownloadEnd(true, file);
                return;
            }
        }
        task = new DownloadTask(mContext);
        task.setDownloadListener(listener);
        task.execute(info);
    }

    public void stopDownload() {
        if (task != null && !task.isCancelled()) {
            // cancel(true) also interrupts the background thread; the download loop stops at its
            // next isCancelled check.
            task.cancel(true);
        }
    }

    public interface DownloadListener {
        void onDownloadBegin(String label);

        void onDownloadEnd(boolean result, File file);

        /**
         * @param count 已下载
         * @param total 全部大小
         */
        void onDownloading(long count, long total);
    }
}
