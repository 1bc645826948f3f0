/*
 * Collects crash reports from intents and uploads them one at a time as multipart POST requests,
 * working on a private HandlerThread. The static sendCrash overloads run in the crashing caller
 * and start this service. One saves params and optional dump and log texts into a bcp file, or
 * packs them into intent extras if saving fails; the other passes only an existing file path.
 * onStartCommand turns each intent into a form-field map with transToMap and queues it. It then
 * restarts mLoopRunnable, which ticks every second and sends the first entry whose backoff has
 * passed. A successful upload deletes the file; a failure reschedules the entry with exponential
 * delay. An empty queue ends the process, and SharedPreferences timestamps trim the payload when
 * three fresh crashes fall within an hour.
 */
package com.evsafen.sdk.errors;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.Interceptor.GzipRequestInterceptor;
import com.evsafen.sdk.errors.util.CHFileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CrashSendService extends Service {

    /**
     * Set in onCreate from GlobalEnv.isProduct(), so the instance sendCrash must only run after
     * onCreate.
     */
    private static String CRASH_URL;

    private static final String TAG = "CrashSendService";

    private static final String KEY_FILE_PATH = "file_path";
    private static final String KEY_FROM_FILE = "from_file";
    private static final String KEY_IN_BCP = "in_bcp_file";
    private static final String KEY_CRASH_LOG = "crash_log";
    private static final String KEY_CLIENT_TYPE = "clientType";
    private static final String KEY_TRY_COUNT = "tryCount";
    private static final String KEY_SEND_AT = "sendAt";

    /**
     * MAX_NUM is both the number of timestamps kept and the count that triggers limiting;
     * TIME_PERIOD is one hour in milliseconds (3,600,000).
     */
    private static final int MAX_NUM = 3;
    private static final long TIME_PERIOD = 1000 * 60 * 60;

    /**
     * Queue, mSending and the retry fields are only touched from runnables posted to mHandler, so
     * this single worker thread serialises them without locks.
     */
    private volatile Looper mServiceLooper;
    private volatile Handler mHandler;
    private static ObjectMapper sObjectMapper = new ObjectMapper();

    /**
     * 记录最近的上报时间，每小时超过3次时只上报精简内容
     */
    private SharedPreferences mSP;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        CRASH_URL = GlobalEnv.isProduct() ? "https://crashplatform.prod.example/crashPlatform/client/v2/report"
                : "http://crashplatform.test.example/crashPlatform/client/v2/report";

        HandlerThread thread = new HandlerThread("[CrashService]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mHandler = new Handler(mServiceLooper);
        // Both the preferences file and the key inside it are named crash_log; the value is a
        // comma-separated list of millisecond timestamps.
        mSP = getSharedPreferences(KEY_CRASH_LOG, MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Quitting the looper ends the worker thread and drops any pending ticks or queued
        // callbacks.
        mServiceLooper.quit();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; a null intent carries nothing to send and is dropped.
                if (intent == null)
                    return;

                if (!intent.hasExtra(KEY_FILE_PATH))
                    return;

                String path = intent.getStringExtra(KEY_FILE_PATH);
                // Duplicates are detected by path among entries still queued; successful entries
                // leave mCrashQueue, so the same path could be queued again later.
                for (Pair<String, Map<String, Object>> one : mCrashQueue) {
                    if (one.first.equals(path)) {
                        // ignore duplicate crash msg
                        return;
                    }
                }

                Map<String, Object> crash = transToMap(path, intent);
                if (crash != null) {
                    Log.d(TAG, "enqueue: " + path);
                    mCrashQueue.add(new Pair<>(path, crash));
                    // Only intents from the params overload set from_file to false, so only fresh
                    // in-process crashes count toward the hourly limit.
                    if (!intent.getBooleanExtra(KEY_FROM_FILE, true))
                        CrashSendService.this.updateLimitInfo();
                }

                // Removing before posting keeps a single pending loop runnable, however many
                // intents arrive, and forces an immediate tick. This happens even when transToMap
                // returned null, so an empty queue then ends the process.
                mHandler.removeCallbacks(mLoopRunnable);
                mHandler.post(mLoopRunnable);
            }
        });

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Counts stored timestamps newer than one hour ago. Example: entries 10, 40 and 50 minutes old
     * give count 3, so limiting is on; if one were 70 minutes old the count is 2 and it is off. An
     * empty string splits to one empty piece, which is skipped.
     */
    private boolean isNeedLimit() {
        String log = mSP.getString(KEY_CRASH_LOG, "");
        String[] record = log.split(",");

        boolean need = false;
        long base = System.currentTimeMillis() - TIME_PERIOD;
        int count = 0;

        for (String one : record) {
            if (TextUtils.isEmpty(one))
                continue;

            if (Long.valueOf(one) > base)
                ++count;
        }

        if (count >= MAX_NUM)
            need = true;

        return need;
    }

    /**
     * Appends the current time and keeps only the last MAX_NUM entries. Example: stored "a,b,c"
     * becomes "a,b,c,now", start is 4-3=1, and "b,c,now" is written back. A missing value yields
     * just "now".
     */
    private void updateLimitInfo() {
        String log = mSP.getString(KEY_CRASH_LOG, null);
        String now = log == null ? "" + System.currentTimeMillis() : log + "," + System.currentTimeMillis();

        StringBuilder limit = new StringBuilder();
        String[] lines = now.split(",");

        int start = Math.max(lines.length - MAX_NUM, 0);
        for (int i = start; i < lines.length; ++i) {
            if (limit.length() != 0)
                limit.append(",");

            limit.append(lines[i]);
        }

        mSP.edit().putString(KEY_CRASH_LOG, limit.toString()).apply();
    }

    /**
     * True from enqueueing a request until its callback has been handled on the worker thread, so
     * at most one upload is in flight.
     */
    private boolean mSending = false;
    /**
     * Re-posts itself every 1000 ms as long as checkOrSendCrash returns true; the chain ends only
     * when the queue empties and the process is killed.
     */
    private Runnable mLoopRunnable = new Runnable() {
        @Override
        public void run() {
            // return false when kill self
            if (checkOrSendCrash())
                mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Each entry pairs the file path with the form fields, plus the bookkeeping keys tryCount and
     * sendAt that sendCrash does not upload.
     */
    private ArrayList<Pair<String, Map<String, Object>>> mCrashQueue = new ArrayList<>();
    private ArrayList<String> mSendedQueue = new ArrayList<>();

    private boolean checkOrSendCrash() {
        Log.d(TAG, "ticktock");

        // An upload is still running, so keep polling without starting another.
        if (mSending)
            return true;

        // Nothing left to send: stop the service and process, and return false so the loop is not
        // re-posted.
        if (mCrashQueue.isEmpty()) {
            killMyself();
            return false;
        }

        Pair<String, Map<String, Object>> selected = null;
        long now = System.currentTimeMillis();
        // Picks the first eligible entry in insertion order; entries never tried have no sendAt
        // and are eligible at once.
        for (final Pair<String, Map<String, Object>> one : mCrashQueue)
        {
            Long nextAt = (Long) one.second.get(KEY_SEND_AT);
            if (nextAt == null || now > nextAt) {
                selected = one;
                break;
            }
        }

        // Every entry is still waiting out its backoff delay.
        if (selected == null)
            return true;

        mSending = true;
        final Pair<String, Map<String, Object>> finalSelected = selected;

        // The count is raised before sending, so the first failure sees 1 and waits 2 s.
        Integer tryCount = (Integer) selected.second.get(KEY_TRY_COUNT);
        if (tryCount == null)
            tryCount = 0;
        selected.second.put(KEY_TRY_COUNT, tryCount + 1);

        // The limit is decided at send time. OkHttp calls back on its own threads, so both
        // callbacks post their work to mHandler to keep queue state on the worker thread.
        sendCrash(selected.second, isNeedLimit(), new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSending = false;
                        Log.d(TAG , "sendFail: " + finalSelected.first + "\n" + e.getMessage());

                        // The entry stays queued with a new sendAt and is retried once that time
                        // passes.
                        setDelayTime((HashMap<String, Object>) finalSelected.second);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSending = false;
                        if (response.isSuccessful()) {
                            // On success the crash file is deleted and the entry leaves the queue;
                            // its path is recorded in mSendedQueue.
                            boolean ret = CHFileUtils.deleteFiles(finalSelected.first);
                            mCrashQueue.remove(finalSelected);
                            mSendedQueue.add(finalSelected.first);

                            Log.d(TAG , "sendSuccess: " + finalSelected.first + "\ndeleteFile: " + ret);
                        } else {
                            Log.d(TAG , "sendFail: " + finalSelected.first + "\n" +
                                    "code: " + response.code() + " msg: " + response.message());

                            // A non-successful HTTP status gets the same backoff as a network
                            // failure.
                            setDelayTime((HashMap<String, Object>) finalSelected.second);
                        }
                    }
                });
            }
        });

        return true;
    }

    /**
     * Delay is 1000 ms shifted left by the try count, capped at 7: tries 1, 3 and 7 or more give 2
     * s, 8 s and 128 s. A missing or negative count gives 1 s.
     */
    private void setDelayTime(HashMap<String, Object> one) {
        Integer tryCount = (Integer) one.get(KEY_TRY_COUNT);
        if (tryCount == null || tryCount < 0)
            tryCount = 0;
        tryCount = Math.min(7, tryCount);

        long delayTime = 1000L << tryCount;
        long sendAt = System.currentTimeMillis() + delayTime;
        one.put(KEY_SEND_AT, sendAt);

        Log.d(TAG, "tryCount: " + tryCount + " delay: " + delayTime/1000 + "s" +
                " nextAt: " + new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date(sendAt)));
    }

    /**
     *
     * param from file:
     *   @see #transCrashFile
     * param from params directly
     *   @see #sendCrash(Context, Map, String, String, String, String, String)
     *
     * return null if it's an invalid one
     */
    private Map<String, Object> transToMap(String path, Intent intent) {
        // The file branch runs unless both extras are false, which only the params overload sets
        // when saving its bcp file failed. Any Throwable yields null, so the intent is skipped.
        Map<String, Object> crash = null;

        try {
            boolean transFile = intent.getBooleanExtra(KEY_FROM_FILE, true);
            boolean inBCP = intent.getBooleanExtra(KEY_IN_BCP, true);

            if (transFile || inBCP) {
                crash = transCrashFile(path);
            } else {
                crash = new HashMap<>();

                transStringInfo(intent, crash, "params");
                // The client type follows whether non-empty crashStack bytes arrived in the
                // intent.
                boolean isSOCrash = transBytesInfo(intent, crash, "crashStack");

                crash.put(KEY_CLIENT_TYPE, isSOCrash ? "android_so" : "android_java");
            }

        } catch (Throwable e) {
            crash = null;
            Log.e(TAG, com.evsafen.sdk.errors.util.ErrorStackUtil.getCrashStack(e));
        }

        return crash;
    }

    /**
     * Stores the bytes under the same key and returns true only when the extra holds a non-empty
     * array.
     */
    private boolean transBytesInfo(Intent intent, Map<String, Object> crash, String key) {
        if (!intent.hasExtra(key))
            return false;

        boolean success = false;
        byte[] bytes = intent.getByteArrayExtra(key);

        if (bytes != null && bytes.length != 0) {
            crash.put(key, bytes);
            success = true;
        }


        return success;
    }

    /**
     * Same rule for strings: an absent or empty extra stores nothing and returns false.
     */
    private boolean transStringInfo(Intent intent, Map<String, Object> crash, String key) {
        if (!intent.hasExtra(key))
            return false;

        boolean success = false;
        String param = intent.getStringExtra(key);

        if (TextUtils.isEmpty(param))
            return false;

        crash.put(key, param);
        success = true;

        return success;
    }

    private Map<String, Object> transCrashFile(String path) throws IOException {
        Map<String, Object> crash = null;

        String file = new File(path).getName();
        // bcp file names start with 20 digits or underscores and end in an underscore, four digits
        // and the bcp extension. Fields come from readBCPFile, and a crashStack part marks the
        // crash as native.
        if (file.matches("^[0-9_]{20}\\w+_\\d{4}.bcp")) {
            crash = CHFileUtils.readBCPFile(path);
            if (crash == null)
                return null;

            crash.put(KEY_CLIENT_TYPE, crash.containsKey("crashStack") ?
                    "android_so" : "android_java");
        } else if (file.matches("^\\d{14}--[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{8}-[a-z0-9]{8}\\.dmp")) {
            // For dmp files, fresh device info is collected here and serialised to JSON params
            // with crashType "3"; the raw dump bytes become crashStack.
            Map<?, ?> info = UncaughtExceptionManager.generateCrashInfo(null, null, getApplication());

            Map<String, Object> params = new HashMap<>();
            params.put("pid", info.get("pid"));
            params.put("deviceId", info.get("deviceId"));
            params.put("gid", info.get("gid"));
            params.put("osVersion", info.get("osVersion"));
            params.put("platform", info.get("platform"));
            params.put("isRooted", info.get("isRooted"));
            params.put("mobileBrand", info.get("mobileBrand"));
            params.put("mobileModel", info.get("mobileModel"));
            params.put("buildType", info.get("buildType"));
            params.put("crashType", "3");

            String param = sObjectMapper.writeValueAsString(params);

            crash = new HashMap<>();
            crash.put("params", param);
            crash.put(KEY_CLIENT_TYPE, "android_so");
            crash.put("crashStack", CHFileUtils.getFile(path));

        } else {
            // Any other file is read whole as the params text, decoded with the platform default
            // charset.
            crash = new HashMap<>();

            crash.put(KEY_CLIENT_TYPE, "android_java");
            crash.put("params", new String(CHFileUtils.getFile(path)));
        }

        return crash;
    }

    /**
     * @param dumpPath may be null
     * other crash fields may be null too, only ctx and params must not be null
     * @return true: prepare done
     */
    public static boolean sendCrash(Context ctx, Map<String, String> params,
                                    String dumpPath, String logcat, String events, String page, String threadInfo) {
        // Runs in the caller's process. It returns false only for bad input or a JSON failure;
        // after that it returns true even if saving or starting the service failed.
        if (ctx == null || params == null || params.isEmpty())
            return false;

        String param;
        try {
            // Adds two placeholder values to the caller's map. The prepare token is replaced here
            // with a save summary; the place token is replaced in the service with part sizes.
            params.put("__perpare_send_", "(__-_prepare_holder_-_----)");
            params.put("__sending_logger_", "(__-_place_holder_-_----)");

            param = new ObjectMapper().writeValueAsString(params);
        } catch (Exception ignore) {
            return false;
        }

        Log.d(TAG, param);

        String message;
        boolean ret = false;

        // dump maybe big file
        boolean isDump = TextUtils.isEmpty(dumpPath) == false;
        // The path is generated before saving and still travels in the intent if saving fails,
        // where it serves as the queue key and deletion target.
        String path = CHFileUtils.generateCrashPath(ctx, isDump);

        message = String.format("savaPath: %s dump: %s logcat: %s events: %s page: %s thread: %s saveCrash: %s",
                path, dumpPath != null, logcat != null, events != null, page != null, threadInfo != null,
                "(__-_prepare_holder_-_----)");
        // The summary itself ends with the prepare token, so param still holds one. If saving
        // throws, that token becomes the stack trace; if saving succeeds, it is left in the text.
        param = param.replace("(__-_prepare_holder_-_----)", message);

        byte[] dump = null;
        try {
            if (isDump)
                dump = CHFileUtils.getFile(dumpPath);

            ret = CHFileUtils.saveBCPFile(path, param, dump, logcat, events, page, threadInfo);
            // The dump file is deleted only once its contents are in the bcp file.
            if (ret)
                CHFileUtils.deleteFiles(dumpPath);

        } catch (Throwable e) {
            String stack = com.evsafen.sdk.errors.util.ErrorStackUtil.getCrashStack(e);
            param = param.replace("(__-_prepare_holder_-_----)", stack);

            Log.e(TAG, stack);
        }

        Log.d(TAG, message);
        Intent intent = new Intent(ctx, CrashSendService.class);
        // from_file false marks this as a fresh crash, which updateLimitInfo counts.
        intent.putExtra(KEY_FILE_PATH, path).putExtra(KEY_FROM_FILE, false);

        if (ret)    // crash content already saved to the bcp file
            intent.putExtra(KEY_IN_BCP, true);
        else {
            // Fallback when no bcp file exists: the content travels inline in the intent extras.
            intent.putExtra(KEY_IN_BCP, false);
            putString(intent, "params", param, false);

            if (dump != null) {
                // Dumps over 950,000 bytes are replaced by a short notice, keeping the intent
                // within the Binder transaction size limit.
                if (dump.length > 950 * 1000) {
                    String invalid = "file system not available and dump file to large. send fail";
                    dump = invalid.getBytes();
                }

                intent.putExtra("crashStack", dump);
            }
        }

        try {
            // A failed service start is only logged.
            ctx.startService(intent);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
        }

        return true;
    }

    /**
     * Returns false for a null intent or value. With copyBytes it stores the default-charset
     * bytes, otherwise the string itself; the only call passes false.
     */
    private static boolean putString(Intent intent, String key, String value, boolean copyBytes) {
        if (intent == null || value == null)
            return false;

        if (copyBytes)
            intent.putExtra(key, value.getBytes());
        else
            intent.putExtra(key, value);

        return true;
    }

    public static boolean sendCrash(Context ctx, String path) {
        // For crash files already on disk: from_file true sends them through transCrashFile by
        // name and keeps them out of the hourly count.
        if (ctx == null || TextUtils.isEmpty(path))
            return false;

        Log.d(TAG, "sendToSevice: " + path);

        Intent intent = new Intent(ctx, CrashSendService.class);
        intent.putExtra(KEY_FILE_PATH, path).putExtra(KEY_FROM_FILE, true);

        try {
            ctx.startService(intent);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
        }

        return true;
    }

    /**
     * Fixed timeouts, redirects disabled, and GzipRequestInterceptor applied to each request.
     */
    private OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(new GzipRequestInterceptor())
            .build();

    /**
     * crashStack is always attempted, but the four log parts only when not limited. The place
     * token in params is replaced by a size summary such as "crashStack: 0, androidLogcat: 1200,
     * …, isLimited: false, param: 345", where the param length is measured before that
     * replacement.
     */
    private void sendCrash(Map<String, Object> crash, boolean isLimit, Callback cb) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart(KEY_CLIENT_TYPE, (String) crash.get(KEY_CLIENT_TYPE));

        StringBuilder message = new StringBuilder();

        addPartFile(builder, crash, "crashStack", "application/octet-stream", message);
        if (!isLimit) {
            addPartFile(builder, crash, "androidLogcat", "text/plain", message);
            addPartFile(builder, crash, "androidEvent", "text/plain", message);
            addPartFile(builder, crash, "pageHistory", "text/plain", message);
            addPartFile(builder, crash, "threadInfo", "text/plain", message);
        }

        String params = (String) crash.get("params");
        message.append("isLimited: ").append(isLimit).append(", ").append("param: ").append(params.length());
        params = params.replace("(__-_place_holder_-_----)", message.toString());

        builder.addFormDataPart("params", params);


        Log.d(TAG, "limited: " + isLimit + " sendCrash: " + crash.get("params"));

        mOkHttpClient.newCall(new Request.Builder()
                .url(CRASH_URL)
                .post(builder.build())
                .build())
                .enqueue(cb);
    }

    /**
     * Values must be byte arrays. A missing key adds only "key: 0, " to the summary; otherwise a
     * file part named after the key is added with the given media type.
     */
    private void addPartFile(MultipartBody.Builder builder, Map<String, Object> crash, String key,
                             String fileType, StringBuilder msg) {
        byte[] dump = null;
        if ((dump = (byte[]) crash.get(key)) == null) {
            msg.append(key).append(": ");
            msg.append("0, ");
            return;
        }

        builder.addFormDataPart(key, key,
                RequestBody.create(MediaType.parse(fileType), dump));

        msg.append(key).append(": ");
        msg.append(dump.length).append(", ");
    }

    private void killMyself() {
        Log.d(TAG, "kill crash process");

        // killProcess ends the process running this service, discarding everything in memory, so
        // it is only reached once the queue is empty.
        stopSelf();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
