/*
 * Downloads an APK over HTTP on a background thread and reports progress and the final result to a
 * DownloadListener. A caller configures an instance with setApkInfo and setDownload, then calls
 * startTask, which copies that configuration into a fresh task and runs it. doInBackground streams
 * the body into a temporary file in the save folder and renames it to the APK name on success.
 * onPostExecute records the outcome in the static downloadingStatus, which is shared by every
 * instance, and hands the install path to the listener.
 */
package com.evsafen.sdk.update;

import android.content.Context;
import android.os.AsyncTask;

import com.evsafen.sdk.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, Boolean> {
    public static final int DOWNLOAD_NOT = 0;
    public static final int DOWNLOAD_ING = 1;
    public static final int DOWNLOAD_OVER = 2;
    public static final int DOWNLOAD_ERROR = -1;
    String TAG = "DownloadTask";
    private String fileInstallPath;
    private DownloadListener download;
    private ApkInfo info;
    /**
     * Static, so one status value is seen by all tasks; startTask reads it to refuse a new start
     * while it equals DOWNLOAD_ING.
     */
    private static int downloadingStatus;
    private Context mContext;
    private String fileName;
    private boolean cleanPreApk = false;

    public DownloadTask() {
    }

    public DownloadListener getDownload() {
        return download;
    }

    public void setDownload(DownloadListener download) {
        this.download = download;
    }

    /**
     * A fresh task is built because an AsyncTask instance can be executed only once; this instance
     * serves only as a holder for the settings it copies.
     */
    public void startTask(String apkUrl, String saveFolder) {
        if (downloadingStatus == DOWNLOAD_ING) {
            return;
        }
        DownloadTask task = new DownloadTask();
        task.setApkInfo(info, cleanPreApk);
        task.setDownload(download);

        task.execute(apkUrl, saveFolder);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String apkUrl = params[0];
        String saveDir = params[1];
        // saveDir is joined by plain concatenation, so it must end with a path separator or the
        // file lands beside the intended folder.
        String destFileName = saveDir + getTempName(info.getApkname());
        boolean result = false;

        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            File file = new File(destFileName);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                boolean mkdirs = parent.mkdirs();
                if (!mkdirs) {
                    Log.u(TAG, "Cannot create path: " + parent.getPath());
                    return false;
                }
            }

            // 删除保存目录中已有的 apk 文件
            if (cleanPreApk && parent != null) {
                File[] files = parent.listFiles();
                if (files != null) {
                    StringBuilder sb = new StringBuilder();
                    for (File f : files) {
                        if (f.getName().toLowerCase().endsWith(".apk")) {
                            sb.append("\n").append(f.delete()).append(":").append(f.getName());
                        }
                    }
                    if (sb.length() > 0) {
                        Log.u(TAG, "delete apk file:" + sb.toString());
                    }
                }
            }

            // The output file is opened before the HTTP status is checked, so a non-200 reply
            // still leaves an empty temp file behind.
            outputStream = new FileOutputStream(file);
            URL url = new URL(apkUrl);
            HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
            if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.u(TAG, "Access " + apkUrl + " failed. Code:" + urlConn.getResponseCode());
                return false;
            }

            int max = urlConn.getContentLength();
            Log.d(TAG, "get length" + max);
            inputStream = urlConn.getInputStream();
            byte[] buf = new byte[1024];
            int total = 0;
            int bytesRead;
            int last = 0;
            while ((bytesRead = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, bytesRead);
                total += bytesRead;
                // Progress events are throttled to steps of 4%. For example, a first chunk at 0%
                // publishes and raises last to 1. A later chunk reaching 10% publishes and raises
                // last to 2. The next chunk, still at 10%, is at least 8, so it publishes again
                // and raises last to 3.
                int Percent = (int)(total * 1.0f / max * 100);
                if (Percent >= last * 4) {
                    Log.i(TAG, "publish got progress:" + Percent + " loaded:" + total + " total:" + max);
                    last++;
                    publishProgress(total, max);
                }
            }

            outputStream.flush();

            Log.d(TAG, "Succeed to save to " + destFileName);

            result = true;
            // The final path omits the temp suffix; for "app.apk" the data is written to "app.tmp"
            // and renamed to "app.apk".
            fileInstallPath = saveDir + info.getApkname();
            file.renameTo(new File(fileInstallPath));
        } catch (IOException e) {
            Log.u(TAG, "Download app failed: " + e.getMessage());
            result = false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.u(TAG, "Download app failed: " + e.getMessage());
            }
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (download != null) {
            download.onUpdateDownload(values);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            downloadingStatus = DOWNLOAD_OVER;
            Log.d(TAG, "Download over.");
        } else {
            downloadingStatus = DOWNLOAD_ERROR;
        }

        if (download != null) {
            // fileInstallPath is set only after a successful copy, so on failure the listener
            // receives null alongside DOWNLOAD_ERROR.
            download.onPostDownload(fileInstallPath, downloadingStatus);
        }
    }

    public void setApkInfo(ApkInfo info, boolean cleanPreApk) {
        this.info = info;
        this.cleanPreApk = cleanPreApk;
    }

    /**
     * The ".apk" match is case-sensitive. A name like "app.APK" or "app" is returned unchanged, so
     * the temp file and the final file share one name.
     */
    private String getTempName(String apkname) {
        if (apkname.endsWith(".apk")) {
            return apkname.substring(0, apkname.length() - 4) + ".tmp";
        }
        else {
            return apkname;
        }
    }

}
