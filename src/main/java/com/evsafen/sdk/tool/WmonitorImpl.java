/*
 * Builds metric records as JSON strings, hands each one to LogDog.j under the "wmonitor" tag, and
 * returns the same string to the caller. The gauge, counter and stats overloads differ only in the
 * handle type they pass and in whether they forward a condition to LogDog.j. Overloads taking a
 * Map convert it to a JSON object with Jackson and write no extra field. Overloads taking
 * JSONObject tags and extra write both fields, using an empty object for null. Every record
 * carries metricName, handleType, value, the current time in milliseconds, and tags.
 */
package com.evsafen.sdk.tool;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * wmonitor日志上报接口的实现
 */

public class WmonitorImpl implements Wmonitor {

    //wmonitor 收集信息样式
    private static final String KEY_WMONITOR = "wmonitor";
    private static final String KEY_METRIC_NAME = "metricName";
    private static final String KEY_HANDLE_TYPE = "handleType";
    private static final String KEY_VALUE = "value";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_EXTRA = "extra";
    /**
     * Substituted for a null tags or extra argument, so such a record serializes that field as {}.
     */
    private static final JSONObject EMPTY_JSON_OBJECT = new JSONObject();

    @Override
    public String gauge(String metricName, double value, Map<String, String> tags) {
        // For example, gauge("load", 2.5, a map of k to v) returns metricName load, value 2.5 and
        // tags {"k":"v"}, with no extra key.
        String jsonData = getJsonData(HandleType.Gauge, metricName, value, tags);
        LogDog.j(KEY_WMONITOR, jsonData);
        return jsonData;
    }

    @Override
    public String gauge(String metricName, double value, Map<String, String> tags, int condition) {
        String jsonData = getJsonData(HandleType.Gauge, metricName, value, tags);
        // The condition only goes to LogDog.j and does not change the returned JSON.
        LogDog.j(KEY_WMONITOR, jsonData, condition);
        return jsonData;
    }

    @Override
    public String gauge(String metricName, double value, JSONObject tags, JSONObject extra) {
        // Unlike the Map overloads, this path also writes an extra field.
        String jsonData = getJsonData(HandleType.Gauge, metricName, value, tags, extra);
        LogDog.j(KEY_WMONITOR, jsonData);
        return jsonData;
    }

    @Override
    public String gauge(String metricName, double value, JSONObject tags, JSONObject extra, int condition) {
        String jsonData = getJsonData(HandleType.Gauge, metricName, value, tags, extra);
        LogDog.j(KEY_WMONITOR, jsonData,condition);
        return jsonData;
    }

    @Override
    public String counter(String metricName, double value, Map<String, String> tags) {
        String jsonData = getJsonData(HandleType.Counter, metricName, value, tags);
        LogDog.j(KEY_WMONITOR, jsonData);
        return jsonData;
    }

    @Override
    public String counter(String metricName, double value, Map<String, String> tags, int condition) {
        String jsonData = getJsonData(HandleType.Counter, metricName, value, tags);
        LogDog.j(KEY_WMONITOR, jsonData,condition);
        return jsonData;
    }

    @Override
    public String counter(String metricName, double value, JSONObject tags, JSONObject extra) {
        String jsonData = getJsonData(HandleType.Counter, metricName, value, tags, extra);
        LogDog.j(KEY_WMONITOR, jsonData);
        return jsonData;
    }

    @Override
    public String counter(String metricName, double value, JSONObject tags, JSONObject extra, int condition) {
        String jsonData = getJsonData(HandleType.Counter, metricName, value, tags, extra);
        LogDog.j(KEY_WMONITOR, jsonData,condition);
        return jsonData;
    }

    @Override
    public String stats(String metricName, double value, Map<String, String> tags) {
        String jsonData = getJsonData(HandleType.Stats, metricName, value, tags);
        LogDog.j(KEY_WMONITOR, jsonData);
        return jsonData;
    }

    @Override
    public String stats(String metricName, double value, Map<String, String> tags, int condition) {
        String jsonData = getJsonData(HandleType.Stats, metricName, value, tags);
        LogDog.j(KEY_WMONITOR, jsonData,condition);
        return jsonData;
    }

    @Override
    public String stats(String metricName, double value, JSONObject tags, JSONObject extra) {
        String jsonData = getJsonData(HandleType.Stats, metricName, value, tags, extra);
        LogDog.j(KEY_WMONITOR, jsonData);
        return jsonData;
    }

    @Override
    public String stats(String metricName, double value, JSONObject tags, JSONObject extra, int condition) {
        String jsonData = getJsonData(HandleType.Stats, metricName, value, tags, extra);
        LogDog.j(KEY_WMONITOR, jsonData,condition);
        return jsonData;
    }

    /**
     * 获取收集指标json数据格式
     *
     * @param handleType 指标类型
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       指标维度组合标签，收集的数据指标
     * @return jsonToString
     */
    private String getJsonData(final HandleType handleType, final String metricName, final double value, final Map<String, String> tags) {

        JSONObject result = new JSONObject();
        String type = getHandleTypeString(handleType);
        try {
            result.put(KEY_METRIC_NAME, metricName);
            result.put(KEY_HANDLE_TYPE, type);
            // org.json rejects NaN and infinite doubles with a JSONException. It is caught below,
            // so the returned string then holds only metricName and handleType, the two fields put
            // before it.
            result.put(KEY_VALUE, value);
            result.put(KEY_TIMESTAMP, System.currentTimeMillis());
            // A null map produces an empty tags object instead of omitting the key.
            result.put(KEY_TAGS, mapToJsonString(tags));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException never reaches the caller, and whatever was filled in so far is still
        // serialized.
        return result.toString();
    }

    /**
     * 获取收集指标json数据格式
     *
     * @param handleType 指标类型
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       指标维度组合标签，收集的数据指标
     * @param extra      额外补充字段
     * @return jsonToString
     */
    private String getJsonData(final HandleType handleType, final String metricName, final double value, final JSONObject tags, final JSONObject extra) {

        JSONObject result = new JSONObject();
        String type = getHandleTypeString(handleType);
        try {
            result.put(KEY_METRIC_NAME, metricName);
            result.put(KEY_HANDLE_TYPE, type);
            result.put(KEY_VALUE, value);
            result.put(KEY_TIMESTAMP, System.currentTimeMillis());
            result.put(KEY_TAGS, tags == null ? EMPTY_JSON_OBJECT : tags);
            result.put(KEY_EXTRA, extra == null ? EMPTY_JSON_OBJECT : extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * 返回指标的类型描述文案
     *
     * @param handleType 类型的枚举值
     * @return 指标的类型描述文案
     */
    private String getHandleTypeString(final HandleType handleType) {
        // Stays empty for any case without a branch. Each listed case uses its constant's getDesc.
        String handleTypeString = "";
        switch (handleType) {
            case Gauge:
                handleTypeString = HandleType.Gauge.getDesc();
                break;
            case Counter:
                handleTypeString = HandleType.Counter.getDesc();
                break;
            case Stats:
                handleTypeString = HandleType.Stats.getDesc();
                break;
            default:
        }
        return handleTypeString;
    }

    /**
     * 将指标组合标签参数转换成json类型
     *
     * @param pairs 指标组合标签，收集的数据指标
     * @return 指标组合标签JsonString
     */
    private JSONObject mapToJsonString(Map<String, String> pairs) {
        JSONObject jsonObject = new JSONObject();
        if (pairs == null) {
            return jsonObject;
        }
        // Jackson writes the map out as a JSON string, which org.json then parses back. If either
        // step throws, the empty object created above is returned.
        ObjectMapper mapper = new ObjectMapper();
        try {
            String json = mapper.writeValueAsString(pairs);
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
