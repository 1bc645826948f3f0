/*
 * Runs each file download asynchronously through the shared OkHttp client. Bytes go first into a
 * staging file named after the MD5 of the URL, which is then moved to the requested target and,
 * when a digest is given, checked against it. A staging file left by an earlier attempt can be
 * resumed with a Range header. A set of in-flight URL hashes rejects a second download of the same
 * URL until the first one ends. An LRU of per-URL success counts is saved to disk by Java
 * serialization after each successful response and used to report repeat downloads. Before
 * writing, the staging folder is trimmed to a 100 MB limit, oldest files first.
 */
package com.evsafen.sdk.network;

import android.app.Application;
import android.text.TextUtils;
import android.util.LruCache;

import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.uelog.WmonitorUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.MD5Util;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTool {
    /**
     * Each constant is the errorCode passed to OnDownloadListener.onFailed by one distinct failure
     * path in cancelableDownload.
     */
    public static final int ERROR_CREATE_FILE_FOLDER = 2;
    public static final int ERROR_DOWNLOAD_FAIL = 3;
    public static final int ERROR_RESPONSE_CODE = 4;
    public static final int ERROR_DOWNLOAD_FILE = 5;
    public static final int ERROR_CHUNK_BODY = 6;
    public static final int ERROR_ILLEGAL_MD5 = 7;
    public static final int ERROR_COPY_FILE = 8;
    public static final int ERROR_ILLEGAL_PARAMS = 9;
    public static final int ERROR_IS_DOWNLOADING = 10;

    private static final String TAG = "DownloadTool";

    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private volatile static DownloadTool sInstance;

    /**
     * Holds one staging file per URL, named by the URL's MD5 hex; files outlive the process, so a
     * later call with openPartial can resume them.
     */
    private File mPartialDir;

    /**
     * Holds the serialized snapshot of the success-count LRU and is reloaded in the constructor.
     */
    private File mSaveHistoryFile;
    //正在下载的列表
    private Set<String> mDownloadingUrlList;

    //已经下载过的列表
    private LruCache<String, Integer> mDownloadedUrlLruCache;

    /**
     * Numbers each download call so its log lines can be told apart, shown as "[ n ]".
     */
    private AtomicInteger mLogId;

    /**
     * The first call runs the constructor, which does disk work and can throw
     * IllegalStateException if the staging folder cannot be made.
     */
    public static DownloadTool getInstance() {
        if (sInstance == null) {
            synchronized (DownloadTool.class) {
                if (sInstance == null) {
                    sInstance = new DownloadTool();
                }
            }
        }
        return sInstance;
    }

    private DownloadTool() {
        Application application = ApplicationUtil.getApplication();
        File baseDir;
        // External app storage is preferred for staging files; internal storage is used when it is
        // unavailable.
        File externalFilesDir = application.getExternalFilesDir(null);

        if (externalFilesDir == null) {
            baseDir = application.getFilesDir();
        } else {
            baseDir = externalFilesDir;
        }
        mPartialDir = new File(baseDir, "partial");
        // A plain file sitting at the folder path would make mkdirs fail, so it is removed first.
        if (mPartialDir.exists() && !mPartialDir.isDirectory()) {
            // file should not exist in normal
            if (!mPartialDir.delete()) {
                throw new IllegalStateException("Temporary download location already exist and cannot delete: " +
                        mPartialDir.getAbsolutePath());
            }
        }
        if (!mPartialDir.exists()) {
            if (!mPartialDir.mkdirs()) {
                throw new IllegalStateException("Cannot create download temporary folder" +
                        mPartialDir.getAbsolutePath());
            }
        }
        Log.i(TAG, "Partial temp download dictionary: " + mPartialDir.getAbsolutePath());

        mSaveHistoryFile = new File(application.getFilesDir(), "download-history");
        mDownloadingUrlList = new HashSet<>(10);
        // At most 30 URL hashes are remembered; older entries are evicted.
        mDownloadedUrlLruCache = new LruCache<>(30);
        mLogId = new AtomicInteger(0);

        ObjectInputStream objectInputStream = null;
        Map<String, Integer> downloadedUrlMap = null;
        try {
            // A missing or unreadable history file ends in a caught exception and leaves
            // downloadedUrlMap null, so the tool starts with an empty history.
            objectInputStream = new ObjectInputStream(new FileInputStream(mSaveHistoryFile));
            Object result = objectInputStream.readObject();
            // Only the outer type is checked; the keys and values are assumed to be String and
            // Integer.
            if (result != null && result instanceof Map) {
                downloadedUrlMap = (Map<String, Integer>) result;
            }
        } catch (IOException ignored) {
        } catch (ClassNotFoundException ignored) {
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (downloadedUrlMap != null) {
            Log.i(TAG, String.format("Read LRU %s history from local storage: %s",
                    downloadedUrlMap.size(), downloadedUrlMap));
            List<String> keys = new ArrayList<>(downloadedUrlMap.keySet());
            // Each put counts as a use in LruCache, so the map's first key, inserted last, ends up
            // most recently used; maps larger than 30 lose their earliest inserted entries.
            for (int i = keys.size() - 1; i >= 0; i--) {
                String key = keys.get(i);
                mDownloadedUrlLruCache.put(key, downloadedUrlMap.get(key));
            }
        } else {
            Log.i(TAG, "Cannot find history from local storage");
        }
    }

    public void download(String downloadUrl, File downloadTargetFile, OnDownloadListener downloadListener) {
        // Shorthand for a download with no resume and no digest check.
        download(downloadUrl, downloadTargetFile, downloadListener, false);
    }

    public void download(String downloadUrl, File downloadTargetFile, final OnDownloadListener downloadListener,
                         boolean openPartial) {
        download(downloadUrl, downloadTargetFile, downloadListener, openPartial, null);
    }

    public void download(final String downloadUrl, final File downloadTargetFile, final OnDownloadListener listener,
                         boolean openPartial, String md5) {
        // Same as cancelableDownload, with the returned Call discarded.
        cancelableDownload(downloadUrl, downloadTargetFile, listener, openPartial, md5);
    }

    /**
     * Returns the enqueued Call so the caller can cancel it, or null when the request is rejected
     * before it starts; those early rejections call onFailed on the caller's thread, while later
     * callbacks run on OkHttp's background threads.
     */
    public Call cancelableDownload(final String downloadUrl, final File downloadTargetFile,
                           final OnDownloadListener downloadListener,
                           final boolean openPartial, final String md5) {
        final int logId = mLogId.incrementAndGet();
        Log.i(TAG, String.format(
                "[ %s ] url=%s targetFile=%s openPartial=%s md5=%s", logId, downloadUrl,
                downloadTargetFile, openPartial, md5));
        if (downloadListener == null) {
            throw new IllegalStateException("DownloadListener cannot be null! downloadUrl = " + downloadUrl);
        }

        if (TextUtils.isEmpty(downloadUrl) || downloadTargetFile == null) {
            Log.u(TAG, String.format("[ %s ] ERROR_ILLEGAL_PARAMS", logId));
            downloadListener.onFailed(ERROR_ILLEGAL_PARAMS,
                    "Url can not be null or empty!!", null);
            return null;
        }

        // The hash is the key for the in-flight set and the LRU, and the name of the staging file.
        final String urlMD5 = MD5Util.MD5(downloadUrl);

        //同步下载列表中是否含有该url
        final Integer count = mDownloadedUrlLruCache.get(urlMD5);

        // This only reports and logs; the download still goes ahead, for example on the fifth call
        // after four successful responses.
        if (count != null && count > 3) {
            WmonitorUtils.exception("DownloadTool", "RepeatDownload", downloadUrl + ": " + count);
            Log.w(TAG, String.format("[ %s ] ERROR_REPEAT_DOWNLOAD: %s", logId, count));
        }

        //添加到正在下载的队列中去
        synchronized (mDownloadingUrlList) {
            // Checking and adding under the same lock lets only one of two racing calls for a URL
            // through; every later path must remove urlMD5, or that URL stays blocked for the rest
            // of the process.
            if (mDownloadingUrlList.contains(urlMD5)) {
                Log.u(TAG, String.format("[ %s ] ERROR_IS_DOWNLOADING", logId));
                downloadListener.onFailed(ERROR_IS_DOWNLOADING,
                        "You are downloading " + downloadUrl, null);
                Log.d(TAG, "You have started download the url: " + downloadUrl);
                return null;
            }

            mDownloadingUrlList.add(urlMD5);
        }

        File targetFolder = downloadTargetFile.getParentFile();
        // getParentFile is null for a bare file name; either way the reservation is released
        // before failing.
        if (targetFolder == null || !(targetFolder.exists() || targetFolder.mkdirs())) {
            synchronized (mDownloadingUrlList) {
                mDownloadingUrlList.remove(urlMD5);
            }
            Log.u(TAG, String.format("[ %s ] ERROR_CREATE_FILE_FOLDER: %s", logId, targetFolder));
            downloadListener.onFailed(ERROR_CREATE_FILE_FOLDER,
                    "Cannot create folder for file " + (targetFolder != null ? targetFolder.getAbsolutePath() : null),
                    null);
            return null;
        }


        // The folder is created again in case it was removed after the constructor ran.
        if (!mPartialDir.exists() && !mPartialDir.mkdirs()) {
            throw new IllegalStateException("Cannot create download temporary folder" + mPartialDir.getAbsolutePath());
        }
        final File partialFile = new File(mPartialDir, urlMD5);
        final boolean hitPartialFile = partialFile.isFile();

        final long hitFileLength;

        Request.Builder builder = new Request.Builder();
        // A resume needs both a staging file and openPartial; a 1000-byte file sends
        // "bytes=1000-".
        if (hitPartialFile && openPartial) {
            hitFileLength = partialFile.length();
            builder = builder.addHeader("Range", "bytes=" + hitFileLength + "-");
            Log.u(TAG, String.format("[ %s ] Hit partial file. Length=%s", logId, hitFileLength));
        } else {
            // With no resume, the staging file is written from the start, even if one exists.
            hitFileLength = 0;
        }

        Request request = builder
                .url(downloadUrl)//设置连接地址
                .build();//创建Request 对象

        Log.i(TAG, String.format("[ %s ] Start download %s to %s", logId, downloadUrl, partialFile));
        Call call = OkHttpClientProvider.getOkHttpClient().newCall(request);

        final int finalLogId = logId;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers network-level failures, including cancellation through the returned Call.
                downloadListener.onFailed(ERROR_DOWNLOAD_FAIL, ErrorStackUtil.getCrashStack(e), e);
                synchronized (mDownloadingUrlList) {
                    mDownloadingUrlList.remove(urlMD5);
                }

                Log.u(TAG, String.format("[ %s ] ERROR_DOWNLOAD_FAIL: %s", finalLogId, ErrorStackUtil.getCrashStack(e)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(TAG, String.format("[ %s ] Request success code=%s, contentLength=%s",
                        finalLogId, response.code(), response.body() == null ? -1 : response.body().contentLength()));

                if (!response.isSuccessful()) {
                    // The reservation is released before the 416 retry is posted, or the retry
                    // would be rejected with ERROR_IS_DOWNLOADING.
                    synchronized (mDownloadingUrlList) {
                        mDownloadingUrlList.remove(urlMD5);
                    }

                    final StringBuilder errorMessage = new StringBuilder("code:");
                    errorMessage.append(response);
                    errorMessage.append(", message:").append(response.message());
                    // 416 means the requested range is not satisfiable; the staging file is
                    // deleted and the same download is started again on the main thread, now
                    // without a Range header, and this attempt reports no failure.
                    if (response.code() == 416) {
                        FileUtil.deleteFileSafelyWithResult(partialFile);
                        FileUtil.closeQuietly(response);
                        WmonitorUtils.warning(TAG, "ErrorResponse416", response.message());
                        HandlerProvider.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                download(downloadUrl, downloadTargetFile, downloadListener, openPartial, md5);
                            }
                        });
                        return;
                    }

                    // Every other non-2xx code ends here with ERROR_RESPONSE_CODE.
                    downloadListener.onFailed(ERROR_RESPONSE_CODE, errorMessage.toString(), null);
                    FileUtil.closeQuietly(response);
                    Log.u(TAG, String.format("[ %s ] ERROR_RESPONSE_CODE: %s",
                            finalLogId, errorMessage.toString()));
                    return;
                }

                synchronized (mDownloadedUrlLruCache) {
                    // The count is the value read when the call started plus one, and it grows on
                    // each successful response before the body is read, so it counts responses
                    // rather than finished files; for example null gives 1 and 3 gives 4.
                    mDownloadedUrlLruCache.put(urlMD5, count == null ? 1 : count + 1);
                }
                // The whole LRU is written again after each success.
                saveDownloadHistoryCache();
                try {
                    InputStream inputStream = response.body().byteStream();
                    // Only a 206 answer continues the partial bytes; a server that ignores Range
                    // answers 200 with the whole file, which then replaces them.
                    final long resumed = response.code() == 206 ? hitFileLength : 0;
                    // An unknown body length is -1, whether or not partial bytes exist.
                    long contentLength = response.body().contentLength();
                    // For a 206 with 1000 bytes resumed and 4000 more sent, total is 5000; for a
                    // 200, total is just the body length.
                    long total = contentLength == -1 ? -1 : resumed + contentLength;
                    if (total != -1) {
                        // Only the bytes still to arrive are counted against the staging limit.
                        cleanDownloadFileCache(total - resumed);
                        // Append mode follows the range the server answered with.
                        FileOutputStream fileOutputStream = new FileOutputStream(partialFile, resumed > 0);
                        byte[] buffer = new byte[2048];
                        long sum = resumed;
                        int len;
                        int lastLoggingProgress;
                        // Progress is kept in steps of four percentage points; resuming at 1000 of
                        // 5000 gives 20%, so the step is 5 and the next report comes at 20%.
                        lastLoggingProgress = (int) (1.0f * resumed / total * 100);
                        lastLoggingProgress = lastLoggingProgress / 4;
                        while ((len = inputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                            sum += len;

                            int currentProgress = (int) (sum * 1.0f / total * 100);
                            // Each report moves the threshold up by only one step, so a large jump
                            // in progress gives one report per read until the threshold catches
                            // up.
                            if (currentProgress >= lastLoggingProgress * 4) {
                                Log.i(TAG, String.format("[ %s ] is downloading %s/100", finalLogId, currentProgress));

                                ++lastLoggingProgress;
                                // Reported values include the resumed bytes, so progress starts at
                                // the resumed position rather than zero.
                                downloadListener.onDownloading(sum, total);
                            }
                        }
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        // The file is moved before the MD5 check, so a mismatching file is deleted
                        // from the target path.
                        if (FileUtil.moveFileTo(partialFile, downloadTargetFile)) {
                            // The digest is checked only when md5 is non-empty.
                            if (!TextUtils.isEmpty(md5) && !MD5Util.checkMD5(md5, downloadTargetFile)) {
                                FileUtil.deleteFileSafelyWithResult(downloadTargetFile);
                                downloadListener.onFailed(ERROR_ILLEGAL_MD5,
                                        "md5 mismatch: " + downloadTargetFile.getAbsolutePath(), null);
                                Log.u(TAG, String.format("[ %s ] ERROR_ILLEGAL_MD5: %s", finalLogId,
                                        downloadTargetFile));
                                return;
                            }
                            // Success is reported only after the move and, when asked for, the
                            // digest match.
                            downloadListener.onSuccess(downloadTargetFile);
                        } else {
                            // The move failed, so downloadTargetFile was never filled.
                            downloadListener.onFailed(ERROR_COPY_FILE,
                                    "move file failed: " + downloadTargetFile.getAbsolutePath(), null);
                            Log.u(TAG, String.format("[ %s ] ERROR_COPY_FILE: %s", finalLogId, downloadTargetFile));
                        }
                    } else {
                        // A body of unknown length is refused before any bytes are written,
                        // leaving any existing staging file as it was.
                        downloadListener.onFailed(ERROR_CHUNK_BODY,
                                "Response unknown ContentLength: " + downloadUrl, null);
                        Log.u(TAG, String.format("[ %s ] ERROR_CHUNK_BODY", finalLogId));
                    }
                } catch (IOException e) {
                    // The staging file is deleted, so the next attempt starts from zero even with
                    // openPartial.
                    if (partialFile.exists()) {
                        boolean deletePartial = partialFile.delete();
                        Log.u(TAG, String.format("[ %s ] ERROR_DELETE_PARTIAL_FILE: %s", finalLogId, deletePartial));
                    }
                    downloadListener.onFailed(ERROR_DOWNLOAD_FILE, "download fail: " + downloadUrl, e);
                    Log.u(TAG, String.format("[ %s ] ERROR_DOWNLOAD_FILE: %s", finalLogId,
                            ErrorStackUtil.getCrashStack(e)));
                } finally {
                    // Runs on every path after the response was accepted, including the early
                    // return on a digest mismatch.
                    synchronized (mDownloadingUrlList) {
                        mDownloadingUrlList.remove(urlMD5);
                    }
                    FileUtil.closeQuietly(response);
                }
            }
        });
        return call;
    }

    /**
     * Synchronized so callbacks finishing at the same time do not interleave their writes to the
     * history file; a write error is swallowed and leaves the history unsaved.
     */
    private synchronized void saveDownloadHistoryCache() {
        // snapshot gives a copy ordered from least to most recently used, so the cache can keep
        // changing while the copy is written.
        Map<String, Integer> downloadedUrlMap = mDownloadedUrlLruCache.snapshot();
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(mSaveHistoryFile));
            objectOutputStream.writeUnshared(downloadedUrlMap);
            objectOutputStream.flush();
        } catch (IOException ignored) {
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes.
     */
    private static final long FILE_CACHE_LIMIT = 100 * 1024 * 1024;

    private void cleanDownloadFileCache(long toBeSavedLength) {
        long length = 0;
        try {
            // If the folder size cannot be read, length stays at the incoming size alone, and the
            // loop below runs only when that alone reaches the limit.
            length = toBeSavedLength + FileUtil.getFileSizes(mPartialDir);
        } catch (Exception e) {
            Log.u(TAG, "get partial total length failed: " + ErrorStackUtil.getCrashStack(e));
        }
        final File[] filesList = mPartialDir.listFiles();
        if (filesList == null || filesList.length == 0) {
            return;
        }
        List<File> files1 = new ArrayList<>(Arrays.asList(filesList));
        // oldest files first
        Collections.sort(files1, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        Iterator<File> files = files1.iterator();
        // For example, 90 MB already staged plus 20 MB incoming is 110 MB, so the oldest files are
        // deleted until the total is below 100 MB; the loop also stops when files run out, even if
        // the total is still over the limit.
        while (length >= FILE_CACHE_LIMIT && files.hasNext()) {
            File file = files.next();
            Log.d(TAG, "Clean download cache: " + file.getAbsolutePath());
            // This removes the entry from the local list only; the file on disk is handled below.
            files.remove();
            // Staging files of downloads now in flight are kept, including the one about to be
            // written.
            if (mDownloadingUrlList.contains(file.getName())) {
                continue;
            }
            long len = file.length();
            // The total drops only when a delete succeeds.
            if (FileUtil.deleteFileSafelyWithResult(file)) {
                length -= len;
            }
        }
    }

    /**
     * onSuccess receives the target file; onFailed receives one of the ERROR_ codes, a message
     * and, for I/O failures, the exception.
     */
    public static abstract class OnDownloadListener {
        public abstract void onSuccess(File downloadedFile);

        /**
         * Optional: the default ignores progress; otherwise it gets bytes so far and the total
         * length in bytes.
         */
        public void onDownloading(long progress, long total) {
        }

        public abstract void onFailed(int errorCode, String errorMessage, Exception e);
    }
}
