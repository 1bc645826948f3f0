/*
 * React Native bridge module that JS sees as "RNXLogMonitorModule". sendLog, localLog,
 * sendLogString and sendCoreLog wrap their payload as JSON text in an RNLogTaskInfo, stamped with
 * the current time and the application context, and queue it through LogDog.putSpecialTaskInto.
 * The actual save happens later, when that task's sendSpecialLog runs. sendLocalLog only prints
 * its map to the console. sendLogImmediately asks UELogHelper to saveForce.
 */
package com.obdetro.react.modules.uelog;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.adapter.ArgumentsExt;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.Log;

import org.json.JSONObject;

public class UELogModule extends ReactContextBaseJavaModule {
    private final static String TAG = "UELogModule";

    public UELogModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();
        getReactApplicationContext();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
    }

    /**
     * js 打日志接口
     *
     * @param map 要发送的log
     */
    @ReactMethod
    public void sendLog(ReadableMap map) {
        JSONObject jsonObject = ArgumentsExt.toJsonObject(map);
        // Level "s" with int 4 placed before the context selects the constructor that passes the
        // int ahead of the format to the base.
        RNLogTaskInfo info = new RNLogTaskInfo(System.currentTimeMillis(), "s", TAG, "sendLog: ", jsonObject
                .toString(), 4, getReactApplicationContext());
        LogDog.putSpecialTaskInto(info);
    }

    /**
     * 本地页面log
     *
     * @param level 日志级别
     * @param map   log 内容
     */
    @ReactMethod
    public void localLog(int level, String map) {
        // Level "l", and the JS-supplied number goes in as the int; the string is expected to be
        // JSON text, since sendSpecialLog parses it.
        RNLogTaskInfo info = new RNLogTaskInfo(System.currentTimeMillis(), "l", TAG, "localLog: ", map, level,
                getReactApplicationContext());
        LogDog.putSpecialTaskInto(info);
    }

    /**
     * js 打日志接口
     *
     * @param map 要发送的log
     */
    @ReactMethod
    public void sendLogString(String map) {
        // The string is queued unchecked; text that isn't valid JSON only fails, with a log line,
        // when the task is sent.
        RNLogTaskInfo info = new RNLogTaskInfo(System.currentTimeMillis(), "s", TAG, "sendLog: ", map,
                getReactApplicationContext());
        LogDog.putSpecialTaskInto(info);
    }

    /**
     * js 打日志接口
     *
     * @param map 要发送的log
     */
    @ReactMethod
    public void sendLocalLog(ReadableMap map) {
        JSONObject jsonObject = ArgumentsExt.toJsonObject(map);
        // Nothing is queued or saved here; the map only reaches the console.
        Log.d(TAG, jsonObject.toString());
    }

    @ReactMethod
    public void sendLogImmediately() {
        UELogHelper.getInstance(getReactApplicationContext()).saveForce();
    }

    /**
     * 业务打的core日志
     *
     * @param map 要发送的log
     */
    @ReactMethod
    public void sendCoreLog(ReadableMap map) {
        JSONObject jsonObject = ArgumentsExt.toJsonObject(map);
        // Same payload as sendLog, but the context comes before 4, which picks the other
        // constructor overload and a different base argument order.
        RNLogTaskInfo info = new RNLogTaskInfo(System.currentTimeMillis(), "s", TAG, "sendLog: ", jsonObject
                .toString(), this.getReactApplicationContext(), 4);
        LogDog.putSpecialTaskInto(info);
    }

    @Override
    public String getName() {
        return "RNXLogMonitorModule";
    }

}
