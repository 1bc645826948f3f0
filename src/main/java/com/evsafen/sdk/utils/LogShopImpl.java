/*
 * Implements Log.LogInterface as a sink that filters Android console output through per-level
 * static flags and forwards some calls to LogDog and UELogHelper. The constructor starts a timer.
 * The timer reloads those flags once at once and then every minute, from a JSON file if one exists
 * and otherwise from a pipe-separated file, and only in non-production builds. All instances share
 * the same static flags, so the latest reload from any instance's timer wins. The l-suffixed
 * methods write to the console first and then save locally, unless a directory on external storage
 * has turned local saving off.
 */
package com.evsafen.sdk.utils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.alarm.AlarmOPSSendUtils;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelogutil.ULErrorStackUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LogShopImpl implements Log.LogInterface {
    public static final String MODULE_NAME = "Shop";
    public static String TAG = "LogShopIml";

    /**
     * These defaults match the values checkLogCfg restores when its file is missing, and the timer
     * thread can overwrite any of them on each tick.
     */
    public static boolean ENABLE_V = false;
    public static boolean ENABLE_D = false;
    public static boolean ENABLE_I = true;
    public static boolean ENABLE_U = true;
    public static boolean ENABLE_W = false;
    public static boolean ENABLE_E = true;
    public static boolean ENABLE_J = true;
    public static boolean ENABLE_S = true;
    public static String ENABLE_MOCK_NET = "";
    /**
     * Only the JSON config sets this flag; the pipe-separated format has no key for it.
     */
    public static boolean ENABLE_DEBUG_UELOG = true;
    /**
     * Set once per instance at construction and false in production builds, which stops both
     * config files from being read.
     */
    public final boolean DEBUG;
    public static String configrue = "";

    public LogShopImpl() {
        DEBUG = !GlobalEnv.isProduct();
        Timer cfgTimer = new Timer("checkLogCfg");
        // The zero delay runs the first check straight away on the timer's own thread, so the
        // flags may not yet be reloaded when the constructor returns; the period of 60 * 1000 ms
        // repeats it every minute.
        cfgTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                File wconfig = new File("/sdcard/wconfig_global.json");
                // The JSON file takes precedence: while it exists the pipe-separated file is never
                // read in that tick. Outside DEBUG neither file is read and the flags keep their
                // current values.
                if (DEBUG && wconfig.exists()) {
                    checkWconfig(wconfig);
                } else if (DEBUG) {
                    checkLogCfg();
                }
                File localFile = new File("/sdcard/logs/offlinelogs");
                // Local saving is only ever switched off here, so removing the directory later
                // does not turn it back on within this class.
                if (localFile.isDirectory()) {
                    ENABLE_LOCAL_LOG = false;
                }
            }
        }, 0, 60 * 1000);
    }

    /**
     * Applies the LogCfg and AlarmOPS sections of a JSON config. Only keys that are present change
     * state, and absent keys keep whatever the defaults or an earlier tick set, unlike
     * checkLogCfg, which resets everything when its file is missing.
     */
    public void checkWconfig(File file) {
        String config = LogDog.read(file);
        try {
            JSONObject json = new JSONObject(config);
            if (json.has("LogCfg")) {
                JSONObject logcfg = json.getJSONObject("LogCfg");
                Iterator<String> keys = logcfg.keys();
                android.util.Log.i("LOG","checkWconfig: "+logcfg.toString());
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = logcfg.getString(key);
                    // Boolean.valueOf yields true only for "true" in any letter case, so a value
                    // such as "yes" or "1" turns that level off. Unknown keys fall to the default
                    // branch and are ignored.
                    switch (key) {
                        case "ENABLE_V":
                            ENABLE_V = Boolean.valueOf(value);
                            break;
                        case "ENABLE_D":
                            ENABLE_D = Boolean.valueOf(value);
                            break;
                        case "ENABLE_E":
                            ENABLE_E = Boolean.valueOf(value);
                            break;
                        case "ENABLE_I":
                            ENABLE_I = Boolean.valueOf(value);
                            break;
                        case "ENABLE_W":
                            ENABLE_W = Boolean.valueOf(value);
                            break;
                        case "ENABLE_U":
                            ENABLE_U = Boolean.valueOf(value);
                            break;
                        case "ENABLE_J":
                            ENABLE_J = Boolean.valueOf(value);
                            break;
                        case "ENABLE_S":
                            ENABLE_S = Boolean.valueOf(value);
                            break;
                        case "ENABLE_MOCK_NET":
                            ENABLE_MOCK_NET = String.valueOf(value);
                            break;
                        case "ENABLE_DEBUG_UELOG":
                            ENABLE_DEBUG_UELOG = Boolean.valueOf(value);
                            break;
                        default:
                            break;
                    }
                }
            }
            if (json.has("AlarmOPS")) {
                JSONObject alarmOPS = json.getJSONObject("AlarmOPS");
                android.util.Log.i("LOG","checkWconfig-AlarmOPS: "+alarmOPS.toString());
                if (alarmOPS.has("alarm_send_period")) {
                    long alarmSendDelay = alarmOPS.getLong("alarm_send_period");
                    // Negative periods are ignored and zero is accepted; a value such as 30000 is
                    // passed through unchanged.
                    if (alarmSendDelay >= 0) {
                        AlarmOPSSendUtils.getInstance().setSendAlarmIntervalTime(alarmSendDelay);
                    }
                }
            }
        } catch (Exception e) {
            // Any read or parse failure lands here and stops the remaining steps, so a bad value
            // inside LogCfg also skips the AlarmOPS section.
            e.printStackTrace();
        }
    }
    /**
     * Reads flags from KEY=value pairs joined by '|'. For example,
     * "ENABLE_D=true|ENABLE_W=TRUE|ENABLE_MOCK_NET=" turns D and W on and sets the mock value to
     * empty. A missing file restores the field defaults, while an empty or blank file leaves every
     * flag unchanged.
     */
    public void checkLogCfg(){
        File file = new File("/sdcard/logCfg");
        Map<String,String> map = new HashMap<String,String>(7);
        if(!file.exists()){
            ENABLE_V=false;
            ENABLE_D=false;
            ENABLE_E=true;
            ENABLE_I=true;
            ENABLE_W=false;
            ENABLE_U=true;
            ENABLE_J=true;
            ENABLE_S=true;
            ENABLE_MOCK_NET= "";
            android.util.Log.e("cfgLog","logCfg not exists,ENABLE_E:"+ENABLE_E);
        }else{
            configrue = LogDog.read(file).trim();
            if(configrue.length()>0){
                String[] configFlags = configrue.split("\\|");
                for(int i=0;i<configFlags.length;i++){
                    String tmp = configFlags[i];
                    // Segments without '=' are skipped. For "A=b=c" only "b" is kept as the value,
                    // and a repeated key keeps its last value.
                    if(tmp.contains("=")){
                        // keep trailing empty values so "KEY=" yields an empty value
                        String[] cfg = tmp.split("=", -1);
                        map.put(cfg[0],cfg[1]);
                    }
                }
                // Keys absent from the file keep their current values rather than being reset.
                if(map.containsKey("ENABLE_V")) {
                    ENABLE_V = Boolean.valueOf(map.get("ENABLE_V"));
                }
                if(map.containsKey("ENABLE_D")) {
                    ENABLE_D = Boolean.valueOf(map.get("ENABLE_D"));
                }
                if(map.containsKey("ENABLE_I")) {
                    ENABLE_I = Boolean.valueOf(map.get("ENABLE_I"));
                }
                if(map.containsKey("ENABLE_W")) {
                    ENABLE_W = Boolean.valueOf(map.get("ENABLE_W"));
                }
                if(map.containsKey("ENABLE_E")) {
                    ENABLE_E = Boolean.valueOf(map.get("ENABLE_E"));
                }
                if(map.containsKey("ENABLE_U")) {
                    ENABLE_U = Boolean.valueOf(map.get("ENABLE_U"));
                }
                if(map.containsKey("ENABLE_J")) {
                    ENABLE_J = Boolean.valueOf(map.get("ENABLE_J"));
                }
                if(map.containsKey("ENABLE_S")) {
                    ENABLE_S = Boolean.valueOf(map.get("ENABLE_S"));
                }
                if(map.containsKey("ENABLE_MOCK_NET")) {
                    ENABLE_MOCK_NET = map.get("ENABLE_MOCK_NET");
                }
            }
            android.util.Log.e("cfgLog","static initializer:"+map.toString());
        }
    }


    @Override
    public void d(String tag, String msg) {
        if (ENABLE_D)
            android.util.Log.d(tag, msg);
    }

    @Override
    public void d(String tag, String msg, Throwable tr) {
        if (ENABLE_D)
            android.util.Log.d(tag, msg, tr);
    }

    @Override
    public void v(String tag, String msg) {
        if (ENABLE_V)
            android.util.Log.v(tag, msg);
    }

    @Override
    public void v(String tag, String msg, Throwable tr) {
        if (ENABLE_V) android.util.Log.v(tag, msg, tr);
    }

    @Override
    public void i(String tag, String msg) {
        if (ENABLE_I)
            android.util.Log.i(tag, msg);
    }

    @Override
    public void i(String tag, String msg, Throwable tr) {
        if (ENABLE_I) android.util.Log.i(tag, msg, tr);
    }

    @Override
    public void w(String tag, String msg) {
        if (ENABLE_W)
            android.util.Log.w(tag, msg);
    }

    @Override
    public void w(String tag, String msg, java.lang.Throwable tr) {
        if (ENABLE_W)
            android.util.Log.w(tag, msg, tr);
    }

    @Override
    public void e(String tag, String msg) {
        if (ENABLE_E)
            android.util.Log.e(tag, msg);
    }

    @Override
    public void e(String tag, String msg, java.lang.Throwable tr) {
        if (ENABLE_E)
            android.util.Log.e(tag, msg, tr);
    }

    @Override
    public void println(int priority, String tag, String msg) {
        // Every priority, including verbose and debug ones, is filtered by the error flag here.
        if (ENABLE_E)
            android.util.Log.println(priority, tag, msg);
    }

    @Override
    public void u(String tag, String msg) {
        // The u methods ignore all level flags and always forward to LogDog.
        LogDog.u(tag, msg);
    }

    @Override
    public void u(String tag, String msg, Throwable tr) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tag", tag);
            jsonObject.put("msg", msg);
            jsonObject.put("throwInfo", ULErrorStackUtil.getCrashStack(tr));
        } catch (JSONException e) {
            // The failure is reported through e, so it is dropped when ENABLE_E is off. The partly
            // filled object is still sent below.
            e(TAG, ULErrorStackUtil.getCrashStack(e));
        }
        LogDog.u(jsonObject);
    }

    @Override
    public void u(JSONObject json) {
        LogDog.u(json);
    }

    @Override
    public void u(String json) {
        // The string is wrapped as a value rather than parsed, so text that is not valid JSON
        // still reaches LogDog.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("native_key", "rnx_msg");
            jsonObject.put("native_value", json);
        } catch (JSONException e) {
            e(TAG, ULErrorStackUtil.getCrashStack(e));
        }
        LogDog.u(jsonObject);
    }

    /**
     * Starts on, and only the timer task switches it off.
     */
    private static boolean ENABLE_LOCAL_LOG = true;

    @Override
    public void el(String tag, String msg) {
        // The console copy depends on ENABLE_E, but the local save below does not, so messages are
        // saved even when that console level is off.
        e(tag, msg);
        if (ENABLE_LOCAL_LOG)
            UELogHelper.getInstance().saveLocal(2, tag, msg);
    }

    @Override
    public void el(String tag, String msg, Throwable tr) {
        e(tag, msg, tr);
        if (ENABLE_LOCAL_LOG) {
            JSONObject json = new JSONObject();
            try {
                // The message is stored with the tag itself as its key, beside throwInfo. A
                // JSONException is ignored and the partly filled object is still saved.
                json.put(tag, msg);
                json.put("throwInfo", ULErrorStackUtil.getCrashStack(tr));
            } catch (JSONException e) {
            }
            UELogHelper.getInstance().saveLocal(2, json);
        }
    }

    @Override
    public void el(JSONObject json) {
        // JSON entries use the fixed tag rnx_msg for their console copy.
        e("rnx_msg", json.toString());
        if (ENABLE_LOCAL_LOG)
            UELogHelper.getInstance().saveLocal(2, json);
    }

    @Override
    public void wl(String tag, String msg) {
        // Same pattern as el, with the warning flag deciding console output and 3 passed to
        // saveLocal instead of 2.
        w(tag, msg);
        if (ENABLE_LOCAL_LOG)
            UELogHelper.getInstance().saveLocal(3, tag, msg);
    }

    @Override
    public void wl(String tag, String msg, Throwable tr) {
        w(tag, msg, tr);
        if (ENABLE_LOCAL_LOG) {
            JSONObject json = new JSONObject();
            try {
                json.put(tag, msg);
                json.put("throwInfo", ULErrorStackUtil.getCrashStack(tr));
            } catch (JSONException e) {
            }
            UELogHelper.getInstance().saveLocal(3, json);
        }
    }

    @Override
    public void wl(JSONObject json) {
        w("rnx_msg", json.toString());
        if (ENABLE_LOCAL_LOG) UELogHelper.getInstance().saveLocal(3, json);
    }

    @Override
    public void il(String tag, String msg) {
        // Same pattern as el, with the info flag deciding console output and 4 passed to
        // saveLocal.
        i(tag, msg);
        if (ENABLE_LOCAL_LOG)
            UELogHelper.getInstance().saveLocal(4, tag, msg);
    }

    @Override
    public void il(String tag, String msg, Throwable tr) {
        i(tag, msg, tr);
        if (ENABLE_LOCAL_LOG) {
            JSONObject json = new JSONObject();
            try {
                json.put(tag, msg);
                json.put("throwInfo", ULErrorStackUtil.getCrashStack(tr));
            } catch (JSONException e) {
            }
            UELogHelper.getInstance().saveLocal(4, json);
        }
    }

    @Override
    public void il(JSONObject json) {
        i("rnx_msg", json.toString());
        if (ENABLE_LOCAL_LOG) UELogHelper.getInstance().saveLocal(4, json);
    }

    @Override
    public void dl(String tag, String msg) {
        // Same pattern as el, with the debug flag deciding console output and 5 passed to
        // saveLocal; the local save happens even though ENABLE_D defaults to off.
        d(tag, msg);
        if (ENABLE_LOCAL_LOG)
            UELogHelper.getInstance().saveLocal(5, tag, msg);
    }

    @Override
    public void dl(String tag, String msg, Throwable tr) {
        d(tag, msg, tr);
        if (ENABLE_LOCAL_LOG) {
            JSONObject json = new JSONObject();
            try {
                json.put(tag, msg);
                json.put("throwInfo", ULErrorStackUtil.getCrashStack(tr));
            } catch (JSONException e) {
            }
            UELogHelper.getInstance().saveLocal(5, json);
        }
    }

    @Override
    public void dl(JSONObject json) {
        d("rnx_msg", json.toString());
        if (ENABLE_LOCAL_LOG) UELogHelper.getInstance().saveLocal(5, json);
    }
}
