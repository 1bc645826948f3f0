/*
 * Routes log calls through LocalLogFilter and hands most of them as LogTaskInfo tasks to one
 * background thread, which the eagerly created singleton's private constructor starts. That thread
 * takes tasks from an unbounded blocking queue and drops them while UELogHelper is not
 * initialized. printLog then dispatches each task by type: "u" and "j" tasks are saved through
 * UELogHelper only when the current network matches a bit in the task's mask, level tasks go to
 * Log with a package/time prefix, and "s"/"l" tasks act on themselves. Producers and the consumer
 * share isOpen under sLock to pause enqueuing while the queue is large. The mail, SMS and BTalk
 * methods skip the queue and post runnables to the main-thread handler.
 */
package com.evsafen.sdk.tool;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelogutil.ULFileUtils;
import com.evsafen.sdk.uelogutil.ULNetworkUtils;
import com.evsafen.sdk.uelogutil.ULObjectMapperProvider;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.LogShopImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONObject;

public class LogDog {

    private static final String TAG = "LogDog";

    /**
     * Bound to the main looper, so the mail, SMS and BTalk runnables posted here run on the main
     * thread, not on the queue consumer.
     */
    public static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Built when the class initializes, so the first use of any LogDog member also starts the
     * consumer thread.
     */
    private static LogDog mInstance = new LogDog();

    /**
     * Used only for the sendTime field of SMS payloads, giving millisecond timestamps such as
     * 2000-01-02 03:04:05.678.
     */
    private static SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    /**
     * Monitor that makes the size check and the isOpen flip one step, both for producers and for
     * the consumer's reopen check.
     */
    private static final byte[] sLock = new byte[0];
    /**
     * Admission gate: producers set it false when the queue reaches upLimit, and only the consumer
     * sets it true again, once the queue is at 1000 or fewer.
     */
    private static Boolean isOpen = true;
    /**
     * Queue length at which producers stop enqueuing; together with the reopen threshold of 1000
     * it forms a hysteresis band.
     */
    private static int upLimit = 20000;
    /**
     * The base address is picked once, when the class initializes, from GlobalEnv.isProduct(); a
     * later change of environment does not change these constants.
     */
    public static final String SendMailUrl = (GlobalEnv.isProduct() ? "https://api.prod.example/native" : "http://api.beta.example/native") + "/apprelease/shop/pos/app/logs/sendMail";
    public static final String SendSMSUrl = (GlobalEnv.isProduct() ? "https://api.prod.example/native" : "http://api.beta.example/native") + "/apprelease/shop/pos/app/logs/sendSMS";
    public static final String SendFengSUrl = (GlobalEnv.isProduct() ? "https://api.prod.example/native" : "http://api.beta.example/native") + "/apprelease/shop/pos/app/logs/sendBTalkP2P";
    public static final String SendFengGUrl = (GlobalEnv.isProduct() ? "https://api.prod.example/native" : "http://api.beta.example/native") + "/apprelease/shop/pos/app/logs/sendBTalkGroup";
    /**
     * Prefixed to every BTalk message body in generFengDeviceInfo.
     */
    static String enviroment = "";

    /**
     * 日志上传任务内部队列，无限大小
     */
    public LinkedBlockingQueue<LogTaskInfo> uploadQueue = new LinkedBlockingQueue<>(Integer.MAX_VALUE);

    StringBuilder stringBuilder;

    /**
     * Starts the only consumer of uploadQueue; every enqueued task is handled on that thread, one
     * at a time, in FIFO order.
     */
    private LogDog() {

        new Thread() {
            @Override
            public void run() {
                super.run();

                // Runs for the life of the process; only an interrupt while waiting in take() ends
                // it.
                while (true) {
                    try {
                        // Blocks until a task arrives, so an idle logger uses no CPU.
                        LogTaskInfo task = uploadQueue.take();
                        // The task has already been removed from the queue, so logs enqueued
                        // before UELogHelper is ready are lost, not retried.
                        if (!UELogHelper.isInit())
                            continue;
                        printLog(task);
                        // Reopening is checked only after a task is handled. Example: the queue
                        // hit 20000 and closed; producers' calls are then dropped until the
                        // consumer has drained the queue to 1000, and the next task after that
                        // reopens it.
                        synchronized (sLock) {
                            if (!isOpen) {
                                if (LogDog.getInstance().uploadQueue.size() <= 1000) {
                                    isOpen = true;
                                    Log.e(TAG, "Current queue size is " + LogDog.getInstance().uploadQueue.size());
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        // After an interrupt the thread returns and nothing consumes the queue
                        // again, so later tasks pile up until the 20000 gate closes.
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }.start();

        // Scratch buffer reused by printLog on the consumer thread to build tag prefixes.
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder();
        }

        enviroment = GlobalEnv.isProduct() ? "[线上环境]-udid=" : "[beta环境]-udid=";

    }

    public static LogDog getInstance() {
        return mInstance;
    }

    /**
     * 点云日志
     */
    public static void u(String tag, String msg) {
        // The filtered text is used both for the immediate Log.i echo and for the queued task, and
        // the echo happens even when ENABLE_U is off.
        msg = LocalLogFilter.getInstance().handlerKeyLog(tag, msg);
        Log.i("uelog " + tag, msg);
        if (!LogShopImpl.ENABLE_U)
            return;

        synchronized (sLock) {
            // The first caller to find the queue at or above upLimit logs the size once and closes
            // the gate; while it stays closed, every later call returns silently and its message
            // is dropped.
            if (!isOpen || getInstance().uploadQueue.size() >= upLimit) {
                if (isOpen) {
                    Log.e(TAG, "Current queue size is " + getInstance().uploadQueue.size());
                    isOpen = false;
                }
                return;
            }
        }
        try {
            // The queue's capacity is Integer.MAX_VALUE, so put does not wait for space here; the
            // size check above is the only limit.
            getInstance().uploadQueue.put(new LogTaskInfo(System.currentTimeMillis(), "u", tag, msg));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 点云日志
     */
    public static void u(String tag, String msg, int network_condition) {
        // network_condition is a bit mask checked by printLog: 1 Wi-Fi, 2 Ethernet, 4 any other
        // type, so 3 saves on Wi-Fi or Ethernet and skips mobile.
        msg = LocalLogFilter.getInstance().handlerKeyLog(tag, msg);
        Log.i("uelog " + tag, msg);

        if (!LogShopImpl.ENABLE_U)
            return;

        synchronized (sLock) {
            if (!isOpen || getInstance().uploadQueue.size() >= upLimit) {
                if (isOpen) {
                    Log.e(TAG, "Current queue size is " + getInstance().uploadQueue.size());
                    isOpen = false;
                }
                return;
            }
        }
        try {
            getInstance().uploadQueue.put(new LogTaskInfo(System.currentTimeMillis(), "u", tag, msg, network_condition));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于打点数据
     */
    public static void j(JSONObject msg) {
        // The filtered copy only reaches the log echo; the JSONObject queued below is the caller's
        // original, unfiltered object.
        Log.i("uelog wmonitor", LocalLogFilter.getInstance().handlerKeyLog("wmonitor", msg.toString()));
        if (!LogShopImpl.ENABLE_J)
            return;

        synchronized (sLock) {
            if (!isOpen || getInstance().uploadQueue.size() >= upLimit) {
                if (isOpen) {
                    Log.e(TAG, "Current queue size is " + getInstance().uploadQueue.size());
                    isOpen = false;
                }
                return;
            }
        }

        try {
            getInstance().uploadQueue.put(new LogTaskInfo(System.currentTimeMillis(), "j", msg));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于打点发送日志
     */
    public static void j(String tag, String msg) {
        // Filtering uses the fixed key "wmonitor" whatever tag is given, while the echo and the
        // task keep the caller's tag.
        msg = LocalLogFilter.getInstance().handlerKeyLog("wmonitor", msg);
        Log.i("uelog " + tag, msg);
        if (!LogShopImpl.ENABLE_J)
            return;

        synchronized (sLock) {
            if (!isOpen || getInstance().uploadQueue.size() >= upLimit) {
                if (isOpen) {
                    Log.e(TAG, "Current queue size is " + getInstance().uploadQueue.size());
                    isOpen = false;
                }
                return;
            }
        }

        try {
            // printLog later parses msg as JSON and nests it under tag, so msg must be a JSON
            // object string.
            getInstance().uploadQueue.put(new LogTaskInfo(System.currentTimeMillis(), "j", tag, msg));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于打点发送日志
     */
    public static void j(String tag, String msg, int network_condition) {
        msg = LocalLogFilter.getInstance().handlerKeyLog("wmonitor", msg);
        Log.i("uelog " + tag, msg);

        if (!LogShopImpl.ENABLE_J)
            return;

        synchronized (sLock) {
            if (!isOpen || getInstance().uploadQueue.size() >= upLimit) {
                if (isOpen) {
                    Log.e(TAG, "Current queue size is " + getInstance().uploadQueue.size());
                    isOpen = false;
                }
                return;
            }
        }
        try {
            getInstance().uploadQueue.put(new LogTaskInfo(System.currentTimeMillis(), "j", tag, msg, network_condition));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于打debug调试的日志
     */
    public static void d(String tag, String msg) {
        // Unlike u and j, the level methods check their switch first and write nothing at once;
        // the consumer writes to Log with the prefixed tag.
        if (!LogShopImpl.ENABLE_D)
            return;

        msg = LocalLogFilter.getInstance().handlerKeyLog(tag, msg);
        synchronized (sLock) {
            if (!isOpen || getInstance().uploadQueue.size() >= upLimit) {
                if (isOpen) {
                    Log.e(TAG, "Current queue size is " + getInstance().uploadQueue.size());
                    isOpen = false;
                }
                return;
            }
        }
        try {
            getInstance().uploadQueue.put(new LogTaskInfo(System.currentTimeMillis(), "d", tag, msg));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于打verbose信息日志
     */
    public static void v(String tag, String msg) {
        if (!LogShopImpl.ENABLE_V)
            return;

        msg = LocalLogFilter.getInstance().handlerKeyLog(tag, msg);
        synchronized (sLock) {
            if (!isOpen || getInstance().uploadQueue.size() >= upLimit) {
                if (isOpen) {
                    Log.e(TAG, "Current queue size is " + getInstance().uploadQueue.size());
                    isOpen = false;
                }
                return;
            }
        }
        try {
            getInstance().uploadQueue.put(new LogTaskInfo(System.currentTimeMillis(), "v", tag, msg));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于打info日志
     */
    public static void i(String tag, String msg) {
        if (!LogShopImpl.ENABLE_I)
            return;

        msg = LocalLogFilter.getInstance().handlerKeyLog(tag, msg);
        synchronized (sLock) {
            if (!isOpen || getInstance().uploadQueue.size() >= upLimit) {
                if (isOpen) {
                    Log.e(TAG, "Current queue size is " + getInstance().uploadQueue.size());
                    isOpen = false;
                }
                return;
            }
        }
        try {
            getInstance().uploadQueue.put(new LogTaskInfo(System.currentTimeMillis(), "i", tag, msg));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于打warn的警告日志
     */
    public static void w(String tag, String msg) {
        if (!LogShopImpl.ENABLE_W)
            return;

        msg = LocalLogFilter.getInstance().handlerKeyLog(tag, msg);
        synchronized (sLock) {
            if (!isOpen || getInstance().uploadQueue.size() >= upLimit) {
                if (isOpen) {
                    Log.e(TAG, "Current queue size is " + getInstance().uploadQueue.size());
                    isOpen = false;
                }
                return;
            }
        }
        try {
            getInstance().uploadQueue.put(new LogTaskInfo(System.currentTimeMillis(), "w", tag, msg));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * err日志
     */
    public static void e(String tag, String msg) {
        if (!LogShopImpl.ENABLE_E)
            return;

        msg = LocalLogFilter.getInstance().handlerKeyLog(tag, msg);
        synchronized (sLock) {
            if (!isOpen || getInstance().uploadQueue.size() >= upLimit) {
                if (isOpen) {
                    Log.e(TAG, "Current queue size is " + getInstance().uploadQueue.size());
                    isOpen = false;
                }
                return;
            }
        }
        try {
            getInstance().uploadQueue.put(new LogTaskInfo(System.currentTimeMillis(), "e", tag, msg));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送错误邮件给指定收件人
     */
    public static void m(String tag, String msg, String[] recipients) {
        // Needs UELogHelper.ctx to be set, because the package name is read from its context
        // before anything is sent.
        if (!LogShopImpl.ENABLE_E)
            return;

        msg = LocalLogFilter.getInstance().handlerKeyLog(tag, msg);
        Log.e(tag + " pkg:" + UELogHelper.ctx.context.getPackageName(), msg);
        StringBuilder stringBuilder = new StringBuilder();
        // Joins recipients with commas and then cuts the trailing one: {"a","b"} gives "a,b,",
        // then "a,b"; an empty array gives "".
        for (String s : recipients) {
            stringBuilder.append(s + ",");
        }
        if (stringBuilder.length() > 0) {
            stringBuilder = stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
        }

        Log.e(TAG, "m: " + stringBuilder.toString());
        // Skips the queue and the isOpen gate, so mail is posted even while queued logging is
        // paused.
        mHandler.post(new SendMailRunnable(tag, msg, stringBuilder.toString()));
    }

    /**
     * 发送错误邮件给默认收件人
     */
    public static void m(String tag, String msg) {
        if (!LogShopImpl.ENABLE_E)
            return;

        msg = LocalLogFilter.getInstance().handlerKeyLog(tag, msg);

        // A single fixed default recipient; unlike the three-argument form, this path writes
        // nothing to Log.
        String[] recipients = {"shop-errorlog@mail.example"};

        StringBuilder stringBuilder = new StringBuilder();
        for (String s : recipients) {
            stringBuilder.append(s + ",");
        }
        if (stringBuilder.length() > 0) {
            stringBuilder = stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
        }

        mHandler.post(new SendMailRunnable(tag, msg, stringBuilder.toString()));
    }

    /**
     * 发送报警短信
     */
    public static void s(String tag, String msg) {
        if (!LogShopImpl.ENABLE_E)
            return;

        msg = LocalLogFilter.getInstance().handlerKeyLog(tag, msg);
        Log.e(tag + " pkg:" + UELogHelper.ctx.context.getPackageName(), msg);
        // The payload map, device collectors included, is built on the calling thread; only the
        // send runs on the main thread.
        mHandler.post(new SendSMSRunnable(generatSMSDeviceInfo("LodDog报警: TAG: " + tag + " msg: " + msg)));
    }

    /**
     * 发送BTalk消息，无IP地址时改为上传日志
     */
    public static void f(String tag, String msg, boolean msgType, String[] receivers) {
        if (!LogShopImpl.ENABLE_E)
            return;

        msg = LocalLogFilter.getInstance().handlerKeyLog(tag, msg);
        Log.e(tag + " pkg:" + UELogHelper.ctx.context.getPackageName(), msg);

        // With no IP address, the message goes through the queued u path under tag "LogDog"; it is
        // filtered once here and again inside u.
        if (TextUtils.isEmpty(ULNetworkUtils.getIpAddress(true))) {
            u("LogDog", msg);
        } else {
            // An empty receiver list only writes an error log; the message is still posted with no
            // receivers.
            if (receivers.length <= 0) {
                e(tag, "recever size is" + receivers.length);
            }
            mHandler.post(new SendFengRunnable(msgType, generFengDeviceInfo(msg, receivers)));
        }

    }

    /**
     * Queues a prepared task that printLog hands back to the task itself, for example type "s"
     * calls sendSpecialLog.
     */
    public static void putSpecialTaskInto(LogTaskInfo logTaskInfo) {

        // The content is first logged through i, which has its own switch and gate and may drop it
        // without stopping the queueing below.
        i("LogDog", logTaskInfo.getLogContent());

        if (!LogShopImpl.ENABLE_S)
            return;

        try {
            // Only ENABLE_S is checked, not isOpen or upLimit, so these tasks are queued even
            // while normal logging is paused.
            getInstance().uploadQueue.put(logTaskInfo);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception, a null receiver array included, is caught here and yields an empty string
     * instead of JSON.
     */
    public static String generFengDeviceInfo(String msg, String[] receiver) {

        String json = "";
        try {

            FengObj fengObj = new FengObj();
            for (String string : receiver) {
                fengObj.receivers.add(string);
            }
            fengObj.content = enviroment + " " + msg;
            // udid is always a single space here, so the serialized object never carries a device
            // id.
            fengObj.udid = " ";

            json = ULObjectMapperProvider.getObjectMapper().writeValueAsString(fengObj);

        } catch (Exception e) {

            e.printStackTrace();

        }
        return json;
    }

    /**
     * Its public fields are what the object mapper serializes: receivers, content and udid.
     */
    static class FengObj {
        public List<String> receivers = new ArrayList<>();
        public String content;
        public String udid;
    }

    public static HashMap generatSMSDeviceInfo(String msg) {
        HashMap result = new HashMap<>();
        try {
            // Uses a fixed pid when GlobalEnv has none.
            result.put("pid", GlobalEnv.getPid() == null ? "80026" : GlobalEnv.getPid());

            // 获取基础K-V数据
            JSONObject jsonObject = new JSONObject();
            // Locks the collector list so it is not changed while each collector adds its
            // key/value pairs.
            synchronized (UELogHelper.ctx.collectors) {
                for (UELogHelper.UELogDataCollector collector : UELogHelper.ctx.collectors) {
                    collector.addNativeKV(jsonObject);
                }
            }
            // getString throws when no collector supplied "udid"; the catch below then returns a
            // map holding only pid.
            result.put("udid", "" + jsonObject.getString("udid"));
            result.put("vid", GlobalEnv.getVid());
            result.put("sendTime", "" + mSimpleDateFormat.format(new Date(System.currentTimeMillis())));
            result.put("content", msg);
        } catch (Throwable e) {
            Log.e(TAG, "Error while LogDog crash info", e);
        }

        return result;
    }

    /**
     * Runs only on the consumer thread, which is why the shared stringBuilder is reused without
     * locking.
     */
    public void printLog(LogTaskInfo taskInfo) {
        if (taskInfo == null)
            return;
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder();
        }
        // Clears the previous task's prefix so each tag starts fresh.
        stringBuilder.setLength(0);
        switch (taskInfo.getType()) {
            case "u":
                // 网络条件位: 1 WIFI, 2 ETHERNET, 4 其他网络
                switch (ULNetworkUtils.getCurrentNetType(UELogHelper.ctx.context)
                        .toUpperCase()) {
                    case "WIFI":
                        // Saves only when the mask has the Wi-Fi bit; otherwise the entry is
                        // dropped, not held until the network changes. extraData, set by
                        // u(JSONObject), wins over tag and content.
                        if ((taskInfo.getNetworkCondition() & 1) > 0) {
                            if (taskInfo.extraData != null) {
                                UELogHelper.getInstance().saveLog(taskInfo.extraData);
                            } else
                                UELogHelper.getInstance().saveLog(taskInfo.getLogTag(), taskInfo.getLogContent());
                        }
                        break;
                    case "ETHERNET":
                        if ((taskInfo.getNetworkCondition() & 2) > 0) {
                            if (taskInfo.extraData != null) {
                                UELogHelper.getInstance().saveLog(taskInfo.extraData);
                            } else
                                UELogHelper.getInstance().saveLog(taskInfo.getLogTag(), taskInfo.getLogContent());
                        }
                        break;
                    default:
                        // Any type besides WIFI and ETHERNET, compared after upper-casing, falls
                        // here and needs bit 4.
                        if ((taskInfo.getNetworkCondition() & 4) > 0) {
                            if (taskInfo.extraData != null) {
                                UELogHelper.getInstance().saveLog(taskInfo.extraData);
                            } else
                                UELogHelper.getInstance().saveLog(taskInfo.getLogTag(), taskInfo.getLogContent());
                        }
                        break;
                }
                stringBuilder.append("pkg: " + UELogHelper.ctx.context.getPackageName())
                        .append(" dogTime: ").append(taskInfo.getLogTime()).append(" \\ ").append(taskInfo.getLogTag());
                break;
            case "j":

                JSONObject json = null;
                // Without a prepared logs object, the string content is nested under the tag: tag
                // "pay" with content {"a":1} becomes {"pay":{"a":1}}.
                if (taskInfo.logs == null) {
                    try {
                        json = new JSONObject();
                        JSONObject logs = new JSONObject(taskInfo.getLogContent());
                        json.put(taskInfo.getLogTag(), logs);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // json is already an empty object when parsing fails, so that empty object
                        // still passes the null check below; the error text is also saved as its
                        // own entry.
                        UELogHelper.getInstance().saveLog("LogDog json解析异常" + e.getMessage());
                    }
                } else {
                    json = taskInfo.logs;
                }

                switch (ULNetworkUtils.getCurrentNetType(UELogHelper.ctx.context)
                        .toUpperCase()) {
                    case "WIFI":
                        if ((taskInfo.getNetworkCondition() & 1) > 0) {
                            if (json != null)
                                UELogHelper.getInstance().saveLog(json);
                        }
                        break;
                    case "ETHERNET":
                        if ((taskInfo.getNetworkCondition() & 2) > 0) {
                            if (json != null)
                                UELogHelper.getInstance().saveLog(json);
                        }
                        break;
                    default:
                        if ((taskInfo.getNetworkCondition() & 4) > 0) {
                            if (json != null)
                                UELogHelper.getInstance().saveLog(json);
                        }
                        break;
                }

                stringBuilder.append("pkg: " + UELogHelper.ctx.context.getPackageName())
                        .append(" dogTime: ").append(taskInfo.getLogTime()).append(" \\ ").append(taskInfo.getLogTag());
                break;
            // Level tasks get the tag "pkg: <package> dogTime: <time> \ <tag>" so the package and
            // enqueue time show in Log.
            case "d":
                stringBuilder.append("pkg: " + UELogHelper.ctx.context.getPackageName())
                        .append(" dogTime: ").append(taskInfo.getLogTime()).append(" \\ ").append(taskInfo.getLogTag());
                Log.d(stringBuilder.toString(), taskInfo.getLogContent());
                break;
            case "e":
                stringBuilder.append("pkg: " + UELogHelper.ctx.context.getPackageName())
                        .append(" dogTime: ").append(taskInfo.getLogTime()).append(" \\ ").append(taskInfo.getLogTag());
                Log.e(stringBuilder.toString(), taskInfo.getLogContent());
                break;
            case "i":
                stringBuilder.append("pkg: " + UELogHelper.ctx.context.getPackageName())
                        .append(" dogTime: ").append(taskInfo.getLogTime()).append(" \\ ").append(taskInfo.getLogTag());
                Log.i(stringBuilder.toString(), taskInfo.getLogContent());
                break;
            case "v":
                stringBuilder.append("pkg: " + UELogHelper.ctx.context.getPackageName())
                        .append(" dogTime: ").append(taskInfo.getLogTime()).append(" \\ ").append(taskInfo.getLogTag());
                Log.v(stringBuilder.toString(), taskInfo.getLogContent());
                break;
            case "w":
                stringBuilder.append("pkg: " + UELogHelper.ctx.context.getPackageName())
                        .append(" dogTime: ").append(taskInfo.getLogTime()).append(" \\ ").append(taskInfo.getLogTag());
                Log.w(stringBuilder.toString(), taskInfo.getLogContent());
                break;
            // Types "s" and "l" make the task act by itself; a type no case matches is ignored.
            case "s":
                taskInfo.sendSpecialLog();
                break;
            case "l":
                taskInfo.saveLocalLog();
                break;
        }
    }

    /**
     * Returns the whole file decoded as UTF-8, or "" for a null file, empty content, a missing
     * file or a read error.
     */
    public static String read(File file) {
        if (file == null) {
            return "";
        }
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));
            String result = source.readUtf8();
            if (TextUtils.isEmpty(result)) {
                return "";
            } else {
                return result;
            }
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "file not found", ex);
            return "";
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
            return "";
        } finally {
            // Runs on every return path, so the source is closed even after an early return or a
            // caught exception.
            ULFileUtils.closeQuietly(source);
        }
    }

    public static void u(JSONObject msg) {
        Log.i("uelog", msg == null ? "" : msg.toString());
        if (!LogShopImpl.ENABLE_U)
            return;

        synchronized (sLock) {
            if (!isOpen || getInstance().uploadQueue.size() >= upLimit) {
                if (isOpen) {
                    Log.e(TAG, "Current queue size is " + getInstance().uploadQueue.size());
                    isOpen = false;
                }
                return;
            }
        }
        try {
            // Tag and content are null; the JSON travels in extraData, which printLog's "u" case
            // saves in preference to them.
            LogTaskInfo taskInfo = new LogTaskInfo(System.currentTimeMillis(), "u", null, null);
            taskInfo.extraData = msg;
            getInstance().uploadQueue.put(taskInfo);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
