/*
 * Runs one download on a background thread and reports begin, progress and end to a listener on
 * the UI thread. A partial .tmp file is resumed with an HTTP Range request only when the .cache
 * marker beside it holds the same MD5 as the current request; otherwise both files are recreated.
 * The body is appended to the .tmp and the whole file is checked against the expected MD5. Only
 * then does DownloadInfo.complete rename it to the saved .apk.
 */
package com.garronix.multiselectimage.download;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载任务 函数
 */
public class DownloadTask extends AsyncTask<DownloadInfo, Long, Boolean> {
    private final Context mContext;
    private DownloadManager.DownloadListener listener;
    /**
     * Set in doInBackground and read in onPostExecute to name the result file.
     */
    private DownloadInfo info;

    public DownloadTask(Context context) {
        mContext = context;
    }

    public void setDownloadListener(DownloadManager.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onDownloadBegin("下载中...");
        }
    }

    @Override
    protected Boolean doInBackground(DownloadInfo... downloadInfos) {
        InputStream is = null;
        OutputStream os = null;
        boolean ok = false;
        info = downloadInfos[0];
        File path = info.getStoragePath(mContext);

        File tmpFile = info.getTempFile(path.getAbsolutePath());
        File cacheFile = info.getCacheFile(mContext);

        try {
            long downloadedLength = 0;//记录已经下载的文件长度
            // Resumes only when both files exist and the marker matches; a .tmp without a marker
            // is discarded.
            if (tmpFile.exists()) {
                if (cacheFile.exists()) {
                    FileInputStream cis = new FileInputStream(cacheFile);
                    // 32 bytes is the length of an MD5 written as hex, which is what the marker
                    // holds.
                    byte[] bytes = new byte[32];
                    cis.read(bytes);
                    if (info.sameWith(bytes)) {
                        //相同继续
                        downloadedLength = tmpFile.length();
                    } else {
                        //否则删除
                        tmpFile.delete();
                        cacheFile.delete();
                    }
                    cis.close();
                } else {
                    tmpFile.delete();
                }
            }
            // A fresh start writes the expected MD5 into the marker, so a later run can tell
            // whether the .tmp belongs to the same file.
            if (downloadedLength <= 0) {
                //初始化文件
                tmpFile.createNewFile();
                cacheFile.createNewFile();
                OutputStream fo = new FileOutputStream(cacheFile);
                fo.write(info.md5.getBytes());
                fo.flush();
                fo.close();
            }
            // Opened in append mode so that resumed bytes follow the existing partial.
            os = new FileOutputStream(tmpFile, true);

            String downloadUrl = info.url;
            URL url = new URL(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);//允许输入流
            if (downloadedLength > 0)
                connection.setRequestProperty("Range", "bytes=" + downloadedLength + "-");
            long contentLength;
            // A 200 reply sends the whole body, so the partial file is written again from the start.
            if (connection.getResponseCode() == 200) {//请求全部资源成功
                contentLength = connection.getContentLength();
                os.close();
                os = new FileOutputStream(tmpFile);
                downloadedLength = 0;
            } else if (connection.getResponseCode() == 206) {//请求部分资源成功，接着已下载的部分继续
                // A 206 reply carries only the rest of the file, so the total is the remaining
                // length plus what is already on disk. For example, 400,000 bytes on disk and
                // 600,000 sent gives 1,000,000.
                contentLength = connection.getContentLength() + downloadedLength;
            } else {//失败
                return ok;
            }
            is = connection.getInputStream();

            if (downloadedLength > 0) {
                publishProgress(downloadedLength, contentLength);
            }
            int len = 0;
            byte[] bs = new byte[1024 * 10];
            int sum = 0;
            while (!isCancelled() && (len = is.read(bs)) > 0) {
                os.write(bs, 0, len);
                sum += len;
                downloadedLength += len;
                // Progress is sent about every 2% of the total. With 1,000,000 bytes and full
                // 10,240-byte reads, sum reaches 20,480 after two reads, which is above 20,000, so
                // progress is published and sum is reset.
                if ((float) sum / (float) contentLength > 0.02) {
                    publishProgress(downloadedLength, contentLength);
                    sum = 0;
                }
            }
            os.flush();
            // A stopped download keeps its .tmp and .cache, so a later run resumes it.
            if (isCancelled()) {
                return ok;
            }
            // A body that is not the expected file is not kept, so a later run starts over.
            if (!info.sameWith(tmpFile)) {
                tmpFile.delete();
                cacheFile.delete();
                return ok;
            }
            // The final update reports 100% before the rename.
            publishProgress(contentLength, contentLength);
            info.complete(mContext);
            ok = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        //下载完成
        if (listener != null) {
            // The saved path is passed whatever the result; complete() has run only when the
            // result is true.
            listener.onDownloadEnd(aBoolean, info.getSavedFile(mContext));
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (listener != null) {
            listener.onDownloading(values[0], values[1]);
        }
    }
}
