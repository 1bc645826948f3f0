/*
 * Writes log entries to BLog storage and answers server upload tasks by sending matching local log
 * files. saveLog adds client_time, boot_time, version, pid and collector fields to a JSON entry,
 * then runs the filters. Entries that pass get a log_id from an XKeepInt counter and are written
 * both as a formatted local line and as a BLog record; oversized entries are skipped. startTimer
 * must run first: it initialises BLog and the counter, without which saveLog drops entries. It
 * also starts a Timer that asks the server for upload tasks every five minutes once device
 * identity has been captured from a logged entry. Each task runs on a dedicated upload thread,
 * which gathers the files whose name timestamps fall in the task window, uploads them with retries
 * and reports their keys back.
 */
package com.evsafen.sdk.uelog;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.blog.BLog;
import com.evsafen.sdk.blog.BLogUpLoadImpl;
import com.evsafen.sdk.uelog.bean.FinishTaskRequestParam;
import com.evsafen.sdk.uelog.bean.RequestParam;
import com.evsafen.sdk.uelog.bean.UploadTaskInfo;
import com.evsafen.sdk.uelog.network.RemoteServiceProvider;
import com.evsafen.sdk.utils.GZipUtils;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.xkeep.XKeepInt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.HttpUrl;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用的Helper方法都在这个类里，能用于保存操作指令和实时日志。
 */
public class UELogHelperBlogImpl extends UELogHelper {
    public static final String TAG = "UELogHelperBLogImpl";

    /**
     * Carries a caller-chosen tag inside the JSON; saveLog reads it as the local line's tag and
     * removes it before filtering and writing.
     */
    private static final String LOCAL_KEY = "_local_tag";
    /**
     * Joda's DateTimeFormatter is immutable and thread-safe, so one static instance can serve
     * every calling thread.
     */
    private static DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Compared against String.length(), so the limit counts chars: 1024 * 1024 = 1,048,576.
     */
    private static final long MAX_UELOG_SIZE = 1024 * 1024;

    /**
     * Filled once, from the first saved entry that contains device_id; the polling task sends
     * nothing while it is null, and finishUpload reads its identity fields.
     */
    private RequestParam mRequestParam;
    /**
     * Created in startTimer; until then saveLog(JSONObject) returns without writing anything.
     */
    private XKeepInt xKeepInt;
    private Timer mTimer;
    private TimerTask mTask;
    private Handler handler;
    private Handler uploadHandler;
    /**
     * Retry counter kept across calls; retryUploadFile resets it to 0 after each file.
     */
    private int retryTimes = 0;

    @Override
    public void saveForce() {

    }

    /**
     * The tag becomes both native_key and, through LOCAL_KEY, the tag of the local line.
     */
    @Override
    public void saveLog(String tag, String msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("native_key", tag);
            jsonObject.put("native_value", msg);
            jsonObject.put(LOCAL_KEY, tag);
            saveLog(jsonObject);
        } catch (JSONException je) {
            Log.e(TAG, "Error while save log", je);
        }
    }

    /**
     * Without LOCAL_KEY the local line for this entry gets the default tag "Native".
     */
    @Override
    public void saveLog(String msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("native_key", "rnx_msg");
            jsonObject.put("native_value", msg);
            saveLog(jsonObject);
        } catch (JSONException je) {
            Log.e(TAG, "Error while save log", je);
        }
    }

    @Override
    public void saveLocal(int level, JSONObject param) {
        if (param == null) {
            return;
        }

        saveLocal(level, "Native", param.toString());
    }

    @Override
    public void saveLocal(int level, String msg) {
        saveLocal(level, "Native", msg);
    }

    /**
     * Builds "<client time> [<level text>] <tag>: <json>" and hands it to BLog.writeBLogLocal;
     * null input is ignored, and any exception is only logged at debug level.
     */
    @Override
    public void saveLocal(int level, String tag, String jsonStr) {
        if (jsonStr == null) {
            return;
        }

        try {
            addLocalKey(jsonStr);
            String msg = formatDate(System.currentTimeMillis()) + " [" + BLog.getLevelText(level) + "] " + tag + ": " + jsonStr;

            // An oversized line is reported with its first 200 chars and not written; substring(0,
            // 200) cannot fail here because the length is at least 1,048,576.
            if (msg.length() >= MAX_UELOG_SIZE) {
                WmonitorUtils.warning("UELog", WmonitorConstants.MODULE_TYPE_UELOG_LOGSIZE_EXCEED1M, "单条log大于1MB,截取前200字符: " + msg.substring(0, 200));
                return;
            }

            BLog.writeBLogLocal(level, msg);
        } catch (Exception e) {
            Log.d(TAG, "UELogHelperBlogImpl saveLocal failed: " + e);
        }
    }

    @Override
    public void saveJSLog(JSONObject jsonObject) {
        saveLog(jsonObject);
    }

    @Override
    public void saveLog(JSONObject jsonObject) {
        if (jsonObject == null || xKeepInt == null) {
            return;
        }

        // Runs before the device_id check, so a device_id contributed by a collector is already
        // present on this same call.
        jsonObject = addNativeKey(jsonObject);

        try {
            // 从日志数据中初始化请求参数 (the device id collector writes "device_id")
            if (mRequestParam == null && jsonObject.has("device_id")) {
                // Set only once; later entries never refresh these identity values.
                mRequestParam = new RequestParam();
                mRequestParam.setDeviceId(jsonObject.optString("device_id"));
                mRequestParam.setPid(jsonObject.optString("pid"));
                mRequestParam.setGid(jsonObject.optString("gid"));
                mRequestParam.setSn(jsonObject.optString("sn"));
                mRequestParam.setUdid(jsonObject.optString("udid"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String tag = "Native";

            // optString returns "" for a missing key, so an entry without a tag falls back to
            // "Native".
            if (!TextUtils.isEmpty(jsonObject.optString(LOCAL_KEY))) {
                tag = jsonObject.optString(LOCAL_KEY);
            }

            // Removed before filtering, so neither the filters nor the written output see the
            // marker.
            jsonObject.remove(LOCAL_KEY);

            // A filter returning true keeps the entry local only: it is written through saveLocal
            // without a log_id, never reaches BLog.writeBLog, and the counter is not advanced.
            for (UELogFilter uelog : ctx.filters) {
                if (uelog.filter(jsonObject)) {
                    saveLocal(4, tag, jsonObject.toString());
                    return;
                }
            }

            // Only entries that pass every filter take the next counter value.
            jsonObject.put("log_id", xKeepInt.increment());
            String savedString = jsonObject.toString();

            saveLocal(4, tag, savedString);

            // The warning raised here comes back into saveLog later as a small app_exception
            // counter record posted on the log handler.
            if (savedString.length() >= MAX_UELOG_SIZE) {
                WmonitorUtils.warning("UELog", WmonitorConstants.MODULE_TYPE_UELOG_LOGSIZE_EXCEED1M, "单条log大于1MB,截取前200字符: " + savedString.substring(0, 200));
                return;
            }

            BLog.writeBLog(4, savedString);
        } catch (JSONException je) {
            Log.e(TAG, "saveLog Failed:" + je);
        }
    }

    /**
     * Mutates and returns the same object; collectors run after the fixed fields while holding the
     * ctx.collectors lock, so a collector can overwrite any of them.
     */
    @Override
    public JSONObject addNativeKey(JSONObject jsonObject) {
        try {
            jsonObject.put("client_time", formatDate(System.currentTimeMillis()));
            jsonObject.put("boot_time", SystemClock.elapsedRealtime());
            jsonObject.put("app_version", GlobalEnv.getVid());
            jsonObject.put("pid", GlobalEnv.getPid());
            jsonObject.put("coordinate_system", "BD09");       // 坐标系统
            synchronized (ctx.collectors) {
                for (UELogDataCollector c : ctx.collectors) {
                    c.addNativeKV(jsonObject);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "addNativeKVError:" + e);
        }

        return jsonObject;
    }

    /**
     * Appends "vid: <vid>" straight onto the text with no separator; Java strings are immutable,
     * so only the returned value carries the suffix.
     */
    @Override
    public String addLocalKey(String jsonStr) {
        jsonStr += "vid: " + GlobalEnv.getVid();
        synchronized (ctx.localCollectors) {
            for (LocalLogDataCollector c : ctx.localCollectors) {
                c.addLocalKV(jsonStr);
            }
        }

        return jsonStr;
    }

    /**
     * Order matters: BLog is initialised before any write, and the counter exists before saveLog
     * accepts entries; polling starts last.
     */
    @Override
    public void startTimer() {
        BLog.init();

        xKeepInt = new XKeepInt("uelog");

        // 初始化定时器
        startPolling();
    }

    @Override
    public void stopTimer() {

    }

    /**
     * The first run comes after 10 s, then one every 300 s; java.util.Timer throws
     * IllegalStateException if the same TimerTask is scheduled twice, so this must be called only
     * once.
     */
    public void startPolling() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTask == null) {
            mTask = new TimerTask() {
                @Override
                public void run() {
                    // 进行网络请求
                    if (mRequestParam != null) {
                        // checkUploadTask runs on the Timer's own thread; only the returned task
                        // list is handed on to the upload thread.
                        doUploadLocalLog(RemoteServiceProvider.get().checkUploadTask(mRequestParam));
                    }
                }
            };
        }

        mTimer.schedule(mTask, 10000L, 300 * 1000L);
    }

    /**
     * Tasks run one after another on the single "blog-upload-task" thread, and each goes through
     * gather, upload and report before the next starts.
     */
    private void doUploadLocalLog(final ArrayList<UploadTaskInfo> tasks) {
        obtainUploadHandler().post(new Runnable() {
            @Override
            public void run() {
                for (UploadTaskInfo taskInfo : tasks) {
                    ArrayList<String> uploadFiles = getNeedUploadFiles(taskInfo);
                    ArrayList<String> fileKeyList = doUpload(uploadFiles);
                    finishUpload(taskInfo, fileKeyList);
                }
            }
        });
    }

    /**
     * Lazily starts the "blog-handler" thread and returns the same Handler afterwards;
     * WmonitorUtils posts its monitoring records here.
     */
    @Override
    public Handler obtainLogHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("blog-handler");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        return handler;
    }

    private Handler obtainUploadHandler() {
        if (uploadHandler == null) {
            HandlerThread handlerThread = new HandlerThread("blog-upload-task");
            handlerThread.start();
            uploadHandler = new Handler(handlerThread.getLooper());
        }

        return uploadHandler;
    }

    @Override
    public HttpUrl getHttpUrl() {
        return BLogUpLoadImpl.getHttpUrl();
    }

    /**
     * Returns the keys of the files that uploaded; a file that still fails after its retries adds
     * no key, so the list can be shorter than the input. A null key from uploadLocalLog would
     * throw here. The compressed copy is removed once its tries are over.
     */
    private ArrayList<String> doUpload(ArrayList<String> uploadFiles) {
        final ArrayList<String> fileKeyList = new ArrayList<>();
        for (String path : uploadFiles) {
            String fileKey = RemoteServiceProvider.get().uploadLocalLog(path);
            // 上传失败时重试
            if (!fileKey.isEmpty()) {
                fileKeyList.add(fileKey);
            } else {
                retryUploadFile(path, fileKeyList);
            }
            GZipUtils.removeCompressFile(path);
        }
        return fileKeyList;
    }

    /**
     * Makes up to three more attempts, four in all with doUpload's first try; the first non-empty
     * key is added and ends the loop.
     */
    private void retryUploadFile(String path, ArrayList<String> fileKeyList) {
        while (retryTimes < 3) {
            retryTimes++;
            String fileKey = RemoteServiceProvider.get().uploadLocalLog(path);
            if (!fileKey.isEmpty()) {
                fileKeyList.add(fileKey);
                break;
            }
        }
        retryTimes = 0;
    }

    /**
     * Reports the task id, its time window and the collected keys under the identity in
     * mRequestParam, which the polling check has already ensured is set; an empty key list is
     * still reported.
     */
    private void finishUpload(UploadTaskInfo taskInfo, ArrayList<String> fileKeyList) {
        FinishTaskRequestParam finishTaskRequestParam = new FinishTaskRequestParam();
        finishTaskRequestParam.setPid(mRequestParam.getPid());
        finishTaskRequestParam.setTaskId(taskInfo.getTaskId());
        finishTaskRequestParam.setFileKeyList(fileKeyList);
        finishTaskRequestParam.setDeviceId(mRequestParam.getDeviceId());
        finishTaskRequestParam.setGid(mRequestParam.getGid());
        finishTaskRequestParam.setUdid(mRequestParam.getUdid());
        finishTaskRequestParam.setSn(mRequestParam.getSn());
        finishTaskRequestParam.setStartTime(taskInfo.getStartTime());
        finishTaskRequestParam.setEndTime(taskInfo.getEndTime());
        RemoteServiceProvider.get().finishUpload(finishTaskRequestParam);
    }

    /**
     * Scans both log directories. Example: a window of 1,000,000–2,000,000 ms with files named for
     * 500, 900 and 1500 seconds yields the 1500 file in the window plus the 900 file as the newest
     * earlier one; the 500 file is left out.
     */
    private ArrayList<String> getNeedUploadFiles(UploadTaskInfo taskInfo) {
        ArrayList<String> afterFiles = new ArrayList<>();
        ArrayList<String> dirs = new ArrayList<>();
        dirs.add(BLog.getLocalLogDir());

        dirs.add(BLog.getSimpleInitDir());

        for (String dir : dirs) {
            ArrayList<File> beforeFiles = new ArrayList<>();
            File dirFile = new File(dir);

            // A path that is missing or is not a directory adds nothing.
            if (dirFile.isDirectory()) {

                long startTime = taskInfo.getStartTime();
                long endTime = taskInfo.getEndTime();
                File[] files = dirFile.listFiles();
                long recentlyCreateTime = 0;
                for (File file : files) {
                    long createTime = getCreateTime("LocalLog", file);

                    // A name without the prefix, or one that cannot be parsed, yields 0 and is
                    // skipped.
                    if (createTime == 0) {
                        continue;
                    }

                    // Both window bounds are inclusive.
                    if (createTime >= startTime && createTime <= endTime) {
                        Log.d(TAG, "添加上报文件: " + file.getPath());
                        // When compression is on, the path returned by GZipUtils.compress is
                        // queued instead of the original file.
                        afterFiles.add(UELogHelper.sLocalLogEnableCompression ? GZipUtils.compress(file.getPath()) : file.getPath());
                    } else if (createTime < startTime) {
                        recentlyCreateTime = Math.max(recentlyCreateTime, createTime);
                        beforeFiles.add(file);
                    }
                }

                // The second pass adds every earlier file that shares the newest pre-window time,
                // so ties are all included.
                if (recentlyCreateTime > 0) {
                    for (File file : beforeFiles) {
                        if (getCreateTime("LocalLog", file) == recentlyCreateTime) {
                            Log.d(TAG, "添加上报文件: " + file.getPath());
                            afterFiles.add(UELogHelper.sLocalLogEnableCompression ? GZipUtils.compress(file.getPath()) : file.getPath());
                        }
                    }
                }
            }
        }

        return afterFiles;
    }

    /**
     * Reads seconds from the name, between the prefix and the next "_". Example:
     * "LocalLog1234_a.log" gives "1234" and returns 1,234,000 ms. If no "_" follows the prefix,
     * substring throws and 0 is returned.
     */
    private static long getCreateTime(String prefix, File file) {
        String fileName = file.getName();
        long timeLongMills = 0;
        try {
            int preIndex = fileName.indexOf(prefix);
            if (preIndex < 0) {
                return 0;
            }

            String logName = fileName.substring(preIndex + prefix.length());
            String timeS = logName.substring(0, logName.indexOf("_"));
            timeLongMills = Long.parseLong(timeS) * 1000;

        } catch (Exception e) {
            android.util.Log.e(TAG, "Get Create Time Failed: " + file.getPath(), e);
        }

        return timeLongMills;
    }

    /**
     * Format date.
     */
    private static String formatDate(long time) {
        // A zero time prints "-" instead of a formatted date.
        if (time == 0) {
            return "-";
        }
        return fmt.print(time);
    }
}
