/*
 * Gives Java access to a native key-value store that the static initializer loads from the "xkeep"
 * library inside a trace section. Each subclass adds a type suffix to the caller's key and
 * supplies init, which the base constructor calls with the app's files directory. UELogHelper must
 * be initialised first, because its context supplies that directory. init runs only the first time
 * a given suffixed key is seen in the process. Native calls return status codes that checkStatus
 * turns into exceptions.
 */
package com.evsafen.sdk.xkeep;

import android.text.TextUtils;

import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelogutil.ULTraceUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class XKeep {
    static {
        ULTraceUtil.traceBegin("xkeepLoadSo");
        System.loadLibrary("xkeep");
        ULTraceUtil.traceEnd();
    }
    /**
     * Capacities are counted in units of CAP_UNIT (4096); DEFAULT_CAP is 16 units, or 65536.
     */
    protected static final int CAP_UNIT = 4096;
    protected final String key;
    protected static final int DEFAULT_CAP = CAP_UNIT * 16;
    /**
     * Holds the suffixed keys already initialised in this process, so init runs once per key even
     * when several instances are created.
     */
    private static List<String> initKeys = new ArrayList<>();


    public XKeep(String key) {
        if (TextUtils.isEmpty(key)) {
            throw new NullPointerException("key not be null!");
        }
        // The suffix keeps the int, long and string stores for the same key apart; for example,
        // "count" becomes "count-int" or "count-str".
        this.key = key + getKeySuffix();

        UELogHelper.ContextHolder holder = UELogHelper.ctx;
        if (holder == null) {
            throw new IllegalStateException("call UELogHelper init before getInstance");
        }
        if (!initKeys.contains(this.key)) {
            synchronized (XKeep.class) {
                if (!initKeys.contains(this.key)) {
                    initKeys.add(this.key);
                    // init runs inside the base constructor, before any subclass constructor body.
                    init(holder.context.getFilesDir().getAbsolutePath());
                }
            }
        }
    }

    protected abstract void init(String dir);

    protected abstract String getKeySuffix();

    /**
     * Only the listed negative codes throw; zero, positive values and any other code pass without
     * effect.
     */
    protected void checkStatus(int code) {
        //-5 传递的参数不合格
        // -4 mmap数据格式错误
        // -3 打开mmap出错
        // -2 mmap size必须是4k的倍数
        // -1 mmap size less 4k
        // -10: put内容不能超过初始化size
        if (code == -10) {
            throw new IllegalArgumentException("put内容不能超过初始化size");
        } else if (code == -5) {
            throw new NullPointerException("参数不能为空");
        } else if (code == -4) {
            throw new IllegalStateException("mmap数据格式错误");
        } else if (code == -3) {
            throw new IllegalStateException("打开mmap出错");
        } else if (code == -2) {
            throw new IllegalArgumentException("mmap size必须是4k的倍数");
        } else if (code == -1) {
            throw new IllegalArgumentException("mmap size less 4k");
        }
    }

    protected static native int xkeepInitStr(String path, String key, int cap);

    protected static native String xkeepGetStr(String key);

    protected static native int xkeepPutStr(String key, String val);

    protected static native int xkeepInitLongLong(String path, String key, int cap);

    protected static native int xkeepPutLongLong(String key, long val);

    protected static native long xkeepGetLongLong(String key);

    protected static native int xkeepInitInt(String path, String key, int cap);

    protected static native int xkeepPutInt(String key, int val);

    protected static native int xkeepGetInt(String key);

    protected static native int xkeepAutoIncrementInt(String key);


}
