package com.evsafen.sdk.tool;

import java.util.Map;

import org.json.JSONObject;

/**
 * wmonitor日志上报接口
 */
public interface Wmonitor {
    /**
     * 仪表盘数据收集
     *
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       tags值
     */
    @Deprecated
    String gauge(String metricName, double value, Map<String, String> tags);

    /**
     * 仪表盘数据收集
     *
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       tags值
     * @param condition  采样条件
     */
    @Deprecated
    String gauge(String metricName, double value, Map<String, String> tags, int condition);

    /**
     * 仪表盘数据收集
     *
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       tags值
     * @param extra      额外补充字段
     */
    String gauge(String metricName, double value, JSONObject tags, JSONObject extra);

    /**
     * 仪表盘数据收集
     *
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       tags值
     * @param extra      额外补充字段
     * @param condition  采样条件
     */
    String gauge(String metricName, double value, JSONObject tags, JSONObject extra, int condition);

    /**
     * 计数器数据收集
     *
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       tags值
     */
    @Deprecated
    String counter(String metricName, double value, Map<String, String> tags);

    /**
     * 计数器数据收集
     *
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       tags值
     * @param condition  采样条件
     */
    String counter(String metricName, double value, Map<String, String> tags, int condition);

    /**
     * 计数器数据收集
     *
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       tags值
     * @param extra      额外补充字段
     */
    String counter(String metricName, double value, JSONObject tags, JSONObject extra);

    /**
     * 计数器数据收集
     *
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       tags值
     * @param extra      额外补充字段
     * @param condition  采样条件
     */
    String counter(String metricName, double value, JSONObject tags, JSONObject extra, int condition);

    /**
     * 聚合服务数据收集
     *
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       tags值
     */
    @Deprecated
    String stats(String metricName, double value, Map<String, String> tags);

    /**
     * 聚合服务数据收集
     *
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       tags值
     * @param condition  采样条件
     */
    String stats(String metricName, double value, Map<String, String> tags, int condition);

    /**
     * 聚合服务数据收集
     *
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       tags值
     * @param extra      额外补充字段
     */
    String stats(String metricName, double value, JSONObject tags, JSONObject extra);

    /**
     * 聚合服务数据收集
     *
     * @param metricName 指标名称
     * @param value      指标value
     * @param tags       tags值
     * @param extra      额外补充字段
     * @param condition  采样条件
     */
    String stats(String metricName, double value, JSONObject tags, JSONObject extra, int condition);

}
