/*
 * Holds one log entry: a time, a type string, a tag, text content or a JSON payload, a level and a
 * bitmask of allowed networks. Each constructor fills a different subset of these fields and
 * leaves the rest at their defaults. networkCondition is copied from the static networkDefault
 * when each instance is created, so changing the default affects only entries built afterwards.
 */
package com.evsafen.sdk.tool;

import org.json.JSONObject;

public class LogTaskInfo {
    /**
     * Network flags are single bits and are meant to be ORed together; for example WIFF_TYPE |
     * ETH0_TYPE is 0x3.
     */
    public static final int WIFF_TYPE = 0x1;
    public static final int ETH0_TYPE = 0x2;
    public static final int MOBLIE_TYPE = 0x4;
    public static final int NOT_UPLOAD_TYPE = 0x8;
    /**
     * This value is shared by every instance and is read only by the networkCondition field
     * initializer, which runs at construction time.
     */
    public static int networkDefault = WIFF_TYPE | ETH0_TYPE;
    public JSONObject logs;
    public String logTag;
    public String logContent;
    public long logTime;
    /**
     * Only the constructor that takes a level sets this; the other constructors leave it at 0.
     */
    public int level;
    public static int getNetworkDefault() {
        return networkDefault;
    }

    public static void setNetworkDefault(int networkDefault) {
        LogTaskInfo.networkDefault = networkDefault;
    }
    public int getNetworkCondition() {
        return networkCondition;
    }

    public void setNetworkCondition(int networkCondition) {
        this.networkCondition = networkCondition;
    }

    public JSONObject extraData;
    public String type = "";

    /**
     * Field initializers run before any constructor body. If the default is 0x3 and
     * setNetworkDefault(0x4) is called, entries created later start with 0x4, while existing
     * entries keep 0x3. Only the constructor that takes networkCondition overrides this value.
     */
    public int networkCondition = networkDefault;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getLogTime() {
        return logTime;
    }

    public void setLogTime(long logTime) {
        this.logTime = logTime;
    }

    public String getLogTag() {
        return logTag;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public String getLogContent() {
        return logContent;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }

    public LogTaskInfo(long logTime, String type, String logTag, int level, String logContent){
        this.logTime = logTime;
        this.type = type;
        this.logTag = logTag;
        this.logContent = logContent;
        this.level = level;
    }

    public LogTaskInfo(long logTime, String type, String logTag, String logContent) {
        this.logTime = logTime;
        this.type = type;
        this.logTag = logTag;
        this.logContent = logContent;
    }

    public LogTaskInfo(long logTime, String type, String logTag, String logContent, int networkCondition){
        this.logTime = logTime;
        this.type = type;
        this.logTag = logTag;
        this.logContent = logContent;
        this.networkCondition = networkCondition;
    }

    /**
     * This constructor is for JSON payloads, so logTag and logContent stay null.
     */
    public LogTaskInfo(long logTime, String type, JSONObject logs) {
        this.type = type;
        this.logTime = logTime;
        this.logs = logs;
    }

    public void saveLocalLog() {

    }

    public void sendSpecialLog(){

    }
}
