/*
 * Checks a remote version endpoint for a newer app build and delivers it either through a native
 * dialog, download and install flow or by handing the result to the JS layer. requestUpdateInfo
 * fetches and parses the response and reports through UpdateCallback; checkUpdate routes the
 * result by updateByNative, while checkUpdateSilent downloads the package itself, verifies its MD5
 * and returns the file path. An instance holds a weak Activity reference and drives the sequence
 * dialog, download, progress, checksum, install. Its listeners and download callback all read the
 * static pendingUpdate, which the constructor sets before any of them can fire.
 */
package com.obdetro.kit.update;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdetro.kit.update.callbacks.listeners.AckClickListener;
import com.obdetro.kit.update.callbacks.listeners.DownloadClickListener;
import com.obdetro.react.modules.updater.UpdaterModule;
import com.obdetro.react.utils.StringCallback;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.annotation.Keep;
import com.evsafen.sdk.common.DebugLogger;
import com.evsafen.sdk.common.DeviceInfo;
import com.evsafen.sdk.utils.AppContext;
import com.evsafen.sdk.utils.AppRestarter;
import com.evsafen.sdk.utils.HeaderInterceptor;
import com.evsafen.sdk.utils.HttpClients;
import com.evsafen.sdk.utils.JsonUtil;
import com.evsafen.sdk.utils.LogUtil;
import com.evsafen.sdk.utils.Md5Util;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class UpdateUtil {

    public static final String TAG = "UpdateUtil";

    /**
     * Set together with pendingUpdate when an update must be handled by JS, so the JS side can
     * pick it up later if its module was not ready when the check finished.
     */
    public static boolean hasPendingUpdate = false;
    public static NewAppInfo pendingUpdate;
    /**
     * Derived from the shared client with a header interceptor added; only the version-check
     * request uses it, while the silent package download uses the plain shared client.
     */
    private static final OkHttpClient httpClient = HttpClients.getClient().newBuilder().addInterceptor(new HeaderInterceptor(AppContext.getApplication())).build();

    /**
     * Guards checkUpdateSilent so only one silent check runs at a time; every exit path of that
     * flow sets it back to false.
     */
    private static AtomicBoolean checking = new AtomicBoolean(false);


    /**
     * The endpoint depends on GlobalEnv.isProduct(); the three %s placeholders are filled in order
     * with pid, vid and the device gid by requestUpdateInfo.
     */
    static final String versionCheckUrl = GlobalEnv.isProduct() ? "https://api.prod.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s" : "http://api.test.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s";


    public interface CheckCallback {
        // result: true checked,false checked error
        void onResult(boolean result);
    }

    public static void checkUpdate(Activity activity, String pid, String vid) {
        DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:checkUpdate pid=" + pid + ",vid=" + vid);
        checkUpdate(activity, pid, vid, null);
    }

    /**
     * Runs asynchronously: both branches below execute on the HTTP client's callback thread, not
     * the caller's. A successful check reports true even when there is no update; network, HTTP,
     * status or parse failures report false.
     */
    public static void checkUpdate(final Activity activity, String pid, String vid, final CheckCallback callback) {
        requestUpdateInfo(pid, vid, new UpdateCallback() {
            @Override
            public void onSuccess(final NewAppInfo newAppInfo) {
                if (newAppInfo == null) {
                    DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:checkUpdate() success, newAppInfo null");
                    if (callback != null) {
                        callback.onResult(true);
                    }
                    return;
                }
                // Native updates show the dialog from this instance; otherwise the info is stored
                // statically and pushed to JS only if its module has finished initializing.
                if (newAppInfo.updateByNative) {
                    DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:updateByNative");
                    UpdateUtil updateUtil = new UpdateUtil(activity, newAppInfo);
                    updateUtil.showUpdateDialog();
                } else {
                    // js activityOnCreate complete send newAppInfo to JS.otherwise save to static,wait JS check
                    DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:js activityOnCreate complete send newAppInfo to JS.otherwise save to static,wait JS check");
                    pendingUpdate = newAppInfo;
                    hasPendingUpdate = true;
                    // When the module is not yet initialized nothing is sent now; the stored
                    // pendingUpdate and hasPendingUpdate flag let JS fetch it when it checks.
                    if (UpdaterModule.isModuleInitComplete()) {
                        DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:sendUpdateEventToJs ");
                        UpdaterModule.sendEventToJs(newAppInfo);
                    }

                }
                if (callback != null) {
                    callback.onResult(true);
                }
            }

            @Override
            public void onFailure() {
                DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:checkUpdate() failed");
                LogUtil.error(TAG, "checkUpdate() failed");
                if (callback != null) {
                    callback.onResult(false);
                }
            }

        });
    }

    /**
     * Downloads the update itself and hands the callback the local APK path, or null when there is
     * no update or any step fails.
     */
    public static void checkUpdateSilent(String pid, String vid, final StringCallback<String> callback) {
        // If another silent check is still running, this call returns at once and its callback is
        // never invoked.
        if (!checking.compareAndSet(false, true)) {
            return;
        }
        try {
            requestUpdateInfo(pid, vid, new UpdateCallback() {
                @Override
                public void onSuccess(NewAppInfo newAppInfo) {
                    if (newAppInfo == null) {
                        DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:checkUpdate() success, newAppInfo null");
                        LogUtil.error(TAG, "checkUpdate() success, newAppInfo null");
                        checking.set(false);
                        if (callback != null) {
                            callback.run(null);
                        }
                        return;
                    }

                    // Sends the extra "is-partical" header with an empty value on the package
                    // request.
                    Request request = new Request.Builder().url(newAppInfo.updateUrl).addHeader("is-partical", "").build();
                    HttpClients.getClient().newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:onFailure " + e.toString());
                            LogUtil.error(TAG, "onFailure: ", e);
                            checking.set(false);

                            if (callback != null) {
                                callback.run(null);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-2xx response ends the check: the callback gets null and the
                            // guard flag is released.
                            if (!response.isSuccessful()) {
                                if (callback != null) {
                                    callback.run(null);
                                }
                                DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:onFailure code=" + response.code());
                                LogUtil.error(TAG, "onResponse: fail: " + response.code());
                                checking.set(false);
                                return;
                            }
                            ResponseBody body = response.body();
                            Application application = AppContext.getApplication();
                            if (application == null) {
                                DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:checkUpdateSilent application is null");
                                LogUtil.error(TAG, "checkUpdateSilent application is null");
                                checking.set(false);
                                if (callback != null) {
                                    callback.run(null);
                                }
                                return;
                            }
                            BufferedSink outputStream = null;
                            try {
                                File file = application.getExternalCacheDir();
                                // The file name comes from GlobalEnv.getPid(), not from the pid
                                // argument, so each download overwrites the previous APK in the
                                // external cache directory.
                                File apkFile = new File(file, GlobalEnv.getPid() + ".apk");
                                outputStream = Okio.buffer(Okio.sink(apkFile));
                                BufferedSource source = body.source();
                                outputStream.writeAll(source);
                                outputStream.flush();
                                // Only a file whose MD5 matches the server checksum is reported; a
                                // mismatch yields null even though the file stays on disk.
                                if (Md5Util.checkMd5(newAppInfo.checksum, apkFile)) {
                                    if (callback != null) {
                                        callback.run((apkFile.getAbsolutePath()));
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.run(null);
                                    }
                                    DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:checkMD5 failure!!!!");
                                    LogUtil.error(TAG, "checkMD5 failure!!!!");
                                }
                            } catch (IOException e) {
                                DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:onResponse error:" + e.toString());
                                LogUtil.error(TAG, "onResponse: ", e);
                                if (callback != null) {
                                    callback.run(null);
                                }
                            } finally {
                                checking.set(false);
                                if (null != body) {
                                    body.close();
                                }
                                if (null != outputStream) {
                                    outputStream.close();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure() {
                    DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:checkUpdate() failed");
                    LogUtil.error(TAG, "checkUpdate() failed");
                    checking.set(false);
                    if (callback != null) {
                        callback.run(null);
                    }
                }
            });
        } catch (Exception e) {
            checking.set(false);
            DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:Error when update app" + e.toString());
            LogUtil.error(TAG, "Error when update app: ", e);
        }
    }

    /**
     * Builds the version-check URL, enqueues it and translates every outcome into exactly one of
     * onSuccess or onFailure on the caller's UpdateCallback, unless the callback itself throws.
     */
    private static void requestUpdateInfo(String pid, String vid, final UpdateCallback callback) {
        final ObjectMapper mapper = JsonUtil.getMapper();
        String url = String.format(versionCheckUrl,
                pid,
                vid,
                DeviceInfo.getInstance(AppContext.getApplication()).getGid());
        Request request = new Request.Builder().url(url).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugLogger.getInstance(AppContext.getApplication()).log(TAG + "connect fail: " + e.getMessage());
                LogUtil.error(TAG, "connect fail: " + e.getMessage());
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    DebugLogger.getInstance(AppContext.getApplication()).log(TAG + ":connect fail: " + response.code());
                    LogUtil.error(TAG, "connect fail: " + response.code());
                    if (callback != null) {
                        callback.onFailure();
                    }
                    return;
                }

                ResponseBody body = response.body();
                // Reads the whole body into a string before parsing, so the body can be closed in
                // the finally below.
                String json = body.string();
                try {
                    UpdateInfo info = mapper.readValue(json, UpdateInfo.class);
                    // The response counts as valid only when ret is true and status is 0; for
                    // example ret true with status 3 is reported as a failure and the message is
                    // logged.
                    if (!info.ret || info.status != 0) {
                        DebugLogger.getInstance(AppContext.getApplication()).log(TAG + String.format("升级接口错误 错误码:%s msg:%s", info.status, info.msg == null ? "" : info.msg));
                        LogUtil.error(TAG, String.format("升级接口错误 错误码:%s msg:%s", info.status, info.msg == null ? "" : info.msg));
                        if (callback != null) {
                            callback.onFailure();
                        }
                        return;
                    }

                    if (callback != null) {
                        // data may be null when the server reports no update; callers treat null
                        // as a successful check with nothing to do.
                        callback.onSuccess(info.data);
                    }
                } catch (Exception e) {
                    DebugLogger.getInstance(AppContext.getApplication()).log(TAG + ":onResponse" + e.toString());
                    LogUtil.error(TAG, "onResponse: ", e);
                    if (callback != null) {
                        callback.onFailure();
                    }
                } finally {
                    // Closes the body on every path after it has been read, including the status
                    // failure and parse error paths.
                    body.close();
                }
            }
        });
    }

    /**
     * Result of a version check: onSuccess carries the parsed update info, possibly null, and
     * onFailure carries no detail because the reason has already been logged.
     */
    public interface UpdateCallback {

        void onSuccess(NewAppInfo newAppInfo);

        void onFailure();

    }

    /**
     * Response envelope mapped by Jackson; unknown fields are ignored, so new server fields do not
     * break parsing.
     */
    @Keep
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UpdateInfo {
        public NewAppInfo data;

        public boolean ret;

        public int status;

        public String msg;

        public String wtid;
    }


    /**
     * Dismissing a forced update restarts the app through AppRestarter, so the user cannot keep
     * using the outdated build; a non-forced update simply closes the dialog.
     */
    AckClickListener ackListener = new AckClickListener() {
        @Override
        public void onClick() {
            if (pendingUpdate.forceUpdate && activityRef != null) {
                AppRestarter.restart(activityRef.get());
            }
        }
    };

    /**
     * Starts the download of the URL held in the static pendingUpdate, which the constructor set
     * for this instance.
     */
    DownloadClickListener downloadListener = new DownloadClickListener() {
        @Override
        public void onClick() {
            downloadApk(pendingUpdate.updateUrl);
        }
    };


    /**
     * Held weakly so that pending download callbacks do not keep the activity alive; get() can
     * return null once the activity is gone.
     */
    private WeakReference<Activity> activityRef;


    /**
     * Overwrites the static pendingUpdate, so the listeners of any earlier instance will also see
     * this newer info.
     */
    public UpdateUtil(Activity activity, NewAppInfo newAppInfo) {
        activityRef = new WeakReference<Activity>(activity);
        pendingUpdate = newAppInfo;
    }

    /**
     * Posts to the main looper because it is called from the HTTP callback thread, and dialogs
     * must be built on the UI thread.
     */
    void showUpdateDialog() {
        if (activityRef != null) {
            Context context = activityRef.get();
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    UpdateDialog.Builder builder = new UpdateDialog.Builder(context)
                            .setMessage(pendingUpdate.updateMessage)
                            .setAckButton((CharSequence) "我知道了", ackListener)
                            .setDownloadButton("立即下载", downloadListener);
                    if (pendingUpdate.forceUpdate) {
                        builder.setTitle("当前版本不再受支持,需要更新");
                    } else {
                        builder.setTitle("版本更新");
                    }
                    UpdateDialog dialog = builder.build();
                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });
        }
    }


    /**
     * The progress dialog appears before the URL is checked, so an empty URL leaves it showing
     * with no download running.
     */
    public void downloadApk(String url) {
        /*开启进度条*/
        showProgressDialog();
        /*apk 文件名称*/
        if (!TextUtils.isEmpty(url) && activityRef != null) {
            // Takes the text after the last slash as the file name: for ".../pkg/app-2.apk" this
            // gives "app-2.apk", and a URL without any slash is used whole, since lastIndexOf
            // returns -1 and the substring starts at 0.
            String apkName = url.substring(url.lastIndexOf("/") + 1, url.length());

            // Resets the shared downloader first so any state left from an earlier download does
            // not carry into this one.
            ApkDownloader.getInstance(activityRef.get()).reset();
            ApkDownloader.getInstance(activityRef.get()).download(url, apkName, downloadCallback);
        }
    }

    DownloadCallback downloadCallback = new DownloadCallback() {

        @Override
        public void onProgress(Integer... values) {
            // Treats the first value as the amount done and the second as the total; for example
            // 512 of 2048 gives 0.25 × 100 = 25, and the cast truncates any fraction.
            progressDialog.setProgress((int) (values[0] * 1f / values[1] * 100));
        }

        @Override
        public void onResult(String path, int type) {
            Activity activity = activityRef.get();
            if (null != activity) {
                // -1: download failed, 2: download finished
                if (type == 2 && !checksumMatches(pendingUpdate.checksum, new File(path))) {
                    DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:checkMD5 failure!!!!");
                    LogUtil.error(TAG, "checkMD5 failure!!!!");
                    type = -1;
                }
                if (type == -1) {
                    Toast.makeText(activity, "下载安装包失败", Toast.LENGTH_SHORT).show();
                    // A forced update that cannot be downloaded closes the activity instead of
                    // letting the user continue on the old version.
                    if (pendingUpdate.forceUpdate) {
                        activity.finish();
                    }
                } else if (type == 2) {
                    DebugLogger.getInstance(AppContext.getApplication()).log("UpdateUtil:download start install");
                    LogUtil.info("download", "start install");
                    installApk(activity, new File(path));
                    // The activity is finished right after the installer intent is started.
                    activity.finish();
                }

                // Any exception from dismiss is caught so that it cannot escape the download
                // callback.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onStart(String... values) {
        }
    };

    private ProgressDialog progressDialog;

    /**
     * Treats any exception thrown by the MD5 check, such as an unreadable file, as a mismatch.
     */
    private static boolean checksumMatches(String checksum, File file) {
        try {
            return Md5Util.checkMd5(checksum, file);
        } catch (Exception e) {
            LogUtil.error(TAG, "checkMd5: ", e);
            return false;
        }
    }

    /**
     * The maximum of 100 matches the percentage computed in onProgress; any exception while
     * building or showing the dialog is swallowed, so the download still goes ahead without it.
     */
    void showProgressDialog() {
        try {
            if (activityRef != null) {
                progressDialog = new ProgressDialog(activityRef.get());
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle("下载进度");
                // Subtracting the current progress sets the bar back to zero.
                progressDialog.incrementProgressBy(-progressDialog.getProgress());
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Exception e) {

        }
    }

    static void installApk(Context context, File file) {
        // From Android N onward the file is shared through a FileProvider content URI with
        // authority package name + ".provider" and temporary read permission; older versions pass
        // a plain file URI and start the installer in a new task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);

        } else {
            Uri apkUri = Uri.fromFile(file);
            Intent intent2 = new Intent(Intent.ACTION_VIEW);
            intent2.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);
        }
    }


    /**
     * Falls back to 1 when the package info cannot be read.
     */
    private static int getVersionCode(Context ctx) {
        int versionCode = 1;
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            LogUtil.error(TAG, e.getMessage(), e);
        }
        return versionCode;
    }
}
