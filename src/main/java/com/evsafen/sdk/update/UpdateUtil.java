/*
 * Checks a remote version endpoint for a newer app build and acts on the reply in one of three
 * ways: it shows a native update dialog, stores the info in static fields for later pickup, or
 * silently downloads the package into the external cache. sendUpdateRequest builds the query URL,
 * sends it asynchronously and parses the JSON envelope into UpdateInfo, passing its data to an
 * OnUpdateInfoListener. Instances hold a weak reference to an Activity and drive the dialog,
 * download and progress flow. Static fields share the latest NewAppInfo, the dialog on screen and
 * the silent-update guard across instances and threads. Confirming the dialog calls doDownLoad,
 * whose DownloadListener checks the MD5 of the finished file before handing it to InstallUtil.
 */
package com.evsafen.sdk.update;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.DeviceInfoUtils;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.InstallUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.MD5Util;
import com.evsafen.sdk.utils.ObjectMapperProvider;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.OptionalRunnable;
import com.evsafen.sdk.utils.PartialInterceptor;
import com.evsafen.standardwormpex.toast.ShadowToast;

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
import okio.Okio;

public class UpdateUtil {

    public static final String TAG = "UpdateUtil";

    /**
     * Lets only one checkUpdateSilent run be active at a time; compareAndSet sets it on entry and
     * the request and download callbacks reset it to false on their exit paths.
     */
    private static AtomicBoolean sIsUpdating = new AtomicBoolean(false);

    /**
     * Filled with pid, vid and gid in that order; the production flag is read once at class
     * initialization, which picks the HTTPS host in production and the HTTP test host otherwise.
     */
    static final String UPDATE_URL = GlobalEnv.isProduct() ?
            "https://update.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s" :
            "http://update-test.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s";

    /**
     * Same query as UPDATE_URL plus udid and deviceId; sendUpdateRequest uses it only when
     * isShopUpdate is true.
     */
    static final String UPDATE_URL_WITH_UDID_AND_DEVICEID = GlobalEnv.isProduct() ?
            "https://update.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s&udid=%s&deviceId=%s" :
            "http://update-test.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s&udid=%s&deviceId=%s";

    /**
     * Built on the first sendUpdateRequest from the shared OkHttp client plus a
     * PartialInterceptor, then reused for later version checks.
     */
    private static OkHttpClient sClient;
    /**
     * Weak so a pending dialog or download does not keep the Activity alive; get() returns null
     * once the Activity has been collected.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Latest update info, shared by all instances: the constructor overwrites it, and non-native
     * replies store it here for later pickup. The dialog buttons and the download result read it,
     * so the most recently built instance decides what they act on.
     */
    public static NewAppInfo mNewAppInfo = null;
    /**
     * When true, sendUpdateRequest uses the URL that also carries udid and the synthetic device
     * id.
     */
    public static boolean isShopUpdate = false; //门店可用
    /**
     * Set together with mNewAppInfo when the update is left to be handled outside the native
     * dialog; nothing in this class resets it.
     */
    public static boolean hasNewAppInfo = false;
    /**
     * Created on the main thread by showDownloadProgressDialog and updated by the download
     * listener's progress callback.
     */
    private ProgressDialog downloadProgressDialog;
    /**
     * Most recent retry runnable posted by updateAndDealNewAppInfo; it is static so a newer call
     * can remove the pending one before posting its own.
     */
    private static Runnable dialogRunnable;
    /**
     * Handles the cancel button. For a forced update it quits the app through this instance's
     * Activity; otherwise it does nothing here.
     */
    BaseDialog.BaseDialogClickListener.OnCancelListener mDialogCancelListener = new BaseDialog.BaseDialogClickListener.OnCancelListener() {
        @Override
        public void onClick() {
            if (mNewAppInfo.forceUpdate && mActivity != null) {
                AppUtils.quitApp(mActivity.get());
            }
        }
    };
    /**
     * Handles the confirm button by starting the download from the stored update URL through this
     * instance.
     */
    BaseDialog.BaseDialogClickListener.OnBottomListener mDialogActionListener = new BaseDialog.BaseDialogClickListener.OnBottomListener() {
        @Override
        public void onClick() {
            doDownLoad(mNewAppInfo.updateUrl);
        }
    };
    /**
     * The dialog on screen and the Activity that showed it, both held weakly, so the next
     * showUpdateDialog can dismiss the earlier dialog before it shows a new one.
     */
    private static WeakReference<ChooseDialog> dialogRef;
    private static WeakReference<Activity> dialogActivity;

    /**
     * Optional callbacks for download start, progress and result, replaced by each doDownLoad
     * call.
     */
    private UpdateListener updateListener = null;

    /**
     * Lets a caller follow the download: onProgress gets a percentage computed from the listener's
     * two counts, and onFinished gets the raw result code.
     */
    public interface UpdateListener {
        void onStart();

        void onProgress(int progress);

        void onFinished(int resultCode);
    }

    /**
     * Tells a checkUpdate caller whether the version request succeeded; it reports true also when
     * the reply carries no update info.
     */
    public interface OnUpdateResponseListener {
    	
    	/**
    	 * @param result  true 表示response成功
    	 */
        void onResponseResult(boolean result);
    }

    /**
     * Result of sendUpdateRequest: onSuccess gets the reply's data, which may be null, and
     * onFailed covers network, HTTP, parse and server-status errors.
     */
    public interface OnUpdateInfoListener{
        void onSuccess(NewAppInfo newAppInfo);

        void onFailed();
    }

    /**
     * Same as the four-argument form with no response listener; it logs the ids first.
     */
    public static void checkUpdate(final Activity activity, String pid, String vid) {
        Log.u(TAG, "checkUpdate pid=" + pid + ",vid=" + vid);
        checkUpdate(activity, pid, vid, null);
    }

    /**
     * Requests update info and, on success, either shows the native dialog over the given Activity
     * at once or stores the info in the static fields. The listener gets true in both cases and
     * false when the request fails. These callbacks run on the OkHttp callback thread;
     * showUpdateDialog posts to the main looper itself.
     */
    public static void checkUpdate(final Activity activity, String pid, String vid, final OnUpdateResponseListener listener) {
        sendUpdateRequest(pid, vid, new OnUpdateInfoListener() {

            @Override
            public void onSuccess(NewAppInfo newAppInfo) {
                // A null data field means there is nothing to offer, yet it still counts as a
                // successful response.
                if (newAppInfo == null) {
                    Log.u(TAG, "checkUpdate() success, newAppInfo null");
                    if (listener != null) {
                        listener.onResponseResult(true);
                    }
                    return;
                }
                if (newAppInfo.updateByNative) {
                    Log.u(TAG, ":updateByNative");
                    new UpdateUtil(activity, newAppInfo).showUpdateDialog();
                } else {
                    //js activityOnCreate complete send newAppInfo to JS.otherwise save to static,wait JS check
                    Log.u(TAG, ":js activityOnCreate complete send newAppInfo to JS.otherwise save to static,wait JS check");
                    mNewAppInfo = newAppInfo;
                    hasNewAppInfo = true;
                }
                if (listener != null) {
                    listener.onResponseResult(true);
                }
            }

            @Override
            public void onFailed() {
                Log.u(TAG, ":checkUpdate() failed");
                if (listener != null) {
                    listener.onResponseResult(false);
                }
            }
        });
    }

    /**
     * 版本更新数据处理
     */
    public static void updateAndDealNewAppInfo(final NewAppInfo newAppInfo) {
        // Unlike checkUpdate, this entry takes info obtained elsewhere and has no listener; null
        // info is dropped after logging.
        if (newAppInfo == null) {
            Log.u(TAG, "checkUpdate() success, newAppInfo null");
            return;
        }
        if (newAppInfo.updateByNative) { // 主线程等待判断当前activity可以弹出对话框
            // Cancels a retry loop left by an earlier call, so only the newest info goes on to
            // show a dialog.
            HandlerProvider.getMainHandler().removeCallbacks(dialogRunnable);
            dialogRunnable = new Runnable() {
                @Override
                public void run() {
                    Activity mCurrActivity = ActivityStackUtil.getCurrentTopActivity();
                    // Runs on the main thread. It polls every 300 ms until the simple class name
                    // of the top Activity contains RNXActivity, then shows the dialog over that
                    // Activity. Until then it keeps rescheduling itself.
                    if (mCurrActivity != null && mCurrActivity.getClass().getSimpleName().contains("RNXActivity")) {
                        Log.u(TAG, ":updateByNative");
                        UpdateUtil updateUtil = new UpdateUtil(mCurrActivity, newAppInfo);
                        updateUtil.showUpdateDialog();
                    } else {
                        HandlerProvider.getMainHandler().postDelayed(this, 300);
                    }
                }
            };
            HandlerProvider.getMainHandler().post(dialogRunnable);
        } else {
            //js activityOnCreate complete send newAppInfo to JS.otherwise save to static,wait JS check
            Log.u(TAG, ":js activityOnCreate complete send newAppInfo to JS.otherwise save to static,wait JS check");
            mNewAppInfo = newAppInfo;
            hasNewAppInfo = true;
        }
    }

    /**
     * Checks "isUpdating" flag to ensure there is only one update at the time
     */
    public static void checkUpdateSilent(String pid, String vid, final OptionalRunnable<String> runnable) {
        // compareAndSet lets exactly one caller through; a second call made while a run is active
        // returns at once and does not call runnable. The runnable later gets either the absolute
        // path of a package whose MD5 matches the server checksum, or null.
        if (sIsUpdating.compareAndSet(false, true)) {
            try {
                sendUpdateRequest(pid, vid, new OnUpdateInfoListener() {

                    @Override
                    public void onSuccess(NewAppInfo newAppInfo) {
                        // No update info means no download, so the run ends with null.
                        if (newAppInfo == null) {
                            Log.u(TAG, ":checkUpdate() success, newAppInfo null");
                            sIsUpdating.set(false);
                            if (runnable != null) {
                                runnable.run(null);
                            }
                            return;
                        }
                        File cacheDir;

                        // Without an external cache dir there is nowhere to look for or save the
                        // package, so the run ends with null.
                        if ((cacheDir = ApplicationUtil.getApplication().getExternalCacheDir()) == null) {
                            Log.u(TAG, "检测是否有预计下载的文件时获取cacheDir为空");
                            sIsUpdating.set(false);
                            if (runnable != null) {
                                runnable.run(null);
                            }
                            return;
                        }

                        File existFiles[] = cacheDir.listFiles();
                        /*
                         * 用于预下载apk：从缓存目录中枚举，如果有文件md5和服务端获取的md5吻合，直接返回该文件路径
                         */
                        if (existFiles != null && existFiles.length > 0) { // 检测是否有已下载未安装的文件

                            // The first cached file whose MD5 equals the checksum is reused
                            // without a download; for example, a package saved by an earlier
                            // silent run is found again on the next check.
                            for (File f : existFiles) {
                                if (MD5Util.checkMD5(newAppInfo.checksum, f)) {
                                    sIsUpdating.set(false);
                                    if (runnable != null) {
                                        Log.u(TAG, "检测有预计下载的文件" + f.getAbsolutePath());
                                        runnable.run(f.getAbsolutePath());
                                    }
                                    return;
                                }
                            }
                        }
                        Log.u(TAG, "检测cache目录没有预计下载的文件，进行下载...");
                        // The package is fetched through the shared client, not sClient, and an
                        // empty is-partical header is added to the request.
                        Request request = new Request.Builder().url(newAppInfo.updateUrl).addHeader("is-partical", "").build();
                        Call apkCall = OkHttpClientProvider.getOkHttpClient().newCall(request);
                        apkCall.enqueue(new Callback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.u(TAG, ":onFailure " + e.toString());
                                sIsUpdating.set(false);
                                if (runnable != null) {
                                    runnable.run(null);
                                }

                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // A download with a non-2xx status reports null and releases the
                                // guard.
                                if (!response.isSuccessful()) {
                                    if (runnable != null) {
                                        runnable.run(null);
                                    }
                                    Log.u(TAG, ":onFailure code=" + response.code());
                                    sIsUpdating.set(false);
                                    return;
                                }
                                ResponseBody bodyBytes = response.body();
                                Application application = ApplicationUtil.getApplication();
                                if (application == null) {
                                    Log.u(TAG, ":checkUpdateSilent application is null");
                                    sIsUpdating.set(false);
                                    if (runnable != null) {
                                        runnable.run(null);
                                    }
                                    return;
                                }
                                BufferedSink sink = null;
                                try {
                                    File cacheDir = application.getExternalCacheDir();
                                    // The package is always written to the cache as the pid plus
                                    // .apk, replacing any earlier file of that name. Its MD5 is
                                    // checked only after the whole body has been flushed, and a
                                    // mismatch gives null.
                                    File pkgFile = new File(cacheDir, GlobalEnv.getPid() + ".apk");
                                    sink = Okio.buffer(Okio.sink(pkgFile));
                                    sink.writeAll(bodyBytes.source());
                                    sink.flush();
                                    if (MD5Util.checkMD5(newAppInfo.checksum, pkgFile)) {
                                        if (runnable != null) {
                                            runnable.run(pkgFile.getAbsolutePath());
                                        }
                                    } else {
                                        if (runnable != null) {
                                            runnable.run(null);
                                        }
                                        Log.u(TAG, ":checkMD5 failure!!!!");
                                    }
                                } catch (IOException e) {
                                    Log.u(TAG, ":onResponse error:" + e.toString());
                                    if (runnable != null) {
                                        runnable.run(null);
                                    }
                                } finally {
                                    // The guard is released here whatever the outcome, before the
                                    // body and the sink are closed.
                                    sIsUpdating.set(false);
                                    if (bodyBytes != null) {
                                        try {
                                            bodyBytes.close();
                                        } catch (Exception e2) {
                                        }
                                    }
                                    if (sink != null) {
                                        sink.close();
                                    }
                                }

                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                        Log.u(TAG, ":checkUpdate() failed");
                        sIsUpdating.set(false);
                        if (runnable != null) {
                            runnable.run(null);
                        }
                    }
                });
            } catch (Exception e) {
                sIsUpdating.set(false);
                Log.u(TAG, ":Error when update app" + e.toString());
            }
        }

    }

    /**
     * Builds the version-check URL from pid, vid and the gid, plus udid and a device id for shop
     * updates, and sends it asynchronously. A reply counts as success only when the HTTP status is
     * 2xx, the JSON parses into UpdateInfo, ret is true and status is 0; the listener then gets
     * data. Other outcomes, including an exception thrown by the listener's onSuccess, reach
     * onFailed.
     */
    private static void sendUpdateRequest(String pid, String vid, final OnUpdateInfoListener onUpdateInfoListener) {
        final ObjectMapper objectMapper = ObjectMapperProvider.getObjectMapper();
        String url;
        if (isShopUpdate) {
            url = String.format(UPDATE_URL_WITH_UDID_AND_DEVICEID, pid, vid, GidHelper.getInstance(ApplicationUtil.getApplication()).getGid(), GlobalEnv.getEnvironment("UDID"), DeviceInfoUtils.getSyntheticDeviceID());
        } else {
            url = String.format(UPDATE_URL, pid, vid, GidHelper.getInstance(ApplicationUtil.getApplication()).getGid());
        }
        Request request = new Request.Builder().url(url).build();

        // Built lazily on first use, so the interceptor is added only once.
        if (sClient == null) {
            final OkHttpClient.Builder clientBuilder = OkHttpClientProvider.getOkHttpClient().newBuilder();

            clientBuilder.addInterceptor(new PartialInterceptor(ApplicationUtil.getApplication()));
            sClient = clientBuilder.build();
        }
        Call call = sClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.u(TAG, "connect fail: " + e.getMessage());
                if (onUpdateInfoListener != null) {
                    onUpdateInfoListener.onFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is closed in finally on every path, including the early return for a
                // non-2xx status.
                ResponseBody bodyBytes = null;
                try {
                    bodyBytes = response.body();
                    if (!response.isSuccessful()) {
                        Log.u(TAG, ":connect fail: " + response.code());
                        if (onUpdateInfoListener != null) {
                            onUpdateInfoListener.onFailed();
                        }
                        return;
                    }
                    // string() reads the whole body into memory before Jackson parses it.
                    String updateInfo = bodyBytes.string();
                    UpdateInfo updateObject = objectMapper.readValue(updateInfo, UpdateInfo.class);
                    // For example, ret true with status 0 and data null gives onSuccess(null),
                    // while ret true with status 3 is logged with its msg and goes to onFailed.
                    if (updateObject.ret && updateObject.status == 0) {
                        if (onUpdateInfoListener != null) {
                            onUpdateInfoListener.onSuccess(updateObject.data);
                        }
                    } else {
                        // 错误信息
                        Log.u(TAG, String.format("升级接口错误 错误码:%s msg:%s", updateObject.status, updateObject.msg == null ? "" : updateObject.msg));
                        if (onUpdateInfoListener != null) {
                            onUpdateInfoListener.onFailed();
                        }
                    }

                } catch (Exception e) {
                    Log.u(TAG, ":onResponse" + e.toString());
                    if (onUpdateInfoListener != null) {
                        onUpdateInfoListener.onFailed();
                    }
                } finally {
                    if(bodyBytes != null){
                        try{
                            bodyBytes.close();
                        }catch (Exception e){

                        }
                    }
                }
            }
        });
    }

    /**
     * Overwrites the shared mNewAppInfo, so the newest instance decides what every dialog button
     * and download result reads.
     */
    public UpdateUtil(Activity activity, NewAppInfo newAppInfo) {
        mActivity = new WeakReference<>(activity);
        UpdateUtil.mNewAppInfo = newAppInfo;
    }

    /**
     * Posts to the Activity's main looper and builds a dialog with the update message, a title
     * that depends on forceUpdate, and cancel and download buttons. A dialog left showing by an
     * earlier call is dismissed first, but only while its own Activity is alive. The new
     * non-cancelable dialog and its Activity are then recorded.
     */
    void showUpdateDialog() {
        if (mActivity == null) {
            return;
        }
        final Context context = mActivity.get();
        new Handler(context.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                ChooseDialog.Builder dialogBuilder = new ChooseDialog.Builder(context);
                dialogBuilder.setContent(mNewAppInfo.updateMessage);

                dialogBuilder.setNegativeBtn("我知道了", mDialogCancelListener);

                dialogBuilder.setPositiveBtn("立即下载", mDialogActionListener);
                if (!mNewAppInfo.forceUpdate) {
                    dialogBuilder.setTitle("版本更新");
                } else {
                    dialogBuilder.setTitle("当前版本不再受支持,需要更新");
                }
                ChooseDialog dialog = null;

                // Dismissing a dialog whose Activity is finishing or destroyed can throw, so in
                // that case the old dialog is left alone.
                if (dialogRef != null && ((dialog = dialogRef.get()) != null) && dialog.isShowing()) {
                    Activity activity = null;
                    if (dialogActivity != null && ((activity = dialogActivity.get()) != null)
                            && !activity.isFinishing() &&!activity.isDestroyed() ) {
                        dialog.dismiss();
                    }
                }

                    ChooseDialog dialog0 = dialogBuilder.build();
                    dialog0.setCancelable(false);
                    dialog0.show();
                    dialogRef = new WeakReference<ChooseDialog>(dialog0);
                    dialogActivity = mActivity;

            }
        });
    }

    public void doDownLoad(String url) {
        doDownLoad(url, null);
    }

    /**
     * Stores the listener, opens the progress dialog and starts a download through DownLoadManager
     * that reports to the shared listener below.
     */
    public void doDownLoad(String url, UpdateListener updateListener) {
        this.updateListener = updateListener;
        showDownloadProgressDialog();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (mActivity == null) {
            return;
        }
        // The file name is the text after the last slash: a URL ending in /pkg/app-2.apk saves as
        // app-2.apk, and a URL with no slash uses the whole URL, since lastIndexOf gives -1 and -1
        // + 1 is 0.
        String filePath = url.substring(url.lastIndexOf("/") + 1, url.length());
        DownLoadManager.getInstance(mActivity.get()).startDownload(url, filePath, true, listener);
    }

    /**
     * Forwards download events to updateListener; the handling of the final result runs on the
     * main thread.
     */
    DownloadListener listener = new DownloadListener() {
        @Override
        public void onPreDownload(String... uris) {
            if (updateListener != null) {
                updateListener.onStart();
            }
        }

        @Override
        public void onUpdateDownload(Integer... args) {
            // Treats args[0] as the completed count and args[1] as the total; float division keeps
            // the fraction. For example, 512 of 2048 gives 0.25 * 100 = 25, whereas int division
            // would give 0 before the scaling.
            int progress = (int) ((float) args[0] / (float) args[1] * 100);
            downloadProgressDialog.setProgress(progress);
            if (updateListener != null) {
                updateListener.onProgress(progress);
            }
        }

        @Override
        public void onPostDownload(String fileInstallPath, final int result) {
            if (updateListener != null) {
                updateListener.onFinished(result);
            }
            HandlerProvider.getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    Activity activity;
                    if ((activity = mActivity.get()) == null) {
                        return;
                    }
                    // -1: download failed, 2: download finished
                    if (result == -1) {
                        ShadowToast.show(Toast.makeText(activity, "下载安装包失败", Toast.LENGTH_SHORT));
                        // A failed forced update closes the current Activity instead of letting it
                        // continue on the old version.
                        if (mNewAppInfo.forceUpdate) {
                            activity.finish();
                        }
                    } else if (result == 2) {
                        File apkFile = new File(fileInstallPath);
                        // A finished file is installed only if its MD5 matches the server
                        // checksum, and the update dialog is shown again before the installer
                        // starts.
                        if (MD5Util.checkMD5(mNewAppInfo.checksum, apkFile)) {
                            showUpdateDialog();
                            Log.u(TAG, ":download start install");
                            Log.i("download", "start install");
                            InstallUtil.install(activity, apkFile);
                        } else {
                            Log.u(TAG, ":checkMD5 failure!!!!");
                            ShadowToast.show(Toast.makeText(activity, "下载安装包失败", Toast.LENGTH_SHORT));
                            if (mNewAppInfo.forceUpdate) {
                                activity.finish();
                            }
                        }
                    }
                    // The progress dialog is closed only while its Activity is alive, and any
                    // error from dismiss is caught and printed.
                    if (downloadProgressDialog != null && downloadProgressDialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                        try {
                            downloadProgressDialog.dismiss();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                }
            });
        }
    };

    /**
     * Builds a fresh horizontal dialog with a 0 to 100 range on the main thread each time;
     * incrementProgressBy with the negated current value sets it back to 0.
     */
    void showDownloadProgressDialog() {
        HandlerProvider.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (mActivity == null) {
                        return;
                    }
                    downloadProgressDialog = new ProgressDialog(mActivity.get());
                    downloadProgressDialog.setMax(100);
                    downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    downloadProgressDialog.setTitle("下载进度");
                    downloadProgressDialog.incrementProgressBy(-downloadProgressDialog.getProgress());
                    downloadProgressDialog.setCancelable(false);
                    downloadProgressDialog.show();
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Returns the installed versionCode, or 1 if the package lookup throws.
     */
    private static int getVersionCode(Context ctx) {
        int versionCode = 1;
        try {
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return versionCode;
    }

    /**
     * JSON envelope of the version-check reply; unknown fields are ignored, so extra server fields
     * do not break parsing. sendUpdateRequest reads only ret, status, msg and data.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UpdateInfo {
        public boolean ret;
        public int status;
        public String msg;
        public NewAppInfo data;
        public String wtid;
    }
}
