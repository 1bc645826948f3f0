/*
 * Holds the fields reported to the server when an upload task is finished. It turns them into a
 * JSON request body through toJson. The setters fill the fields one by one before that call, and
 * toString gives a readable form for logging.
 */
package com.evsafen.sdk.uelog.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinishTaskRequestParam {

    private String pid;
    private String taskId;
    /**
     * These are the keys of the files already uploaded for this task. toJson wraps the list in a
     * JSONArray, so the body keeps the same order.
     */
    private ArrayList<String> fileKeyList;
    private String deviceId;
    private String gid;
    private String udid;
    private String sn;
    /**
     * The start and end times are primitive longs, so a time that was never set is sent as 0
     * rather than left out.
     */
    private long startTime;
    private long endTime;
    private String remark;

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setFileKeyList(ArrayList<String> fileKeyList) {
        this.fileKeyList = fileKeyList;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String toJson() {
        JSONObject json = new JSONObject();

        // Any JSON error is printed and swallowed, and the keys put before the failure are still
        // returned. A String field left null is dropped by JSONObject.put, so it does not appear
        // as a key at all.
        try {
            json.put("pid", pid);
            json.put("taskId", taskId);
            json.put("fileKeyList", new JSONArray(fileKeyList));
            json.put("deviceId", deviceId);
            json.put("gid", gid);
            json.put("udid", udid);
            json.put("sn", sn);
            json.put("startTime", startTime);
            json.put("endTime", endTime);
            json.put("remark", remark);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    @Override
    public String toString() {
        return "FinishTaskRequestParam {'pid =" + '\'' + pid + '\''
                + "gid =" + '\'' + gid + '\''
                + "deviceId =" + '\'' + deviceId + '\''
                + "udid =" + '\'' + udid + '\''
                + "sn =" + '\'' + sn + '\''
                + "taskId =" + '\'' + taskId + '\''
                + "startTime =" + '\'' + startTime + '\''
                + "endTime =" + '\'' + endTime + '\''
                + "}";
    }
}
