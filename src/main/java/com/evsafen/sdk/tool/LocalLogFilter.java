/*
 * Shortens selected log messages. handlerKeyLog checks the tag's flag in keyPointMap, and for the
 * okhttp and wmonitor tags it parses the message as JSON and keeps a few fields. It returns the
 * original text when the tag is off or parsing fails.
 */
package com.evsafen.sdk.tool;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalLogFilter {

    public final static String OKHTTP_TAG = "okhttp_log";
    public final static String WMONITOR_TAG = "wmonitor";

    HashMap<String, Boolean> keyPointMap = new HashMap<>();

    private LocalLogFilter() {
    }

    private static class Inner {
        private static LocalLogFilter mInstance = new LocalLogFilter();
    }

    public static LocalLogFilter getInstance() {
        return Inner.mInstance;
    }

    public String handlerKeyLog(String tag, String msg) {
        Boolean aBoolean = keyPointMap.get(tag);
        // A missing or false entry leaves the message unchanged; the map starts empty, so no tag
        // is rewritten until one is enabled.
        if (aBoolean == null || !aBoolean) {
            return msg;
        }
        switch (tag) {
            case OKHTTP_TAG:
                return handerOkhttpLog(msg);
            case WMONITOR_TAG:
                return handerWmonitorLog(msg);
        }

        return msg;
    }

    private String handerOkhttpLog(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            int code = jsonObject.optInt("code", 0);
            String url = jsonObject.optString("url", "");
            // Only code 200 is summarized: {"code":200,"url":"/a","callEnd":35} yields the success
            // text, "/a", the duration label and 35, and a missing callEnd gives -1.
            if (code == 200) {
                return "请求接口成功: " + url + "总耗时: " + jsonObject.optLong("callEnd", -1);
            }
            return msg;
        } catch (JSONException e) {
            return msg;
        }
    }

    public String handerWmonitorLog(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // Missing fields fall back to "" and 0; {"metricName":"fps","value":60} gives
            // name:fps,v:60.
            return "name:" + jsonObject.optString("metricName", "") + ",v:" + jsonObject.optInt("value", 0);
        } catch (JSONException e) {
            return msg;
        }
    }

    public HashMap<String, Boolean> getKeyPointMap() {
        return keyPointMap;
    }

    public void setKeyPointMap(HashMap<String, Boolean> keyPointMap) {
        this.keyPointMap = keyPointMap;
    }
}
