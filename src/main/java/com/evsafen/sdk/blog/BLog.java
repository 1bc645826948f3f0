/*
 * Java front end to the native xlog library, writing two log topics, uelog and locallog, plus a
 * trackself stream. At most one of init or simpleInit runs per process; repeating the same one
 * returns early, calling the other throws IllegalStateException. init builds directories under the
 * app files dir, reads trackself settings from SharedPreferences and configures both topics
 * through BLogTopicConfig handles; simpleInit uses a caller-chosen asset directory and upload
 * callback. Both start the native thread pool first and call monitorBLLog last, after which the
 * writeBLog overloads route content to a topic by name.
 */
package com.evsafen.sdk.blog;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelogutil.ULTraceUtil;
import com.evsafen.sdk.utils.GZipUtils;

import java.io.File;

import org.json.JSONObject;

public class BLog {

    private static final String TAG = "BLog";
    private static String sBLogDir;
    private static String sTrackSelfDir;
    private static String sLocalLogDir;
    private static BLogUpLoadImpl upLoad;
    private static boolean normalInit;
    private static boolean simpleInit;
    /**
     * Zero-length array used only as the monitor guarding normalInit and simpleInit.
     */
    private static final Object[] initLock = new Object[0];
    /**
     * Set only by init(); it stays null after simpleInit, which turns setTrackSelf into a no-op.
     */
    private static SharedPreferences sp;

    private static final String LOCAL_TOPIC_NAME = "locallog";
    private static final String UE_TOPIC_NAME = "uelog";

    public static final int LOG_TYPE_WARNING = 1;
    public static final int LOG_TYPE_UELOG = 2;
    public static final int LOG_TYPE_LOCALLOG = 3;

    /**
     * Higher numbers are more verbose; LOG_LEVEL_ALL shares 6 with VERBOSE and NONE is 0, the
     * bounds setTrackSelf clamps to.
     */
    public static final int LOG_LEVEL_VERBOSE = 6;
    public static final int LOG_LEVEL_DEBUG = 5;
    public static final int LOG_LEVEL_INFO = 4;
    public static final int LOG_LEVEL_WARN = 3;
    public static final int LOG_LEVEL_ERROR = 2;
    public static final int LOG_LEVEL_FATAL = 1;
    public static final int LOG_LEVEL_ALL = 6;
    public static final int LOG_LEVEL_NONE = 0;


    /**
     * Minimum and maximum buffer sizes, 1,000 and 10,240, passed to initBLLog by simpleInit.
     */
    private static final int MIN_BUFFER_SIZE = 1000;
    /**
     10k
     */
    private static final int DEFAULT_MAX_BUFFER_SIZE = 10 * 1024;


    // 默认的TrackSelf
    public static final String TRACK_SELF = "trackself-";
    /**
     * Fallbacks used when SharedPreferences holds no value or setTrackSelf gets an invalid
     * argument.
     */
    public static final int DEFAULT_MAX_FILE_COUNT = 10;
    public static final int DEFAULT_TRACK_SELF_LEVEL = LOG_LEVEL_ERROR;
    public static final int DEFAULT_MAX_FILE_LENGTH = 100 * 1024;
    public static final boolean DEFAULT_TRACK_SELF_UPLOAD = true;
    public static final boolean DEFAULT_TRACK_SELF_DELETE = true;

    /**
     * Passing this as logLevel to setTrackSelf selects DEFAULT_TRACK_SELF_LEVEL.
     */
    public static final int TRACK_SELF_INVALID = -1;



    /**
     * Full setup; UELogHelper.ctx must already hold a context, because sp and every directory
     * getter read it.
     */
    public static void init() {
        // Only the flag check and set are locked; the setup below runs outside the lock, so a
        // second caller can return while the first is still initializing.
        synchronized (initLock) {
            if (normalInit) {
                return;
            }
            if (simpleInit) {
                throw new IllegalStateException("已经调用过simpleInit了！");
            }
            normalInit = true;
        }
        // Must be assigned before initLogTrackSelf() below, which reads its settings from it.
        sp = UELogHelper.ctx.context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        /**
         * init thread pool
         */
        initThreadPool4Log(1,1);
        sBLogDir = getBLogDir();
        Log.d(TAG, "dirpath = " + sBLogDir);
        // Only computes sTrackSelfDir, which initLogTrackSelf() hands to native code, so this must
        // come before that call.
        createSaveDir();
        sLocalLogDir = getLocalLogDir();
        // Clears matching LocalLog files in the local log directory before its topic is configured
        // below.
        removeOldFiles(sLocalLogDir);
        initLogTrackSelf();

        upLoad = new BLogUpLoadImpl();
        BLogTopicConfig uelogConfig = new BLogTopicConfig(BLog.LOG_TYPE_UELOG);
        uelogConfig.setTopicName(UE_TOPIC_NAME);
        uelogConfig.setFilenamePrefix("UELog");
        uelogConfig.setSaveDir(sBLogDir);
        uelogConfig.setUpload(upLoad);
        uelogConfig.setEnableCompression(false);
        // 10*1000*1000 is 10,000,000, the per-file limit; unlike locallog, this topic sets no
        // total limit.
        uelogConfig.setLimitedFileSize(10*1000*1000);
        uelogConfig.setEnableEncryption(UELogHelper.sLocalLogEnableEncryption);
        // Native code reads the config through its handle, so every setter above must run before
        // this call.
        initBLLogWithConfig(uelogConfig.nativeHandle);
        /**
         * 初始化localog
         * 定义本地日志的最大占用为100M
         */
        BLogTopicConfig localLogConfig = new BLogTopicConfig(BLog.LOG_TYPE_LOCALLOG);
        localLogConfig.setTopicName(LOCAL_TOPIC_NAME);
        localLogConfig.setFilenamePrefix("LocalLog");
        localLogConfig.setSaveDir(sLocalLogDir);
        localLogConfig.setEnableCompression(false);
        localLogConfig.setLimitedFileSize(10*1000*1000);
        localLogConfig.setLimitedTotal(100*1000*1000);
        localLogConfig.setEnableEncryption(UELogHelper.sLocalLogEnableEncryption);
        initBLLogWithConfig(localLogConfig.nativeHandle);
        // Runs only after both topics are configured.
        monitorBLLog();
    }

    /**
     * Alternative setup for one asset directory with the caller's upload callback; it never sets
     * sp, so later setTrackSelf calls do nothing.
     */
    public static void simpleInit(String assetType, Context context, UpLoad upLoad) {
        Log.d(TAG, "simpleInit name=" + assetType + ", simpleInit=" + simpleInit);
        synchronized (initLock) {
            if (simpleInit) {
                return;
            }
            if (normalInit) {
                throw new IllegalStateException("已经调用过init了！");
            }
            simpleInit = true;
        }
        /**
         * init thread pool
         */
        initThreadPool4Log(1,1);
        // getFileDir returns a path with no trailing separator, so saveDir + "LocalLog" names a
        // sibling directory: assetType keepAliveRnxLogs gives <files>/keepAliveRnxLogsLocalLog,
        // the same path getSimpleInitDir builds.
        final String saveDir = getFileDir(assetType, context);

        /**删除上次创建的 本地文件*/
        removeOldFiles(saveDir + "LocalLog");
        // INFO is the file level, while the console level passed below is DEBUG.
        int logLevel = LOG_LEVEL_INFO;
        String old = saveDir + "/trackself-";
        // Trackself path under saveDir, made unique by the timestamp, with level 0
        // (LOG_LEVEL_NONE) and zero size and count.
        initLogTrackSelf(old + System.currentTimeMillis(), 0, 0, 0);
        // Following the parameter docs: file level INFO, no compression or encryption, prefix
        // UELog, buffers 1,000 to 10,240, cache days 0, at most 100 files, 52,428,800 bytes (50
        // MiB) local total, monitoring on, and the caller's upload callback.
        initBLLog(LOG_TYPE_UELOG, "uelog", logLevel, false, false, saveDir, "UELog", LOG_LEVEL_DEBUG, MIN_BUFFER_SIZE, DEFAULT_MAX_BUFFER_SIZE, 0, 100, 50 * 1024 * 1024, true, upLoad);


        BLogTopicConfig config = new BLogTopicConfig(LOG_TYPE_LOCALLOG);
        config.setTopicName(LOCAL_TOPIC_NAME);
        config.setFilenamePrefix(assetType + "_LocalLog");
        config.setSaveDir(saveDir + "LocalLog");
        config.setEnableCompression(false);
        config.setLimitedFileSize(10*1000*1000);
        config.setLimitedTotal(100*1000*1000);
        config.setEnableEncryption(UELogHelper.sLocalLogEnableEncryption);
        initBLLogWithConfig(config.nativeHandle);

        monitorBLLog();
    }


    static {
        // Loads xlog when the class is first initialized, before any native method here can run,
        // and times the load with ULTraceUtil.
        ULTraceUtil.traceBegin("xlogLoadSo");
        System.loadLibrary("xlog");
        ULTraceUtil.traceEnd();
    }


    /**
     * Both init paths call this first, with one minimum and one maximum thread, before any topic
     * is configured.
     */
    private static native void initThreadPool4Log(int minCount,int maxCount);


    /**
     * 监控告警类型的状态日志
     */
    private static native void monitorBLLog();


    /**
     * 初始化BLog的参数
     * @param blogType 日志类型
     * @param topicName 存档类型 一个日志类型可以对应多个topic，便于日志分类存档
     * @param logLevel 文件日志的打印等级
     * @param dirPath 日志文件所在的文件夹路径，必须绝对路径
     * @param nameprefix 用来定义日志文件的前缀
     * @param cachedays 定义日志文件过期删除的时间，单位：天
     * @param backupcount 定义日志文件的最大个数
     * @param upload 上传组件回调
     * @return 0表示成功
     */
    private static native int initBLLog(int blogType, String topicName, int logLevel, boolean enableCompression, boolean enableEncryption, String dirPath, String nameprefix,int consoleLevel, int minBufferSize, int maxBufferSize, int cachedays, int backupcount, int localFileTotalSize, boolean monitor, UpLoad upload);

    private static native void initLogTrackSelf(String trackselfPath, int level, int maxTrackSelfFileLength, int maxFileCount);

    private static native void writeBLog(int blogType, String tag, String content);

    /**
     * Takes a BLogTopicConfig.nativeHandle; both init paths use it for locallog, and init also
     * uses it for uelog.
     */
    private static native int initBLLogWithConfig(long nativeHandler);




    /**
     * Reads the values setTrackSelf stored, falling back to the defaults; upload and delete are
     * only logged here, and native code receives the level, file length and file count.
     */
    private static void initLogTrackSelf() {
        int logLevel = sp.getInt("level", DEFAULT_TRACK_SELF_LEVEL);
        int maxFileLength = sp.getInt("maxFileLength", DEFAULT_MAX_FILE_LENGTH);
        int maxFileCount = sp.getInt("maxFileCount", DEFAULT_MAX_FILE_COUNT);
        boolean upload = sp.getBoolean("upload", true);
        boolean del = sp.getBoolean("delete", true);
        Log.d(TAG, "initLogTrackSelf:" + "level = " + logLevel + ", maxFileLength = " + maxFileLength +
                ", maxFileCount = " + maxFileCount + ", upload = " + upload + ", delete = " + del);
        initLogTrackSelf(sTrackSelfDir, logLevel, maxFileLength, maxFileCount);
    }

    /**
     * 配置trackself功能
     *
     * @param logLevel          控制日志采集级别，即当前采集级别及比该等级高的日志都会被记录
     * @param maxFileLength     控制每个文件的大小
     * @param maxFileCount      控制文件个数
     */
    public static void setTrackSelf(int logLevel, int maxFileLength, int maxFileCount, Boolean upload, Boolean delete) {
        // sp is null before init() has run, or after simpleInit, and the settings are then dropped
        // without being saved.
        if (sp == null) {
            return;
        }
        // Worked clamps: -1 becomes DEFAULT_TRACK_SELF_LEVEL (2), 9 becomes 6 and -5 becomes 0;
        // values from 0 to 6 pass unchanged.
        if (logLevel == TRACK_SELF_INVALID) {
            logLevel = DEFAULT_TRACK_SELF_LEVEL;
        } else if (logLevel > LOG_LEVEL_ALL) {
            logLevel = LOG_LEVEL_ALL;
        } else if (logLevel < LOG_LEVEL_NONE) {
            logLevel = LOG_LEVEL_NONE;
        }

        if (maxFileLength <= 0) {
            maxFileLength = DEFAULT_MAX_FILE_LENGTH;
        }

        if (maxFileCount <= 0) {
            maxFileCount = DEFAULT_MAX_FILE_COUNT;
        }

        if (upload == null) {
            upload = DEFAULT_TRACK_SELF_UPLOAD;
        }

        if (delete == null) {
            delete = DEFAULT_TRACK_SELF_DELETE;
        }

        // apply() writes asynchronously; the stored values are applied only when init() next runs
        // initLogTrackSelf().
        sp.edit().putInt("level", logLevel)
                .putInt("maxFileLength", maxFileLength)
                .putInt("maxFileCount", maxFileCount)
                .putBoolean("upload", upload)
                .putBoolean("delete", delete)
                .apply();
    }

    private static void createSaveDir() {
        // Set once per process; the timestamp gives each process start its own trackself path.
        if (sTrackSelfDir == null) {
            sTrackSelfDir = getBLogDir() + "/" + TRACK_SELF + System.currentTimeMillis();
        }
    }

    public static String getTrackSelfDir() {
        return sTrackSelfDir;
    }

    /**
     * Computed lazily on first call; the first call needs UELogHelper.ctx to hold a context.
     */
    public static String getBLogDir() {
        if (sBLogDir == null) {
            sBLogDir = getFileDir("blog", UELogHelper.ctx.context);
        }
        return sBLogDir;
    }

    public static String getLocalLogDir() {
        if (sLocalLogDir == null) {
            sLocalLogDir = BLog.getFileDir("locallog", UELogHelper.ctx.context);
        }
        return sLocalLogDir;
    }

    /**
     * Only builds the path, without creating it, using the external files dir or the internal one
     * when that is unavailable.
     */
    public static String getSimpleInitDir() {
        File externalFilesDir = UELogHelper.ctx.context.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            externalFilesDir = UELogHelper.ctx.context.getFilesDir();
        }
        String path = externalFilesDir.getPath() + "/keepAliveRnxLogs" + "LocalLog";
        return path;
    }

    /**
     * Uses the external files dir, or the internal files dir when that is null, appends dirName,
     * calls mkdirs and returns the path whatever mkdirs returns.
     */
    private static String getFileDir(String dirName, Context context) {
        File file = context.getExternalFilesDir(null);
        if (file == null) {
            file = context.getFilesDir();
        }
        file = new File(file, dirName);
        file.mkdirs();
        return file.getPath();
    }

    /**
     * Does nothing unless path is a directory. For each entry whose name contains LocalLog, the
     * four characters after it are compared with 2022 ignoring case: LocalLog2022... is removed
     * through GZipUtils, LocalLog2023... is kept.
     */
    private static void removeOldFiles(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            for (File f:file.listFiles()) {
                int index = f.getName().indexOf("LocalLog");
                if (index >= 0) {
                    String time = f.getName().substring(index + "LocalLog".length(), index + "LocalLog".length() + 4);
                    if (time.equalsIgnoreCase("2022")) {
                        GZipUtils.removeCompressFile(f.getPath());
                    }
                }
            }
        }
    }

    /**
     * Writes to the uelog topic; the topic name travels in the native tag argument.
     */
    public static void writeBLog(int logType, String content) {
        writeBLog(logType, UE_TOPIC_NAME, content);
    }

    /**
     * Same as writeBLog but aimed at the locallog topic.
     */
    public static void writeBLogLocal(int logType, String content) {
        writeBLog(logType, LOCAL_TOPIC_NAME, content);
    }

    /**
     * Writes the object's toString() text to the uelog topic.
     */
    public static void writeBLog(JSONObject object) {
        writeBLog(LOG_LEVEL_INFO, UE_TOPIC_NAME, object.toString());
    }

    /**
     * Maps a level to its label: 6, which is both VERBOSE and ALL, gives VERBOSE, and 5 or any
     * unmatched value, e.g. 0 or 7, gives DEBUG.
     */
    public static String getLevelText(int logType) {
        String info = "DEBUG";
        switch (logType) {
            case LOG_LEVEL_INFO:
                info = "INFO";
                break;
            case LOG_LEVEL_WARN:
                info = "WARN";
                break;
            case LOG_LEVEL_ERROR:
                info = "ERROR";
                break;
            case LOG_LEVEL_FATAL:
                info = "FATAL";
                break;
            case LOG_LEVEL_VERBOSE:
                info = "VERBOSE";
                break;
            default:
                break;
        }
        return info;
    }
}
