/*
 * Carries the identifiers sent when asking the server for pending upload tasks. It serializes them
 * to a JSON object string for the request body, and toString gives a form for logging.
 */
package com.evsafen.sdk.uelog.bean;

import org.json.JSONObject;

public class RequestParam {
    private String pid;
    private String gid;
    private String deviceId;
    private String udid;
    private String sn;

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getPid() {
        return pid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getGid() {
        return gid;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getUdid() {
        return udid;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getSn() {
        return sn;
    }

    /**
     * The values are read through the getters. A null field is dropped by JSONObject.put, so the
     * body holds only the keys that were set, and "{}" if none were. A JSON error is printed, and
     * the object built so far is still returned.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("udid", getUdid());
            json.put("pid", getPid());
            json.put("gid", getGid());
            json.put("sn", getSn());
            json.put("deviceId", getDeviceId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    @Override
    public String toString() {
        // This text is only for log output; toJson builds the form sent to the server.
        return "RequestParam {'pid =" + '\'' + pid + '\''
                + "gid =" + '\'' + gid + '\''
                + "deviceId =" + '\'' + deviceId + '\''
                + "udid =" + '\'' + udid + '\''
                + "sn =" + '\'' + sn + '\''
                + "}";
    }
}
