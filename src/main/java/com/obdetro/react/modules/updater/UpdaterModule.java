/*
 * React Native module "RNXUpdater" that passes app update info and offline package update info
 * between native code and JS. Its state is static: the last React context built, a flag set in
 * initialize, and app info cached before that point. The constructor registers a ResWizard
 * observer that turns package events into JS events, but only some of those wait on the flag.
 * sendEventToJs caches app info until initialize runs, and initialize then replays it. The JS
 * methods read the prepared package, read pending app upgrade info, start an app download, and
 * replace the package then reload.
 */
package com.obdetro.react.modules.updater;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.ReloadHelper;
import com.obdetro.react.modules.newupdater.NewUpdater;
import com.obdetro.react.utils.EventUtils;
import com.obdetro.reswizard.core.OnPackageUpdateObserver;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.sdk.update.NewAppInfo;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.Log;

/**
 * 处理 App更新和离线包更新
 *
 */
public class UpdaterModule extends ReactContextBaseJavaModule {

    private static final String TAG = UpdaterModule.class
            .getSimpleName();
    /**
     * Static and shared by every instance; nothing shown here sets it back to false.
     */
    private static boolean moduleInitComplete = false;
    /**
     * Holds only the most recent app info received before initialize; each earlier call is
     * overwritten.
     */
    private static NewAppInfo mAppInfo;
    /**
     * Static, so the most recently constructed module's context is used by every observer and
     * static helper.
     */
    private static ReactContext mReactContext;

    public UpdaterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = getReactApplicationContext();
        // Each construction adds another observer; all of them read the shared static context.
        ResWizard.getInstance().addOnPackageUpdateObserver(
                new OnPackageUpdateObserver() {
                    @Override
                    public boolean onPackageUpdateImmediately(
                            com.obdetro.reswizard.core.model.Package localPackage,
                            com.obdetro.reswizard.core.model.Package netPackage) {
                        // Returns true for every pair of packages, without looking at either one.
                        return true;
                    }

                    @Override
                    public void onPackageNotReplace(
                            com.obdetro.reswizard.core.model.Package netPackage) {
                        if (netPackage == null) return;
                        // Before initialize, these events are dropped, not cached as app info is.
                        if (moduleInitComplete) {
                            //向js发送已经更新的离线包信息
                            EventUtils.sendEventByProjectId(mReactContext, mReactContext.getProjectId(),
                                        "localPackageUpdated",
                                        getWritableMapByLocalPackage(netPackage, "update"),
                                    false);

                            //向js发送已经下载未加载的离线包信息
                            Log.e(TAG, "向js发送已下载未加载的离线包信息：" + netPackage.packageId);
                            // This event carries the project id without the "_android" suffix plus
                            // the integer version.
                            WritableMap writableMap = getWritableMapByPackage(netPackage);
                            EventUtils.sendEventByProjectId(mReactContext, mReactContext.getProjectId(), "jsSourceUpdateEvent", writableMap,
                                    false);
                        }
                    }

                    @Override
                    public void onPackageReplaceSuccess(com.obdetro.reswizard.core.model.Package localPackage) {
                        //向js发送已经更新的离线包信息
                        EventUtils.sendEventByProjectId(mReactContext, mReactContext.getProjectId(),
                                        "localPackageUpdated",
                                        getWritableMapByLocalPackage(localPackage, "update"),
                                false);
                        Log.e(TAG, "向js发送已经更新的离线包信息：" + localPackage.version);
                    }

                    @Override
                    public String getName() {
                        // The observer name comes from the current static context's project id,
                        // e.g. "UpdaterModelshop_android" for project "shop".
                        return "UpdaterModel" + mReactContext.getProjectId() + "_android";
                    }
                }
        );

    }

    @Override
    public String getName() {
        return "RNXUpdater";
    }

    /**
     * 初始化方法，
     * 若有缓存的app更新信息则通知js
     */
    @Override
    public void initialize() {
        // Set before the replay so that sendEventToJs emits the event instead of caching it again.
        moduleInitComplete = true;//让js端监听开始工作
        if (mAppInfo != null) {
            sendEventToJs(mAppInfo);
            Log.e(TAG, "rnx启动完毕，向js发送app更新信息: updateUrl:" + mAppInfo.updateUrl + " force:" + mAppInfo.forceUpdate);
            return;
        }
    }

    /**
     * 检查Js离线包是否有更新
     */
    @ReactMethod
    public void checkJsOfflinePackageUpdate(Promise promise) {
        // Prepared packages are keyed with the "_android" suffix.
        String projectId = mReactContext.getProjectId() + "_android";
        com.obdetro.reswizard.core.model.Package pk = ResWizard.getInstance()
                .getPreparedPackage(projectId);
        Log.e(TAG, "js获取未当前业务已下载但加载的离线包");
        if (pk != null) {
            promise.resolve(getWritableMapByPackage(pk));
        } else {
            // With no prepared package, the result still resolves: packageid is the plain project
            // id and version is the string "", whereas a found package gives an integer version.
            WritableMap writableMap = Arguments.createMap();
            writableMap.putString("packageid", mReactContext.getProjectId());
            writableMap.putString("version", "");
            promise.resolve(writableMap);
        }
    }

    /**
     * 检测App更新
     */
    @ReactMethod
    public void checkAppUpgrade(Promise promise) {
        // The flag and the object must both be present; otherwise the promise is rejected with
        // "error".
        if (UpdateUtil.hasNewAppInfo && UpdateUtil.mNewAppInfo != null) {
            promise.resolve(getWritableMapByAppInfo(UpdateUtil.mNewAppInfo));
            Log.e(TAG, "js获取App更新信息: updateUrl:" + UpdateUtil.mNewAppInfo.updateUrl + " force:" + UpdateUtil.mNewAppInfo.forceUpdate);
        } else {
            promise.reject("error");
        }
    }

    /**
     * 立即更新App
     *
     * @param downloadUrl APP下载链接
     * @param forceUpdate 是否是强制更新
     */
    @ReactMethod
    public void updateAppImmediatelyWithDownloadUrl(String downloadUrl,
                                                    boolean forceUpdate, Callback callback) {
        NewAppInfo newAppInfo = new NewAppInfo();
        newAppInfo.forceUpdate = forceUpdate;
        newAppInfo.updateUrl = downloadUrl;
        UpdateUtil updateUtil = new UpdateUtil(getCurrentActivity(),
                newAppInfo);
        // Set before the download starts; onStart and onProgress keep it true, and onFinished
        // clears it whatever the status.
        NewUpdater.appDownloading = true;
        updateUtil.doDownLoad(downloadUrl, new UpdateUtil.UpdateListener() {
            @Override
            public void onStart() {
                NewUpdater.appDownloading = true;
            }

            @Override
            public void onProgress(int progress) {
                NewUpdater.appDownloading = true;
            }

            @Override
            public void onFinished(int status) {
                NewUpdater.appDownloading = false;
            }
        });

        // The callback fires right after the download is started, not when it finishes.
        callback.invoke();
    }

    /**
     * 重启
     */
    @ReactMethod
    public void reloadJsPackage() {
        Log.e(TAG, "js调用软重启");
        // The reload below runs even when the replace fails; the failure is only logged.
        boolean result = ResWizard.getInstance().replaceSinglePackage(getReactApplicationContext().getProjectId() + "_android");
        if (!result) {
            Log.u("Replace qp package fail!!");
        }
        Log.u(TAG, "js reload: " + getReactApplicationContext().getProjectId());
        ReloadHelper.reload(getReactApplicationContext().getProjectId());
    }

    public static boolean isModuleInitComplete(){
        return moduleInitComplete;
    }

    /**
     * app更新，通知js
     */
    public static void sendEventToJs(NewAppInfo newAppInfo) {
        // Null is ignored both before and after initialize.
        if (newAppInfo == null) return;
        // Before initialize there may be no JS listener, so the info is kept for initialize to
        // send.
        if (!moduleInitComplete) {
            mAppInfo = newAppInfo;
            Log.e(TAG, "rnx未启动完成，缓存app更新信息");
            return;
        }
        EventUtils.sendEventByProjectId(mReactContext, mReactContext.getProjectId(),
                    "updateEvent",
                    getWritableMapByAppInfo(newAppInfo),
                false);
    }

    private static WritableMap getWritableMapByAppInfo(NewAppInfo newAppInfo) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("newVersion", newAppInfo.version);
        writableMap.putString("updateMessage", newAppInfo.updateMessage);
        writableMap.putString("updateUrl", newAppInfo.updateUrl);
        writableMap.putBoolean("forceUpdate", newAppInfo.forceUpdate);
        // status is always 0 in this map.
        writableMap.putInt("status", 0);

        return writableMap;
    }

    /**
     * 转出rn能识别的map
     */
    private static WritableMap getWritableMapByPackage(com.obdetro.reswizard.core.model.Package netPackage) {
        WritableMap writableMap = Arguments.createMap();
        // Strips the suffix so JS sees the plain project id.
        writableMap.putString("packageid", getProjectId(netPackage.packageId));
        writableMap.putInt("version", netPackage.version);
        return writableMap;
    }

    /**
     * Carries only the type label and version, with no package id.
     */
    private static WritableMap getWritableMapByLocalPackage(com.obdetro.reswizard.core.model.Package localPackage, String type) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("type", type);
        writableMap.putInt("version", localPackage.version);
        return writableMap;
    }

    private static String getProjectId(String packageId) {
        // Removes every occurrence, e.g. "shop_android" becomes "shop".
        return packageId.replace("_android", "");
    }

}
