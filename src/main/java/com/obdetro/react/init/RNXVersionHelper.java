/*
 * Decides whether a project runs on RN30 or RN63. Product builds and any non-DEV/BETA setting ask
 * ResWizard. DEV reads project.json from the configured host and port, and BETA reads it from the
 * beta bundle server for the chosen branch. Connection, HTTP and JSON parse failures become
 * IllegalStateException. A 404 or a missing or unrecognized runtime version falls back to RN30.
 */
package com.obdetro.react.init;

import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.tool.RNVersion;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RNXVersionHelper {
    private static final String TAG = "RNXVersionHelper";

    private static final String PROJECT_JSON_DEBUG = "http://%s:%s/project.json";
    private static final String PROJECT_JSON_BETA = "http://bundle-beta.example/rnx_bundle/packages/%s_android_beta_%s/project.json";

    public RNVersion.Version getRNVersionByProjectId(String projectID) {
        if (GlobalEnv.isProduct()) {
            return ResWizard.getInstance().getRNVersion(projectID);
        }

        RNXDeveloperSettings devSetting = RNXDevSettingImpl.get(ApplicationUtil.getContext(), projectID);
        // Outside product builds, developer settings are required. Without them no URL can be
        // built, so the call fails.
        if (devSetting == null) {
            throw new IllegalStateException("无法获取 ip & port，请「JS加载环境」的配置");
        }

        switch (devSetting.getEnv()) {
            case DEV:
                return getVersionFromServer(projectID, devSetting.getHost() + ":" + devSetting.getPort(), String.format(PROJECT_JSON_DEBUG, devSetting.getHost(), devSetting.getPort()));
            case BETA:
                // The host argument is used only in error messages.
                return getVersionFromServer(projectID, "bundle-beta.example", String.format(PROJECT_JSON_BETA, projectID, devSetting.getBetaBranch()));
            default:
                return ResWizard.getInstance().getRNVersion(projectID);
        }
    }

    private RNVersion.Version getVersionFromServer(String projectID, String host, String url) {
        String text;
        try {
            Response response = OkHttpClientProvider.getOkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            // A missing project.json (HTTP 404) is treated as RN30 rather than as an error.
            if (response.code() == 404) {
                Log.d(TAG, projectID + " use RN30: Http code 404");
                return RNVersion.Version.RN30;
            } else if (response.isSuccessful() == false) {
                throw new IllegalStateException(String.format("连接到 %s 失败，请检查网络和「JS加载方式」配置： Http Status %s %s", host, response.code(), response.message()));
            }
            text = response.body().string();
        } catch (IOException e) {
            throw new IllegalStateException(String.format("无法连接到 %s，请检查网络和「JS加载方式」配置： %s", host, e.getMessage()));
        }

        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException("解析 project.json 文件错误: " + e.getMessage());
        }

        try {
            // Only the exact string "0.63" under rnx.runtimeVersion selects RN63.
            // {"rnx":{"runtimeVersion":"0.63"}} gives RN63, while "0.64", a missing key or a
            // non-object "rnx" all fall through to RN30. Errors here are swallowed.
            if (json.has("rnx") && "0.63".equals(json.getJSONObject("rnx").getString("runtimeVersion"))) {
                Log.d(TAG, projectID + " use RN63: Read from project.json");
                return RNVersion.Version.RN63;
            }
        } catch (Exception e) {
        }

        Log.d(TAG, projectID + " use RN30: Default");
        return RNVersion.Version.RN30;
    }
}
