/*
 * Checks a remote service for a hot-fix patch newer than the one Tinker has loaded, downloads it,
 * and hands the file to Tinker to install. checkUpdate2 reads the loaded patch version, and
 * requestPatchInfo sends it asynchronously, parses the JSON envelope into UpdateInfo and answers
 * through PatchCheckCallback. When the answer carries a download URL, a new instance keeps the
 * activity weakly, stores the patch info in the static latestPatchInfo and starts ApkDownloader.
 * The download listener then passes the finished file's path to TinkerInstaller, while the
 * caller's PatchResultCallback only learns whether the check succeeded.
 */
package com.obdetro.kit.update;

import android.app.Activity;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.tinker.TinkerLoadResult;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.annotation.Keep;
import com.evsafen.sdk.tracking.DebugLogger;
import com.evsafen.sdk.tracking.GidManager;
import com.evsafen.sdk.tinker.util.TinkerHelper;
import com.evsafen.sdk.utils.AppContext;
import com.evsafen.sdk.utils.HttpClientProvider;
import com.evsafen.sdk.utils.JsonUtil;
import com.evsafen.sdk.utils.LogUtil;
import com.evsafen.sdk.utils.PreferenceUtil;
import com.evsafen.sdk.utils.RequestInterceptor;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UpdatePatchUtil {
    private static final String TAG = "UpdatePatchUtil";
    private static final String PATCH_VERSION_KEY = "patch_version";

    /**
     * Set once in the static block; its five placeholders are, in order, pid, loaded patch
     * version, vid, gid and the available flag.
     */
    private static final String VERSION_CHECK_URL_FORMAT;

    private static final OkHttpClient HTTP_CLIENT;
    /**
     * Shared across the process and overwritten by every constructor call, so it holds the info
     * passed to the most recently created instance.
     */
    public static NewPatchInfo latestPatchInfo;

    static {
        // The environment chooses between the production and test host; both URLs use the same
        // query layout.
        boolean isProduction = GlobalEnv.isProduct();
        VERSION_CHECK_URL_FORMAT = isProduction ? "https://ms.shop-prod.example/patch/versionCheck?pid=%s&version=%d&vid=%s&gid=%s&available=%s"
                : "http://ms.shop-test.example/patch/versionCheck?pid=%s&version=%d&vid=%s&gid=%s&available=%s";
        // Builds a client from the shared one, so the added RequestInterceptor applies only to
        // calls made through this client.
        HTTP_CLIENT = HttpClientProvider.getClient().newBuilder()
                .addInterceptor(new RequestInterceptor(AppContext.get()))
                .build();
    }

    /**
     * Held weakly so a pending download does not keep the activity alive; once it is cleared, the
     * listener drops the download result.
     */
    private WeakReference<Activity> activityRef;

    public static void checkUpdate2(final Activity activity, String pid, String vid, final PatchResultCallback callback) {
        int currentPatchVersion = getCurrentPatchVersion();
        // True whenever any patch is loaded: a loaded version 3 sends version=3 and
        // available=true, while no patch sends version=0 and available=false.
        boolean fullPatch = currentPatchVersion != 0;
        requestPatchInfo(pid, vid, currentPatchVersion, fullPatch, new PatchCheckCallback() {
            @Override
            public void onCheckSuccess(NewPatchInfo newPatchInfo) {
                // A successful envelope with no data means no patch is offered, and it is still
                // reported as a successful check.
                if (newPatchInfo == null) {
                    DebugLogger.getInstance(AppContext.get()).log(TAG, ":checkUpdate() success, newAppInfo null");
                    if (callback != null) {
                        callback.onResponseResult(true);
                    }
                } else {
                    if (!TextUtils.isEmpty(newPatchInfo.updateUrl)) {
                        // A stored crash version blocks any patch at or below it: with "5" stored,
                        // an offered version 5 returns here without downloading, while version 6
                        // goes on.
                        String crashPatchVersion = PreferenceUtil.getString("crash_patch_version", "0");
                        if (!TextUtils.isEmpty(crashPatchVersion) && !"0".equals(crashPatchVersion)) {
                            int intVersion = Integer.parseInt(crashPatchVersion);
                            if (newPatchInfo.version <= intVersion) {
                                return;
                            }
                        }

                        DebugLogger.getInstance(AppContext.get()).log(TAG, ":checkUpdate() success start download patch");
                        // The download runs asynchronously, so the success callback below fires
                        // without waiting for it.
                        new UpdatePatchUtil(activity, newPatchInfo).downloadPatch(newPatchInfo.updateUrl);
                    }
                    if (callback != null) {
                        callback.onResponseResult(true);
                    }
                }
            }

            @Override
            public void onCheckFailed() {
                DebugLogger.getInstance(AppContext.get()).log(TAG, ":checkUpdate() failed");
                LogUtil.error(TAG, "checkUpdate() failed");
                if (callback != null) {
                    callback.onResponseResult(false);
                }
            }
        });

    }

    /**
     * Returns at once; every outcome is delivered later on an OkHttp background thread, not on the
     * caller's thread.
     */
    private static void requestPatchInfo(String pid, String vid, Integer preffPatchVersion, boolean fullPatch,
                                         final PatchCheckCallback callback) {
        final ObjectMapper jsonMapper = JsonUtil.getObjectMapper();
        String url = String.format(VERSION_CHECK_URL_FORMAT
                , pid
                , preffPatchVersion
                , vid
                , GidManager.getInstance(AppContext.get()).getGid()
                , fullPatch);

        Request request = new Request.Builder().url(url).build();
        HTTP_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugLogger.getInstance(AppContext.get()).log(TAG, "connect fail: " + e.getMessage());
                LogUtil.error(TAG, "connect fail: " + e.getMessage());
                if (callback != null) {
                    callback.onCheckFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status is reported as a failure without reading the body.
                if (!response.isSuccessful()) {
                    DebugLogger.getInstance(AppContext.get()).log(TAG, ":connect fail: " + response.code());
                    LogUtil.error(TAG, "connect fail: " + response.code());
                    if (callback != null) {
                        callback.onCheckFailed();
                    }
                    return;
                }
                final ResponseBody body = response.body();
                // Reads the whole body into memory before parsing; the finally block below closes
                // it.
                String responseValue = body.string();
                try {
                    UpdateInfo updateInfo = jsonMapper.readValue(responseValue, UpdateInfo.class);
                    // The envelope counts as success only when ret is true and status is 0;
                    // anything else is logged with its status and message and reported as a
                    // failure.
                    if (!updateInfo.ret || updateInfo.status != 0) {
                        DebugLogger.getInstance(AppContext.get())
                                .log(TAG, String.format("Tinker补丁接口错误 错误码:%s msg:%s",
                                        updateInfo.status, updateInfo.msg == null ? "" : updateInfo.msg));
                        LogUtil.error(TAG, String.format("Tinker补丁接口错误 错误码:%s msg:%s",
                                updateInfo.status, updateInfo.msg == null ? "" : updateInfo.msg));
                        if (callback != null) {
                            callback.onCheckFailed();
                        }
                        return;
                    }
                    if (callback != null) {
                        // data may be null, which checkUpdate2 treats as no patch offered.
                        callback.onCheckSuccess(updateInfo.data);
                    }
                } catch (Exception e) {
                    DebugLogger.getInstance(AppContext.get()).log(TAG, ":onResponse" + e.toString());
                    LogUtil.error(TAG, "onResponse: ", e);
                    if (callback != null) {
                        callback.onCheckFailed();
                    }
                } finally {
                    // Runs on every path inside the try, including the early return for an error
                    // envelope.
                    body.close();
                }

            }
        });
    }

    /**
     * Each new instance replaces the shared latestPatchInfo.
     */
    public UpdatePatchUtil(Activity activity, NewPatchInfo newPatchInfo) {
        activityRef = new WeakReference<>(activity);
        latestPatchInfo = newPatchInfo;
    }

    DownloadCallback downloadListener = new DownloadCallback() {
        @Override
        public void onDownloadStart(String... strings) {

        }

        @Override
        public void onProgressUpdate(Integer... integers) {

        }

        @Override
        public void onDownloadResult(String path, int status) {
            // If the activity has been collected, a finished download is ignored and no patch is
            // installed.
            if (activityRef.get() == null) {
                return;
            }

            // 2 表示下载成功
            if (status == 2) {
                DebugLogger.getInstance(AppContext.get()).log(TAG, ":download success start patch");
                LogUtil.info("download", "start patch fullPatch >>>>> " + path);
                // Tinker receives the application rather than the activity, so installation does
                // not depend on the activity's lifetime.
                TinkerInstaller.onReceiveUpgradePatch(TinkerHelper.getApplicationLike().getApplication(), path);
            }
        }
    };

    public void downloadPatch(String updateUrl) {
        if (!TextUtils.isEmpty(updateUrl) && activityRef != null) {
            // The file name is everything after the last slash: "a/b/fix_7.apk" gives "fix_7.apk",
            // and a URL with no slash is used whole.
            String patchName = updateUrl.substring(updateUrl.lastIndexOf("/") + 1, updateUrl.length());
            ApkDownloader.getInstance(activityRef.get()).download(updateUrl, patchName, downloadListener);
        }
    }

    public static Integer getCurrentPatchVersion() {
        // 没有加载补丁时返回0
        TinkerLoadResult result = Tinker.with(AppContext.get()).getTinkerLoadResultIfPresent();
        String patchVersion = null;
        if (result != null) {
            // The version comes from the loaded patch's package config; a missing load result or
            // an empty value gives 0.
            patchVersion = result.getPackageConfigByName("patchVersion");
        }
        return TextUtils.isEmpty(patchVersion) ? 0 : Integer.parseInt(patchVersion);
    }

    public interface PatchResultCallback {
        void onResponseResult(boolean result);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @Keep
    public static class UpdateInfo {
        public String wtid;
        public boolean ret;
        public int status;
        public String msg;
        public NewPatchInfo data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @Keep
    public static class NewPatchInfo {
        public Integer version;
        public String vid;
        public String pid;
        public String updateUrl;
        public boolean gray;
    }

    /**
     * Outcome of one check request; a success may carry null when no patch is offered.
     */
    public interface PatchCheckCallback {
        void onCheckSuccess(NewPatchInfo newPatchInfo);

        void onCheckFailed();
    }
}
