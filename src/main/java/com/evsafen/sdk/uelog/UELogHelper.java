/*
 * Holds the process-wide UE log implementation and the shared context its collectors and filters
 * live in. init must run first. It stores the send interval and local-log options in static
 * fields, builds the ContextHolder, picks an implementation name from an annotated provider or the
 * saved preference, then creates the instance and starts its timer. Before init, getInstance and
 * getJSImplInstance throw IllegalStateException, and so do the collector and filter helpers, which
 * check ctx. Subclasses supply the abstract save, key-adding and timer methods.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.evsafen.sdk.cutandroll.CRDataManager;
import com.evsafen.standardwormpex.annotation.ProvideHelper;
import com.evsafen.standardwormpex.annotation.ProvideMethodWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import okhttp3.HttpUrl;

import org.json.JSONObject;

/**
 * uelog日志收集帮助类
 */
public abstract class UELogHelper {
    /**
     * Volatile so the unlocked fast path in getInstance sees a fully published instance. It is
     * written only inside init, under sInstanceLock.
     */
    private static volatile UELogHelper sInstance;
    private static volatile UELogHelper sJSImplInstance;
    public static final String MODULE_NAME = "UELog";
    public static final String BLOG = "BLOG";
    public static final String OLD_LOG = "OLD_LOG";
    public static boolean sLocalLogEnableCompression = true;
    public static boolean sLocalLogEnableEncryption = false;
    public static ContextHolder ctx;
    /**
     * Replaced by init's sendTimeInterval.
     */
    public static long sUelogSendTimeInterval = 10 * 1000;

    private static final Object sInstanceLock = new Object();
    private static SharedPreferences sharedPreferences;
    private static final String IMPL_NAME = "implName";

    /**
     * 获取当前uelog实现
     * @return
     */
    public static UELogHelper getInstance() {
        // Lock-free fast path. The locked re-check only decides whether to throw; it never creates
        // an instance.
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                throw new IllegalStateException("call init before getInstance");
            }
            return sInstance;
        }
    }

    /**
     * 获取JS日志使用的实现
     * @return
     */
    public static UELogHelper getJSImplInstance() {
        if (sJSImplInstance != null) {
            return sJSImplInstance;
        }
        synchronized (sInstanceLock) {
            if(sJSImplInstance == null) {
                throw new IllegalStateException("call init before getInstance");
            }
            return sJSImplInstance;
        }
    }

    /**
     * uelog初始化
     * @param context
     * @param settingUrl
     * @param sendTimeInterval
     * @param separator
     * @param enableCompression
     * @param enableEncryption
     */
    public static void init(Context context, boolean settingUrl, long sendTimeInterval, String separator, boolean enableCompression, boolean enableEncryption) {
        synchronized (sInstanceLock) {
            sUelogSendTimeInterval = sendTimeInterval;
            sLocalLogEnableCompression = enableCompression;
            sLocalLogEnableEncryption = enableEncryption;
            ctx = new ContextHolder(context);
            sharedPreferences = context.getSharedPreferences("UELogHelper",Context.MODE_PRIVATE);
            UELogImplSelect.Impl implName;
            // An annotated provider takes precedence. Otherwise BLOG, compared case-insensitively,
            // or no saved value selects BLog, and any other saved string selects Old.
            if((implName = getUelogImpl()) == null ) {
                if(BLOG.equalsIgnoreCase(sharedPreferences.getString(IMPL_NAME,BLOG))) {
                    implName = UELogImplSelect.Impl.BLog;
                }else {
                    implName = UELogImplSelect.Impl.Old;
                }
            }
            Log.d("UELogHelper", "init " + implName.name());
            // implName only decides whether CRDataManager.init runs. The instance created below is
            // UELogHelperBlogImpl for either choice.
            if (UELogImplSelect.Impl.BLog != implName) {
                CRDataManager.init(context);
            }
            sInstance = new UELogHelperBlogImpl(); //当前实现
            // Both getters then return the same object.
            sJSImplInstance = sInstance; //JS日志同样使用该实现
            sInstance.startTimer();
        }
    }

    /**
     * 判断是否init
     * @return
     */
    public static boolean isInit() {
        synchronized (sInstanceLock) {
            return sInstance != null && sJSImplInstance != null;
        }
    }

    private static UELogImplSelect.Impl getUelogImpl() {
        List<ProvideMethodWrapper> wrappers = ProvideHelper.getProvideMethod(UELogImplSelect.class);
        // Zero providers means no override and returns null, and more than one throws. With
        // exactly one, its return value must be a UELogImplSelect.Impl, or the cast throws
        // ClassCastException.
        if (wrappers == null || wrappers.isEmpty()) {
            return null;
        }
        final int size = wrappers.size();
        if (size > 1) {
            throw new IllegalStateException("UELogImplSelect注解只支持注解在一个方法上，现在其存在于以下方法中：" + wrappers.toString());
        }
        ProvideMethodWrapper wrapper = wrappers.get(0);
        return (UELogImplSelect.Impl) wrapper.invoke();
    }

    public static class ContextHolder{
        public final Context context;
        /**
         * ConcurrentSkipListSet orders elements by compareTo, which is why UELogFilter extends
         * Comparable. A filter that compares as 0 to one already present is treated as a duplicate
         * and not added.
         */
        public final Set<UELogFilter> filters = new ConcurrentSkipListSet<>();
        /**
         * These lists are not thread-safe on their own; the add methods lock on the list itself,
         * so any code iterating them needs the same lock.
         */
        public final List<UELogDataCollector> collectors;
        public final List<LocalLogDataCollector> localCollectors;

        private ContextHolder(Context context) {
            this.context = context;
            collectors = new ArrayList<>(3);
            localCollectors = new ArrayList<>(3);
        }
    }

    /**
     * 原生日志数据采集器
     */
    public interface UELogDataCollector {
        void addNativeKV(JSONObject jsonObject);
    }

    /**
     * 本地日志数据采集器
     */
    public interface LocalLogDataCollector {
        void addLocalKV(String json);
    }

    /**
     * 数据过滤器
     */
    public interface UELogFilter extends Comparable<UELogFilter>{
        boolean filter(JSONObject jsonObject);
    }

    public static void addUELogDataCollector(final UELogDataCollector dataCollector) {
        if(ctx == null) {
            throw new IllegalStateException("call init before getInstance");
        }
        synchronized (ctx.collectors) {
            ctx.collectors.add(dataCollector);
        }
    }

    public static void addLocalLogDataCollector(LocalLogDataCollector dataCollector) {
        if(ctx == null) {
            throw new IllegalStateException("call init before getInstance");
        }
        synchronized (ctx.localCollectors) {
            ctx.localCollectors.add(dataCollector);
        }
    }

    /**
     * 添加日志过滤器
     * @param filter
     */
    public static void addUELogFilter(UELogFilter filter) {
        if(ctx == null) {
            throw new IllegalStateException("call init before getInstance");
        }
        ctx.filters.add(filter);
    }

    public static void removeUELogFilter(UELogFilter filter) {
        if(ctx == null) {
            throw new IllegalStateException("call init before getInstance");
        }
        ctx.filters.remove(filter);
    }

    /**
     * 保存当前uelog实现，下次启动使用次实现
     * @param implName
     */
    public static void saveImpl(String implName) {
        // sharedPreferences is assigned in init, so this must not be called before init. The saved
        // name is read back only on the next init.
        sharedPreferences.edit().putString(IMPL_NAME,implName).apply();
    }

    /**
     * 当前是否使用BLog日志实现
     * @return
     */
    public static boolean isBlogImpl() {
        // Returns false before init, when sInstance is still null.
        return sInstance instanceof UELogHelperBlogImpl;
    }

    /**
     * 获取当前日志实现
     * @param context
     * @return
     */
    public static UELogHelper getInstance(Context context) {
        // The context argument is ignored; this behaves exactly like getInstance().
        return getInstance();
    }

    public abstract String addLocalKey(String json);

    public abstract HttpUrl getHttpUrl();

    public abstract void saveForce();

    public abstract void startTimer();

    public abstract void stopTimer();

    public abstract void saveLog(JSONObject jsonObject);

    public abstract void saveLog(String key,String value);

    public abstract void saveLog(String json);

    public abstract void saveJSLog(JSONObject jsonObject);

    public abstract void saveLocal(int type,String json);
    public abstract void saveLocal(int type,String token,String value);

    public abstract JSONObject addNativeKey(JSONObject jsonObject);

    public abstract void saveLocal(int type,JSONObject jsonObject);

    public abstract Handler obtainLogHandler();
}
