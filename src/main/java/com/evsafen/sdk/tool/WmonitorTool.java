package com.evsafen.sdk.tool;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * - Gauge : 仪表盘数据；
 * - Counter : 计数数据；
 * - Stats : 聚合服务数据；
 * -
 * - 举例：
 * - reportWmonitor 的收集规范:
 *    "wmonitor": {
 *       "metricName":"监控的 Id",
 *       "handleType":"收集类型",
 *       "value":"Value",
 *       "timestamp":"Long",
 *       "tags":{"key1":"value1","key2":"value2"},
 *       "extra":{...}
 *    }
 **/

public class WmonitorTool {
    //wmonitor 收集信息样式
    private static final String KEY_WMONITOR = "wmonitor";
    private static final String KEY_ENTRY_KEY = "entry_key";
    private static final String KEY_ENTRY_DETAIL = "entry_detail";
    private static final String KEY_METRIC_NAME = "metricName";
    private static final String KEY_HANDLE_TYPE = "handleType";
    private static final String KEY_VALUE = "value";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_EXTRA = "extra";
    //Wmonitor 收集类型说明
    private static final String WMONITOR_HANDLE_TYPE_GAUGE = "Gauge";
    private static final String WMONITOR_HANDLE_TYPE_COUNTER = "Counter";
    private static final String WMONITOR_HANDLE_TYPE_STATS = "Stats";

    private static final JSONObject EMPTY_JSON_OBJECT = new JSONObject();

    /*****************************Gauge(仪表盘数据)**********************************/
    /**
     * gauge(仪表盘数据), 时刻变化的数字。例如：objectSize
     *
     * @param metricName  指标名称
     * @param value       所监控的值
     * @param tags        业务信息
     */
    public static void gauge(String metricName, double value, JSONObject tags) throws JSONException {
        gauge(metricName, value, tags, null);
    }

    /**
     * gauge(仪表盘数据), 时刻变化的数字. 例如：objectSize
     *
     * @param metricName 指标名称
     * @param value      所监控的值
     * @param tags       业务信息
     * @param extra      控制或者扩展信息
     */
    public static void gauge(String metricName, double value, JSONObject tags, JSONObject extra) throws JSONException {
        gauge(metricName, value, tags, extra, false);
    }

    /**
     * gauge(仪表盘数据), 时刻变化的数字. 例如：objectSize
     *
     * @param metricName  指标名称
     * @param value       所监控的值
     * @param tags        业务信息
     * @param extra       控制或者扩展信息
     * @param isTraceback true：记录当前日志到 EntryDetail
     */
    public static void gauge(String metricName, double value, JSONObject tags, JSONObject extra,
                             boolean isTraceback) throws JSONException {
        // The body is {"wmonitor": {...}}. With isTraceback it also gets entry_key = metricName
        // and entry_detail = a flat copy of value, timestamp, tags and extra.
        JSONObject jsonData = null;
        jsonData = getWmonitorJson(WMONITOR_HANDLE_TYPE_GAUGE, metricName, value, tags, extra);
        JSONObject reportBody = new JSONObject();
        reportBody.put(KEY_WMONITOR, jsonData);
        if (isTraceback) {
            // The timestamp here is read separately from the one in the wmonitor object, so the
            // two may differ by a few ms.
            JSONObject jsonEntryDetail = getEntryDetail(value, tags, extra);
            reportBody.put(KEY_ENTRY_KEY, metricName);
            reportBody.put(KEY_ENTRY_DETAIL, jsonEntryDetail);
        }
        LogDog.j(reportBody);
    }

    /*****************************Counter(计数数据)**********************************/

    /**
     * counter(计数数据)
     *
     * @param metricName 指标名称
     * @param value      所监控的值
     * @param tags       业务信息
     */
    public static void counter(String metricName, double value, JSONObject tags) throws JSONException {
        counter(metricName, value, tags, null);
    }

    /**
     * counter(计数数据)
     *
     * @param metricName 指标名称
     * @param value      所监控的值
     * @param tags       业务信息
     * @param extra      控制或者扩展信息
     */
    public static void counter(String metricName, double value, JSONObject tags, JSONObject extra) throws JSONException {
        counter(metricName, value, tags, extra, false);
    }

    /**
     * counter(计数数据)
     *
     * @param metricName  指标名称
     * @param value       所监控的值
     * @param tags        业务信息
     * @param extra       控制或者扩展信息
     * @param isTraceback true：记录当前日志到 EntryDetail
     */
    public static void counter(String metricName, double value, JSONObject tags, JSONObject extra,
                               boolean isTraceback) throws JSONException {
        JSONObject jsonData = null;
        jsonData = getWmonitorJson(WMONITOR_HANDLE_TYPE_COUNTER, metricName, value, tags, extra);
        JSONObject reportBody = new JSONObject();
        reportBody.put(KEY_WMONITOR, jsonData);
        if (isTraceback) {
            JSONObject extension = getEntryDetail(value, tags, extra);
            reportBody.put(KEY_ENTRY_KEY, metricName);
            reportBody.put(KEY_ENTRY_DETAIL, extension);
        }
        LogDog.j(reportBody);
    }

    /*****************************Stats(聚合数据)**********************************/

    /**
     * 聚合服务数据收集
     *
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       tags值
     */
    public static void stats(String metricName, double value, JSONObject tags) throws JSONException {
        stats(metricName, value, tags, null);
    }

    /**
     * 聚合服务数据收集
     *
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       tags值
     * @param extra      额外的信息
     */
    public static void stats(String metricName, double value, JSONObject tags, JSONObject extra) throws JSONException {
        stats(metricName, value, tags, extra, false);
    }

    /**
     * 聚合服务数据收集
     *
     * @param metricName  指标名称
     * @param value       指标value
     * @param tags        tags值
     * @param extra       额外补充字段
     * @param isTraceback true：记录当前日志到 EntryDetail
     */
    public static void stats(String metricName, double value, JSONObject tags, JSONObject extra,
                             boolean isTraceback) throws JSONException {
        JSONObject jsonData = null;
        jsonData = getWmonitorJson(WMONITOR_HANDLE_TYPE_STATS, metricName, value, tags, extra);
        JSONObject reportBody = new JSONObject();
        reportBody.put(KEY_WMONITOR, jsonData);
        if (isTraceback) {
            JSONObject extension = getEntryDetail(value, tags, extra);
            reportBody.put(KEY_ENTRY_KEY, metricName);
            reportBody.put(KEY_ENTRY_DETAIL, extension);
        }
        LogDog.j(reportBody);
    }

    /**
     * 获取 EntryDetail 对象
     * json 格式
     * "value":"",
     * "timestamp":"", 当前日志记录时间
     * 以及合并进来的 tags 和 extra 中的字段
     */
    private static JSONObject getEntryDetail(double value, JSONObject tags, JSONObject extra) throws JSONException {
        // value and timestamp are written first, so a tags or extra key named "value" or
        // "timestamp" never overrides them.
        JSONObject result = new JSONObject();
        result.put(KEY_VALUE, value);
        result.put(KEY_TIMESTAMP, System.currentTimeMillis());
        if (tags != null) {
            deepMergeJson(tags, result);
        }
        // tags are merged before extra, so on a key clash the tags value wins.
        if (extra != null) {
            deepMergeJson(extra, result);
        }
        return result;
    }

    /**
     * wmonitor 格式样式
     * {
     * "metricName": "...",
     * "handleType":"Gauge",
     * "value": 100,
     * "timestamp": 12321312312,
     * "tags": {
     * "key1": "value1",
     * "key2": "value2"
     * },
     * "extra": {}
     * }
     */
    private static JSONObject getWmonitorJson(String handleType, String metricName, double value, JSONObject tags,
                                              JSONObject extra) throws JSONException {
        JSONObject result = new JSONObject();
        result.put(KEY_METRIC_NAME, metricName);
        result.put(KEY_HANDLE_TYPE, handleType);
        result.put(KEY_VALUE, value);
        result.put(KEY_TIMESTAMP, System.currentTimeMillis());
        // The passed tags and extra objects are stored as they are, and later changes by the
        // caller show up in anything built from them afterwards.
        result.put(KEY_TAGS, tags == null ? EMPTY_JSON_OBJECT : tags);
        result.put(KEY_EXTRA, extra == null ? EMPTY_JSON_OBJECT : extra);
        return result;
    }

    /**
     * source 中的元素垂直合并到 dest
     */
    private static void deepMergeJson(JSONObject source, JSONObject dest) throws JSONException {
        // Adds only keys that dest lacks. When both sides hold an object under a key, it recurses.
        // Any other clash keeps dest's value. Example: dest {"a":1,"o":{"x":1}} merged with source
        // {"a":2,"o":{"y":2}} gives {"a":1,"o":{"x":1,"y":2}}.
        Iterator<String> iterator = source.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object srcValue = source.get(key);
            if (!dest.has(key)) {//dest中不存在相同的key,直接将元素添加到dest中
                dest.put(key, srcValue);
            } else if (srcValue instanceof JSONObject && dest.opt(key) instanceof JSONObject) {
                //两边都是对象时递归合并
                deepMergeJson((JSONObject) srcValue, dest.getJSONObject(key));
            }
        }
    }
}
