/*
 * Jackson-bound update-check response describing a new version, its per-app download entries and
 * package dependencies; unknown JSON fields are ignored on every class instead of failing
 * deserialization.
 */
package com.evsafen.sdk.update;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NewAppInfo {
    public static final String TAG = "NewAppInfo";

    public long serverTime;

    public String taskId;

    public String vid;

    public String version;

    public String checksum;

    public String updateUrl;

    public List<Apps> apps;

    public List<Dependency> dependency;

    public String updateMessage; // 升级说明

    public boolean forceUpdate; // 是否强制升级

    public boolean updateByNative;// 标记升级方式为文件系统还是普通下载安装

    public String patchUrl;// 热更新地址

    public String patchChecksum;

    /**
     * 以logcat可显示的方式拼接 apps属性的每个元素的内容
     */
    public String appsToString() {
        // Returns an empty string when apps is null; entries are joined with no separator, and
        // appVersionCode shows the top-level version rather than each app's versionCode.
        StringBuilder stringBuilder = new StringBuilder();
        if (apps != null) {
            for (Apps app : apps) {
                stringBuilder.append("appName:")
                        .append(app.packageName)
                        .append(" appVersionCode:")
                        .append(version)
                        .append(" downloadUrl:")
                        .append(app.downloadUrl)
                        .append(" md5:")
                        .append(app.md5);
            }
        }
        return stringBuilder.toString();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Apps {

        public String packageName;

        public String versionCode;

        public String downloadUrl;

        public String md5;

        public String status;
    }


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Dependency {
        public String packageName;

        public String[] dependency;
    }

}
