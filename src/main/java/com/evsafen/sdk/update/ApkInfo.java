/*
 * Mutable holder pairing a download URL with its APK file name; DownLoadManager builds one per
 * download and hands it to the task.
 */
package com.evsafen.sdk.update;

public class ApkInfo {
    private String url;
    private String apkname;

    public ApkInfo(String url, String apkname) {
        this.url = url;
        this.apkname = apkname;
    }

    public String getApkname() {
        return apkname;
    }

    public void setApkname(String apkname) {
        this.apkname = apkname;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
