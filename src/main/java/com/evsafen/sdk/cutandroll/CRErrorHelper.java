/*
 * Stores error reports as JSON objects through the inherited storage, with encryption switched on,
 * and reads them back for upload. Native messages, tag/message pairs and JS-supplied objects or
 * strings all go through addNativeKey before save. addNativeKey stamps client time, boot time, app
 * version, pid, coordinate system and the fields added by each registered collector. getJsonLogs
 * reads stored entries, decrypts and parses them, and tags each with its log_id. pickCommon then
 * strips the key/value pairs that every record shares. JSON failures met while building or parsing
 * are themselves recorded through saveErrorWithNative.
 */
package com.evsafen.sdk.cutandroll;

import android.os.SystemClock;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.encryption.EncryptionHelper;
import com.evsafen.sdk.uelog.UELogHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CRErrorHelper extends CRHelper {

    public static final String ERROR_LOG_DIR = "ueLogs";
    private static CRErrorHelper instance;
    private static final String TAG = "CRErrorHelper";

    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private CRErrorHelper(String dirName) {
        super(dirName);
    }

    /**
     * Returns the one helper bound to the ueLogs directory, building it on the first call inside a
     * class-level lock.
     */
    public static CRErrorHelper createHelper() {
        if (instance == null) {
            synchronized (CRErrorHelper.class) {
                if (instance == null) {
                    instance = new CRErrorHelper(ERROR_LOG_DIR);
                }
            }
        }
        return instance;
    }

    @Override
    protected boolean allowEncryption() {
        // getJsonLogs checks this to decide whether stored bytes must be decrypted before they are
        // parsed.
        return true;
    }

    //logcat的tag
    public void e(String tag, String message) {
        // Joins tag and message with a comma into one native message, e.g. e("Net", "timeout")
        // stores native_value "Net,timeout".
        saveErrorWithNative(tag + "," + message);

    }

    public void saveErrorWithNative(String errorMessage) {
        save(createErrorDataByErrorMessage(errorMessage));
    }

    public void saveErrorFromJS(JSONObject jsonObject) {
        // The caller's object is enriched in place with the base fields and then saved.
        save(addNativeKey(jsonObject));
    }

    public void saveErrorFromJS(String errorJson) {
        // The raw string is kept unparsed under js_log and stamped with the same base fields.
        save(addNativeKey(errorJson));
    }


    /**
     * 获取错误日志前1条
     */
    public JSONArray getJsonLogs() {
        return getJsonLogs(1);
    }

    /**
     * 获取错误日志前num条
     */
    public JSONArray getJsonLogs(int num) {
        // Entries arrive keyed by log id; an empty result returns null rather than an empty array,
        // so callers must check for null.
        Map<Integer, byte[]> logMaps = read(num);
        if (logMaps.size() == 0) return null;

        JSONArray array = new JSONArray();
        for (Map.Entry<Integer, byte[]> entry : logMaps.entrySet()) {
            int logId = entry.getKey();
            byte[] bytes = entry.getValue();
            try {
                JSONObject jsonObject;
                // Bytes become a String in the platform charset, and are decrypted with the helper
                // tied to UELogHelper's context before parsing.
                if (allowEncryption())
                    jsonObject = new JSONObject(EncryptionHelper.getInstance(UELogHelper.ctx.context)
                            .decrypt(new String(bytes)));
                else
                    jsonObject = new JSONObject(new String(bytes));
                jsonObject.put("log_id", logId);

                array.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                // An entry that fails to parse is left out and re-recorded as a new error carrying
                // its id and raw text, so the array can be shorter than num.
                saveErrorWithNative("出现一次json解析异常:" + "异常logId=" + logId + ",getJsonLogs:," + new String(bytes));
            }

        }

        return array;
    }


    private JSONObject createErrorDataByErrorMessage(String errorMessage) {
        JSONObject json = new JSONObject();
        try {

            // Native messages always use the fixed key rnx_msg, with the text under native_value.
            json.put("native_key", "rnx_msg");
            json.put("native_value", errorMessage);
            json = addNativeKey(json);

            return json;
        } catch (JSONException e) {
            saveErrorWithNative(e.getMessage());
        }
        // On a JSON failure the partly built object is still returned and saved.
        return json;
    }

    /**
     * 为jsonobject添加上报所需的基础字段client_time ,boot_time , app_version, pid, coordinate_system 以及各collector提供的字段
     *
     * @param jsonObject 待补充字段的日志
     */
    private JSONObject addNativeKey(JSONObject jsonObject) {
        try {
            // client_time is wall-clock time in yyyy-MM-dd HH:mm:ss.SSS, while boot_time is
            // milliseconds since boot, which is unaffected by clock changes.
            jsonObject.put("client_time", formatData(System.currentTimeMillis()));
            jsonObject.put("boot_time", SystemClock.elapsedRealtime());
            jsonObject.put("app_version", GlobalEnv.getVid());
            jsonObject.put("pid", GlobalEnv.getPid());
            jsonObject.put("coordinate_system", "BD09");
            // Iterates while holding the list's monitor. Because collectors run after the base
            // fields, a collector that writes the same key overrides them.
            synchronized (UELogHelper.ctx.collectors) {
                for (UELogHelper.UELogDataCollector collector : UELogHelper.ctx.collectors) {
                    collector.addNativeKV(jsonObject);
                }
            }
        } catch (JSONException e) {
            saveErrorWithNative(e.getMessage());
        }
        return jsonObject;
    }

    private JSONObject addNativeKey(String errorMessage) {
        JSONObject errorObj = new JSONObject();
        try {
            errorObj.put("js_log", errorMessage);
            errorObj = addNativeKey(errorObj);
        } catch (JSONException e) {
            saveErrorWithNative(e.getMessage());
        }
        return errorObj;
    }

    /**
     * Removes from every record each key whose value is equal across all records, e.g.
     * [{a:1,b:2},{a:1,b:3}] becomes [{b:2},{b:3}]. The same array is changed and returned, and the
     * shared values are not kept. With a single record every key matches, so it becomes {}.
     */
    public JSONArray pickCommon(JSONArray errors) {
        JSONObject common = new JSONObject();
        int size = errors.length();

        for (int i = 0; i < size; i++) {
            try {
                if (i == 0) {
                    // 复制第一条，避免common与数组中的对象是同一个
                    JSONObject first = (JSONObject) errors.get(i);
                    Iterator<String> firstKeys = first.keys();
                    while (firstKeys.hasNext()) {
                        String key = firstKeys.next();
                        common.put(key, first.get(key));
                    }
                }
                JSONObject record = (JSONObject) errors.get(i);
                Iterator<String> iterator = common.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // A key missing from this record, or holding a different value, leaves common.
                    if (!common.get(key).equals(record.opt(key)))
                        iterator.remove();
                }
            } catch (JSONException e) {
            }
        }

        // The removal pass runs only after common is final, because any later record can still
        // drop a key from it.
        for (int i = 0; i < size; i++) {
            try {
                Iterator<String> iterator = common.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    ((JSONObject) errors.get(i)).remove(key);
                }
            } catch (JSONException e) {
            }
        }

        return errors;
    }


    /**
     * A zero timestamp prints "-"; other values use the shared formatter in the device's default
     * time zone.
     */
    public static String formatData(long timestamp) {
        if (timestamp == 0)
            return "-";
        return format.format(new Date(timestamp));
    }

}
