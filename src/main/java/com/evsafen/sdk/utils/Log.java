/*
 * Static methods forward every call to one LogInterface held in a volatile field, so a replacement
 * given to setImpl is used by all threads on their next call. The default prints v to e to logcat;
 * u and the *l methods also print, then hand the entry to UELogHelper, but only once that helper
 * reports it is initialised, so earlier entries reach logcat only. Throwable variants of u and the
 * local logs are first folded into a JSON object with tag, msg and throwInfo keys.
 */
package com.evsafen.sdk.utils;

import com.evsafen.sdk.uelog.UELogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide log facade. v/d/i/w/e print to logcat; u sends a UE log to the server; el/wl/il/dl
 * print and keep a local log (types 2 to 5). The implementation can be replaced with setImpl.
 */
public class Log {

    /**
     * Each static method of the facade maps one to one onto a method here, so an implementation
     * given to setImpl must cover all of them.
     */
    public interface LogInterface {
        void d(String tag, String msg);

        void d(String tag, String msg, Throwable tr);

        void v(String tag, String msg);

        void v(String tag, String msg, Throwable tr);

        void i(String tag, String msg);

        void i(String tag, String msg, Throwable tr);

        void w(String tag, String msg);

        void w(String tag, String msg, Throwable tr);

        void e(String tag, String msg);

        void e(String tag, String msg, Throwable tr);

        void println(int priority, String tag, String msg);

        void u(String tag, String msg);

        void u(String tag, String msg, Throwable tr);

        void u(JSONObject json);

        void u(String json);

        void el(String tag, String msg);

        void el(String tag, String msg, Throwable tr);

        void el(JSONObject json);

        void wl(String tag, String msg);

        void wl(String tag, String msg, Throwable tr);

        void wl(JSONObject json);

        void il(String tag, String msg);

        void il(String tag, String msg, Throwable tr);

        void il(JSONObject json);

        void dl(String tag, String msg);

        void dl(String tag, String msg, Throwable tr);

        void dl(JSONObject json);
    }

    /**
     * Volatile, so a setImpl on one thread is seen by logging on others; it starts as DefaultImpl,
     * so the facade works without any set-up.
     */
    private static volatile LogInterface sImpl = new DefaultImpl();

    /**
     * Takes effect for the next call on any thread; a null impl is stored as given, and every
     * later call through the facade would then throw NullPointerException.
     */
    public static void setImpl(LogInterface impl) {
        sImpl = impl;
    }

    public static LogInterface getImpl() {
        return sImpl;
    }

    public static void d(String tag, String msg) {
        sImpl.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        sImpl.d(tag, msg, tr);
    }

    public static void v(String tag, String msg) {
        sImpl.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        sImpl.v(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        sImpl.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        sImpl.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        sImpl.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        sImpl.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        sImpl.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        sImpl.e(tag, msg, tr);
    }

    /**
     * priority takes android.util.Log levels such as Log.INFO and is passed through unchanged.
     */
    public static void println(int priority, String tag, String msg) {
        sImpl.println(priority, tag, msg);
    }

    /**
     * The u family goes to the UE log: DefaultImpl prints at info level and then calls
     * UELogHelper.saveLog, not saveLocal.
     */
    public static void u(String tag, String msg) {
        sImpl.u(tag, msg);
    }

    public static void u(String tag, String msg, Throwable tr) {
        sImpl.u(tag, msg, tr);
    }

    public static void u(JSONObject json) {
        sImpl.u(json);
    }

    public static void u(String json) {
        sImpl.u(json);
    }

    public static void el(String tag, String msg) {
        sImpl.el(tag, msg);
    }

    public static void el(String tag, String msg, Throwable tr) {
        sImpl.el(tag, msg, tr);
    }

    public static void el(JSONObject json) {
        sImpl.el(json);
    }

    public static void wl(String tag, String msg) {
        sImpl.wl(tag, msg);
    }

    public static void wl(String tag, String msg, Throwable tr) {
        sImpl.wl(tag, msg, tr);
    }

    public static void wl(JSONObject json) {
        sImpl.wl(json);
    }

    public static void il(String tag, String msg) {
        sImpl.il(tag, msg);
    }

    public static void il(String tag, String msg, Throwable tr) {
        sImpl.il(tag, msg, tr);
    }

    public static void il(JSONObject json) {
        sImpl.il(json);
    }

    public static void dl(String tag, String msg) {
        sImpl.dl(tag, msg);
    }

    public static void dl(String tag, String msg, Throwable tr) {
        sImpl.dl(tag, msg, tr);
    }

    public static void dl(JSONObject json) {
        sImpl.dl(json);
    }

    /**
     * Logcat for v to e; UELogHelper for u and the local logs, once it is initialised.
     */
    static class DefaultImpl implements LogInterface {
        /**
         * Type numbers for UELogHelper.saveLocal; they are not android.util.Log priorities
         * (Log.ERROR is 6), so the two must not be mixed.
         */
        private static final int ERROR = 2;
        private static final int WARN = 3;
        private static final int INFO = 4;
        private static final int DEBUG = 5;

        @Override
        public void d(String tag, String msg) {
            android.util.Log.d(tag, msg);
        }

        @Override
        public void d(String tag, String msg, Throwable tr) {
            android.util.Log.d(tag, msg, tr);
        }

        @Override
        public void v(String tag, String msg) {
            android.util.Log.v(tag, msg);
        }

        @Override
        public void v(String tag, String msg, Throwable tr) {
            android.util.Log.v(tag, msg, tr);
        }

        @Override
        public void i(String tag, String msg) {
            android.util.Log.i(tag, msg);
        }

        @Override
        public void i(String tag, String msg, Throwable tr) {
            android.util.Log.i(tag, msg, tr);
        }

        @Override
        public void w(String tag, String msg) {
            android.util.Log.w(tag, msg);
        }

        @Override
        public void w(String tag, String msg, Throwable tr) {
            android.util.Log.w(tag, msg, tr);
        }

        @Override
        public void e(String tag, String msg) {
            android.util.Log.e(tag, msg);
        }

        @Override
        public void e(String tag, String msg, Throwable tr) {
            android.util.Log.e(tag, msg, tr);
        }

        @Override
        public void println(int priority, String tag, String msg) {
            android.util.Log.println(priority, tag, msg);
        }

        @Override
        public void u(String tag, String msg) {
            // Only logcat sees the "uelog " prefix, while saveLog gets the bare tag;
            // String.valueOf turns a null msg into "null" for logcat.
            android.util.Log.i("uelog " + tag, String.valueOf(msg));
            // Checked on every call: before UELogHelper is initialised the entry is only printed,
            // and nothing is kept for later.
            if (UELogHelper.isInit()) {
                UELogHelper.getInstance().saveLog(tag, msg);
            }
        }

        @Override
        public void u(String tag, String msg, Throwable tr) {
            // Routes through u(JSONObject), so logcat shows it under the plain "uelog" tag with
            // tag, msg and stack trace as JSON fields.
            u(withThrowable(tag, msg, tr));
        }

        @Override
        public void u(JSONObject json) {
            android.util.Log.i("uelog", String.valueOf(json));
            if (UELogHelper.isInit()) {
                UELogHelper.getInstance().saveLog(json);
            }
        }

        @Override
        public void u(String json) {
            android.util.Log.i("uelog", String.valueOf(json));
            if (UELogHelper.isInit()) {
                UELogHelper.getInstance().saveLog(json);
            }
        }

        @Override
        public void el(String tag, String msg) {
            // Each *l method prints first and keeps locally second, so logcat gets the line even
            // when UELogHelper is not initialised.
            e(tag, msg);
            local(ERROR, tag, msg);
        }

        @Override
        public void el(String tag, String msg, Throwable tr) {
            e(tag, msg, tr);
            // Logcat prints the throwable itself; the local log stores its stack trace as
            // throwInfo in the JSON from withThrowable.
            local(ERROR, withThrowable(tag, msg, tr));
        }

        @Override
        public void el(JSONObject json) {
            // JSON entries carry no tag of their own, so logcat shows them under the fixed tag
            // "rnx_msg".
            e("rnx_msg", String.valueOf(json));
            local(ERROR, json);
        }

        @Override
        public void wl(String tag, String msg) {
            w(tag, msg);
            local(WARN, tag, msg);
        }

        @Override
        public void wl(String tag, String msg, Throwable tr) {
            w(tag, msg, tr);
            local(WARN, withThrowable(tag, msg, tr));
        }

        @Override
        public void wl(JSONObject json) {
            w("rnx_msg", String.valueOf(json));
            local(WARN, json);
        }

        @Override
        public void il(String tag, String msg) {
            i(tag, msg);
            local(INFO, tag, msg);
        }

        @Override
        public void il(String tag, String msg, Throwable tr) {
            i(tag, msg, tr);
            local(INFO, withThrowable(tag, msg, tr));
        }

        @Override
        public void il(JSONObject json) {
            i("rnx_msg", String.valueOf(json));
            local(INFO, json);
        }

        @Override
        public void dl(String tag, String msg) {
            d(tag, msg);
            local(DEBUG, tag, msg);
        }

        @Override
        public void dl(String tag, String msg, Throwable tr) {
            d(tag, msg, tr);
            local(DEBUG, withThrowable(tag, msg, tr));
        }

        @Override
        public void dl(JSONObject json) {
            d("rnx_msg", String.valueOf(json));
            local(DEBUG, json);
        }

        /**
         * Shared by all *l string variants; type is one of ERROR, WARN, INFO or DEBUG above.
         */
        private static void local(int type, String tag, String msg) {
            if (UELogHelper.isInit()) {
                UELogHelper.getInstance().saveLocal(type, tag, msg);
            }
        }

        /**
         * The whole object goes to saveLocal, with no separate tag.
         */
        private static void local(int type, JSONObject json) {
            if (UELogHelper.isInit()) {
                UELogHelper.getInstance().saveLocal(type, json);
            }
        }

        /**
         * Builds {"tag":…,"msg":…,"throwInfo":…}; a null msg leaves the msg key out, and
         * getStackTraceString gives "" for a null tr.
         */
        private static JSONObject withThrowable(String tag, String msg, Throwable tr) {
            JSONObject json = new JSONObject();
            try {
                json.put("tag", tag);
                json.put("msg", msg);
                json.put("throwInfo", android.util.Log.getStackTraceString(tr));
            } catch (JSONException e) {
                // tag is null: the entry keeps what was put
            }
            return json;
        }
    }
}
