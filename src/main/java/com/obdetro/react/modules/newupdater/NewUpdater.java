/*
 * A React Native module registered as "RNXNewUpdater" connects the ResWizard offline-package
 * updater to the JS of one project. The constructor adds an observer that turns ResWizard
 * callbacks into JS events scoped to this context's project id. These cover update info, request
 * failure, download progress throttled to 5% steps, download failure, and packages that are
 * downloaded but not yet applied. Until initialize() sets the shared static flag, most of these
 * callbacks are dropped. Bridge methods let JS read prepared (downloaded) and loaded packages,
 * start checks, replace packages, and get an update cost from getCost, which reloadByCost later
 * applies. Project ids and package ids differ only by the "_android" suffix.
 */
package com.obdetro.react.modules.newupdater;

import android.content.Intent;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.adapter.ArgumentsExt;
import com.obdetro.kit.EventConst;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.obdetro.react.init.RNPageStack;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.ReloadHelper;
import com.obdetro.react.init.RnxInitHelper;
import com.obdetro.react.utils.EventUtils;
import com.obdetro.reswizard.core.OnPackageUpdateObserver;
import com.obdetro.reswizard.core.QPIOUtils;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.rxbus.RxEvent;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.update.NewAppInfo;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.AppUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewUpdater extends ReactContextBaseJavaModule {
    // 1000: 无作用
    // 1001: 无需重启rn，仅需软重启依赖列表里面的自己的项目js
    // 1002: 无需重启rn，需软重启当前项目及其依赖项目的js
    // 1003: 需要仅重启rn， 并拉起splash
    public static final int NoThing = 1000;
    public static final int NeedRestartCurrentProjectJS = 1001;
    public static final int NeedRestartCurrentAndDependProjectsJS = 1002;
    public static final int NeedRestartRN = 1003;
    // 4000: ProjectId 问题
    // 4001：依赖检查失败
    // 4002：没有下载相应的包
    // 4003：更新代价和js检查出的代价不符
    public static final int ProjectIdError = 4000;
    public static final int DependFailure = 4001;
    public static final int ConnotFindPackage = 4002;
    public static final int updateCostNotMatch = 4003;

    private static final String TAG = "NewUpdater";
    /**
     * Each event name is emitted through EventUtils.sendEventByProjectId for the project id of
     * this module's context.
     */
    private static final String mJsUpdateFailEventName = "jsDownloadFailEvent";

    private static final String mjsPkgHasDownNotUpdateEventName = "jsPkgHasDownNotUpdateEvent";

    private static final String mAppAndJsUpdateEventName = "appAndJsUpdateEvent";

    private static final String mJsUpdateProgressEventName = "jsUpdateProgressEvent";
    /**
     * This flag is static and shared by every instance, so the first initialize() opens the
     * observers of all instances. Nothing in this class sets it back to false.
     */
    private static boolean moduleInitComplete = false;

    /**
     * Maps a packageId to the next progress percentage that should be forwarded to JS. A missing
     * entry or 0 marks a download that has not sent progress yet. The map is static, so all
     * instances share it.
     */
    private static Map<String, Integer> sendFlagMap = Collections.synchronizedMap(new HashMap<String, Integer>());

    /**
     * Holds the start time of whichever download most recently sent its first progress event; it
     * feeds only the elapsed-time log.
     */
    private static long time = 0;
    
    /**
     * Stays true from the start of updateAppImmediatelyWithDownloadUrl until the download listener
     * reports onFinished; appInfoDeleter reads it when update info arrives.
     */
    public static  volatile  boolean appDownloading = false;

    /**
     * Each instance registers its own observer. The observer's getName embeds the context's
     * project id, so observers of different projects report different names.
     */
    public NewUpdater(ReactApplicationContext reactContext) {
        super(reactContext);

        ResWizard.getInstance().addOnPackageUpdateObserver(new OnPackageUpdateObserver() {
            @Override
            public void onReceiveRequestInfo(Collection<Package> updateList,
                                             Collection<Package> occurErrorList, String reason) {
                // The observer is added in the constructor, before initialize() runs, so update
                // info that arrives earlier never reaches JS.
                if(!moduleInitComplete){
                    return;
                }

                try {
                    // The JS payload is built only from reason parsed as JSON. If reason is not
                    // valid JSON, the error is logged and no event is sent.
                    JSONObject jsonObject = new JSONObject(reason);
                    // The order matters: appUpdateInfo is removed while an app download runs, and
                    // then package versions become strings, so JS sees "version":"12" rather than
                    // 12.
                    appInfoDeleter(jsonObject);
                    transformToStringVersion(jsonObject);
                    WritableMap args = ArgumentsExt.fromJsonObject(jsonObject);
                    EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext().getProjectId(), mAppAndJsUpdateEventName,
                            args, false);
                    Log.e(TAG, "向js发送更新信息："+ reason + " projectId:" + getReactApplicationContext().getProjectId());
                } catch (JSONException e) {
                    Log.e(TAG, "parse updateInfo to jsonObject" ,e );
                }
            }

            @Override
            public void onSendUpdateRequestFailure(String args) {
                // A failed request reuses appAndJsUpdateEvent with status -1, so JS must check
                // status to tell it from real update info. This callback skips the
                // moduleInitComplete check.
                WritableMap map = Arguments.createMap();
                map.putInt("status", -1);
                EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext().getProjectId(), mAppAndJsUpdateEventName,
                        map, false);
                Log.e(TAG, "发送获取更新信息请求失败");
            }

            @Override
            public void onPackageUpdateProgress(Package mPackage, long totalBytes, long currentBytes) {
                if(mPackage == null || !moduleInitComplete){
                    return;
                }

                // The observer passes the bytes received first and the total second, so totalBytes
                // holds the bytes received here and currentBytes the total. The ratio is passed to
                // JS as "percent" and also drives the 5-step throttle below.
                double percent = totalBytes / (double)currentBytes;
                // A package with no entry starts at 0, which the next check treats as a fresh
                // download.
                int sendInt = 0;
                if(sendFlagMap.containsKey(mPackage.packageId)){
                    sendInt = sendFlagMap.get(mPackage.packageId);
                }

                // A step of 0 means this is the first progress event of a download, or the first
                // since the last one reached 100, so the start time is recorded.
                if(sendInt == 0){
                    Log.e(TAG, "向js发送下载进度");
                    Log.e(TAG, "totalBytes:" + currentBytes);
                    time = System.currentTimeMillis();
                    Log.e(TAG, "startTime:" + time);
                }

                // The int cast truncates, so a ratio of 0.379 gives 37. If currentBytes is 0, the
                // division gives NaN or Infinity, and the cast turns these into 0 or
                // Integer.MAX_VALUE.
                int cur = (int) (percent * 100);
                // Progress is forwarded when the rounded value reaches or passes the next
                // expected step (0, 5, 10 ... 100); the next step is then the multiple of 5
                // above the value sent.
                if(cur >= sendInt){
                    WritableMap writablePkgMap = getWritablePkgMap(mPackage, percent);
                    EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext().getProjectId(), mJsUpdateProgressEventName,
                            writablePkgMap, false);

                    if(cur < 100){
                        // Worked case: cur 37 sends and sets the next step to 37 - 2 + 5 = 40, so
                        // 38 and 39 are skipped and 41 sends and sets 45. A jump from the expected
                        // 5 to 12 still sends once, then sets 15.
                        sendInt = cur - cur % 5 + 5;
                        sendFlagMap.put(mPackage.packageId, sendInt);
                    }else{
                        long endTime = System.currentTimeMillis();
                        Log.e(TAG, "endTime:" + endTime);
                        Log.e(TAG, "时间差：" + (endTime - time));
                        // Resetting the step to 0 at 100 or above lets a later download of the
                        // same package start sending from the beginning again.
                        sendFlagMap.put(mPackage.packageId, 0);
                    }
                }
            }

            @Override
            public void onDownloadFailure(Package mPackage, String reason) {
                if(mPackage == null || !moduleInitComplete){
                    return;
                }

                // A cost of -1 makes sendEventToJs leave out the updateCost field.
                sendEventToJs(mJsUpdateFailEventName, mPackage, -1);
                Log.e(TAG, "向js发送加载失败的离线包信息:" + getWritablePkgMap(mPackage));
            }

            @Override
            public void onPackageNotReplace(Package pkg) {
                if(pkg == null || !moduleInitComplete){
                    return;
                }
                // The event includes what applying this prepared package would take, as computed
                // by getCost (1000 to 1003, or -1).
                sendEventToJs(mjsPkgHasDownNotUpdateEventName, pkg, getCost(getProjectId(pkg.packageId)));
                Log.e(TAG, "向js发送已下载未加载的离线包信息:" + getWritablePkgMap(pkg));
            }

            @Override
            public String getName() {
                return "RNXNewUpdater" + getReactApplicationContext().getProjectId()+"_android";
            }
        });
    }

    /**
     * Returns -1 for a null projectId and 1000 when no package is prepared. It returns 1003 for
     * the main project, or when any package in the change set belongs to a project that has a page
     * on the stack. Otherwise it returns 1001 if the change set holds exactly one package id and
     * 1002 if it holds more.
     */
    private int getCost(String projectId) {
        if(projectId == null){
            return -1;
        }

        String packageId = getPackageId(projectId);
        Package p = ResWizard.getInstance().getPreparedPackage(packageId);
        if(p == null){
            // 无需更新
            return NoThing;
        }

        // This check comes after the prepared check, so the main project with nothing downloaded
        // still gets 1000.
        if(projectId.equals(RnxInitHelper.mainProjectId)) {
            return NeedRestartRN;
        }

        // Collects the package ids of every project with a page on RNPageStack. A null page list
        // leaves the set empty, so no dependency can force 1003 through it.
        Set<String> loadingPackageIds = new HashSet<>();
        List<RNPageStack.PageItem> allPages = RNPageStack.inst().getAllPages();

        if (allPages != null) {
            String currentPackageId;
            for (RNPageStack.PageItem item : allPages) {
                currentPackageId = getPackageId(item.projectId);
                loadingPackageIds.add(currentPackageId);
            }
        }

        // 目标 project 的依赖树中有正在加载的 project 时需要重启rn
        HashSet<String> needChangePkgs = new HashSet<>();
        // checkDependencies fills needChangePkgs with package ids, which are compared below with
        // loadingPackageIds. Its result code is not checked here, while reloadByCost checks it.
        QPIOUtils.checkDependencies(needChangePkgs, p,
                ResWizard.getInstance().getAllLoadedPackage(), ResWizard.getInstance().getAllPreparedPackage(), null);
        for (String dep : needChangePkgs) {
            if (loadingPackageIds.contains(dep)) {
                return NeedRestartRN;
            }
        }

        // Worked case: a change set of {shop_android} with no shop page open gives 1001. A set of
        // {shop_android, base_android} gives 1002, unless a base page is open, which the loop
        // above turns into 1003.
        if (needChangePkgs.size() == 1) {
            return NeedRestartCurrentProjectJS;
        } else {
            return NeedRestartCurrentAndDependProjectsJS;
        }
    }

    @Override
    public void initialize() {
        moduleInitComplete = true;
    }

    @ReactMethod
    public void getCachedUpdateInfo(Promise promise){
        // Unlike the observer path, this does not call appInfoDeleter, so appUpdateInfo stays in
        // the result even while an app download runs.
        String updateInfo = ResWizard.getInstance().getUpdateInfo();
        if (TextUtils.isEmpty(updateInfo)) {
            promise.resolve(null);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(updateInfo);
                transformToStringVersion(jsonObject);
                promise.resolve(ArgumentsExt.fromJsonObject(jsonObject));
                Log.e(TAG, "js获取内存中的更新信息：" + updateInfo);
            } catch (JSONException e) {
                Log.e(TAG, "parse jsonobject error!", e);
            }
        }
    }

    @ReactMethod
    public void checkUpdate(){
        Log.e(TAG, "js主动调用发送获取更新信息的请求");
        // Nothing is returned to JS here, so any result has to come back through the events the
        // observer emits.
        ResWizard.getInstance().checkUpdate();
    }

    @ReactMethod
    public void checkJsOfflinePkgNotUpdate(Promise promise){
        String packageId = getPackageId(getReactApplicationContext().getProjectId());
        Package prepared = ResWizard.getInstance().getPreparedPackage(packageId);
        if(prepared != null){
            Log.e(TAG, "js获取当前业务已下载但未加载的离线包：" + "packageId:" + prepared.packageId + " version:" + prepared.version);
            promise.resolve(getWritablePkgMap(prepared));
        } else {
            promise.resolve(getWritableNullPkgMap(packageId));
        }
    }

    @ReactMethod
    public void checkOtherJsOfflinePkgNotUpdate(String projectId, Promise promise){
        String packageId = getPackageId(projectId);
        Package prepared = ResWizard.getInstance().getPreparedPackage(packageId);
        if(prepared != null){
            promise.resolve(getWritablePkgMap(prepared));
            Log.e(TAG, "js主动获取其他业务未更新的离线包：" + "packageid:" + prepared.packageId + "version:" + prepared.version);
        }else {
            promise.resolve(getWritableNullPkgMap(packageId));
        }
    }


    @ReactMethod
    public void checkJsOfflinePkgHasUpdate(Promise promise){
        String packageId = getPackageId(getReactApplicationContext().getProjectId());
        Package loaded = ResWizard.getInstance().getLoadedPackage(packageId);
        if(loaded != null){
            promise.resolve(getWritablePkgMap(loaded));
            Log.e(TAG, "js获取当前业务已加载的离线包: " + "packageId:" + loaded.packageId + " version:" + loaded.version);
        }else {
            promise.resolve(getWritableNullPkgMap(packageId));
        }
    }

    @ReactMethod
    public void checkOtherJsOfflinePkgHasUpdate(String projectId, Promise promise){
        String packageId = getPackageId(projectId);
        Package loaded = ResWizard.getInstance().getLoadedPackage(packageId);
        if(loaded != null){
            promise.resolve(getWritablePkgMap(loaded));
        }else {
            promise.resolve(getWritableNullPkgMap(packageId));
        }
    }

    @ReactMethod
    public void reloadJsPackage(){
        Log.e(TAG, "js调用软重启");
        // The reload below runs whether or not the replacement succeeds; a failure is only logged.
        boolean replaced = ResWizard.getInstance().replaceSinglePackage(getPackageId(getReactApplicationContext().getProjectId()));

        if(!replaced){
            Log.u("Replace qp package fail!!");
        }

        Log.u(TAG, "js reload: " + getReactApplicationContext().getProjectId());

        ReloadHelper.reload(getReactApplicationContext().getProjectId());
    }

    @ReactMethod
    public void replaceSinglePkg(String projectId){
        String packageId = getPackageId(projectId);
        boolean replaced = ResWizard.getInstance().replaceSinglePackage(packageId);
        if(replaced){
            Log.e(TAG, "replace single package:" + packageId);
        }else {
            UELogHelper.getInstance(ApplicationUtil.getApplication()).saveLog("Replace qp package fail: packageid:" + packageId);
        }
    }

    @ReactMethod
    public void updateAppImmediatelyWithDownloadUrl(String downloadUrl, boolean force, Callback complete) {
        // 下载期间置位，收到的更新信息中会去掉 appUpdateInfo
        NewAppInfo newAppInfo = new NewAppInfo();
        newAppInfo.forceUpdate = force;
        newAppInfo.updateUrl = downloadUrl;
        UpdateUtil updateUtil = new UpdateUtil(getCurrentActivity(), newAppInfo);
        // The flag is set before doDownLoad so that update info arriving during setup is already
        // stripped. onFinished clears it whatever code it reports.
        appDownloading = true;
        updateUtil.doDownLoad(downloadUrl, new UpdateUtil.UpdateListener() {
            @Override
            public void onStart() {
                appDownloading = true;
            }

            @Override
            public void onProgress(int percent) {
                appDownloading = true;
            }

            @Override
            public void onFinished(int code) {
                appDownloading = false;
            }
        });
        // complete is invoked as soon as doDownLoad returns, whatever the listener reports later.
        complete.invoke();
    }

    @ReactMethod
    public void getAllPackageVersion(Promise promise) {

        WritableArray writableArray = Arguments.createArray();
        // Prepared packages are listed first, then loaded ones, so a project present in both maps
        // appears twice with different types.
        assembleAllPkg(writableArray, ResWizard.getInstance().getAllPreparedPackage(), true);
        assembleAllPkg(writableArray, ResWizard.getInstance().getAllLoadedPackage(), false);
        promise.resolve(writableArray);
    }

    @ReactMethod
    public void checkUpdatePackageCostWithProjectId(String projectId, Promise promise) {
        Map<String, Package> prepared = ResWizard.getInstance().getAllPreparedPackage();
        if(prepared == null) {
            promise.reject(ConnotFindPackage + "", "not downloaded pkg");
            return;
        }
        Package p = prepared.get(getPackageId(projectId));
        if(p == null) {
            promise.reject(ConnotFindPackage + "", "not downloaded pkg");
            return;
        }
        int cost = getCost(projectId);
        if(cost < 0) {
            promise.reject(ProjectIdError + "", "ProjectIdError");
            return;
        }
        promise.resolve(cost);
    }

    @ReactMethod
    public void updateJSPackageWithProjectId(String projectId, int expectCost, Promise promise) {
        Map<String, Package> prepared = ResWizard.getInstance().getAllPreparedPackage();
        if(prepared == null) {
            promise.reject(ConnotFindPackage + "", "not downloaded pkg");
            return;
        }
        Package p = prepared.get(getPackageId(projectId));
        if(p == null) {
            promise.reject(ConnotFindPackage + "", "not downloaded pkg");
            return;
        }
        int cost = getCost(projectId);
        if(cost < 0) {
            promise.reject(ProjectIdError + "", "ProjectIdError");
            return;
        }
        if(cost != expectCost) {
            promise.reject(updateCostNotMatch + "", "updateCostNotMatch");
            return;
        }
        // A false result is reported to JS as 4002, whatever caused it inside reloadByCost.
        boolean ret = reloadByCost(projectId, cost);
        if(ret) {
            promise.resolve("succ");
        } else {
            promise.reject(ConnotFindPackage + "", "ConnotFindPackage");
        }
    }

    /**
     * Builds the set of package ids to reload from cost. 1000 leaves it empty, 1001 adds the
     * target, 1002 adds the dependency set, and 1003 adds every loaded package. It then signals
     * the matching React instances and replaces their prepared packages; only 1003 goes on to
     * relaunch the app.
     */
    private boolean reloadByCost(String projectId, int cost) {
        Set<String> reloadList = new HashSet<>();
        Map<String, Package> allPreparedPackage = ResWizard.getInstance().getAllPreparedPackage();
        switch (cost) {
            case NoThing:
                break;
            case NeedRestartCurrentProjectJS:
                String packageId = getPackageId(projectId);
                reloadList.add(packageId);
                break;
            case NeedRestartCurrentAndDependProjectsJS:
                Package p = ResWizard.getInstance().getPreparedPackage(getPackageId(projectId));
                // A nonzero result code means the dependency check no longer passes, so the method
                // returns false before any instance is signalled or any package is replaced.
                if (QPIOUtils.checkDependencies(reloadList, p,
                        ResWizard.getInstance().getAllLoadedPackage(), allPreparedPackage, null).code != 0) {
                    Log.e(TAG, "NeedRestartCurrentAndDependProjectsJS may be has concurrent problem");
                    return false;
                }
                break;
            case NeedRestartRN:
                reloadList.addAll(ResWizard.getInstance().getAllLoadedPackage().keySet());
                break;
            default:
                Log.e(TAG, "No cost " + cost);
                return false;
        }

        List<ReactInstanceManager> all = ReactHostManager.getInstance().getReactInstanceManagerList();
        // Each React instance whose package is in the reload set gets a LOADING_RNX_ERROR event
        // carrying its ReactIniter on RxBus. Instances without a ReactIniter are skipped.
        for(ReactInstanceManager rim : all) {
            String pkgId = getPackageId(rim.getProjectId());
            if(!reloadList.contains(pkgId)) {
                continue;
            }
            ReactIniter ri = ReactHostManager.getInstance().getReactIniter(rim.getProjectId());
            if(ri == null) {
                Log.e(TAG, "mark error " + rim.getProjectId());
                continue;
            }
            Log.u(TAG, "reloadByCost kill:" + rim.getProjectId() + " cost:" + cost);

            RxBus.inst().send(new RxEvent(EventConst.LOADING_RNX_ERROR, ri));
        }

        // The loop runs over a copy of the key set, so replaceSinglePackage may change the
        // prepared map without breaking the iteration. Only packages that are both prepared and in
        // the reload set are replaced.
        Set<String> tmpSet = new HashSet<>(allPreparedPackage.keySet());
        for(String packageId : tmpSet) {
            if(!reloadList.contains(packageId)) {
                continue;
            }
            ResWizard.getInstance().replaceSinglePackage(packageId);
        }

        if (cost != NeedRestartRN) {
            return true;
        }

        // For 1003 the launcher class is resolved after the signals and replacements above, so a
        // ClassNotFoundException returns false with those changes already made.
        Class<?> cls = null;
        String launchActivityName = AppUtils.getLauncherActivityName();
        try {
            cls = Class.forName(launchActivityName);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Cannot find splash activity", e);
            return false;
        }
        ResWizard.getInstance().replaceAll();

        final Class<?> launchActivity = cls;
        // The relaunch waits for the app's foreground callback. It finishes a splash screen if one
        // is on top, then starts the launcher activity in a cleared new task.
        AppStateUtil.addAppStateListener(new AppStateUtil.AppState() {
            @Override
            public boolean onForeground() {
                if (ActivityStackUtil.getCurrentTopActivity() instanceof BaseSplashActivity) {
                    ActivityStackUtil.getCurrentTopActivity().finish();
                }
                Intent it = new Intent(ApplicationUtil.getApplication(), launchActivity);
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.putExtra("intent_ignore_is_task_root", true);
                ApplicationUtil.getApplication().startActivity(it);
                return true;
            }

            @Override
            public boolean onBackground() {
                return false;
            }
        }, true);
        return true;
    }

    /**
     * Type rules: isLoaded 0 gives "downloaded" from the prepared map and "ready" from the loaded
     * map, and any other isLoaded gives "running". Unlike the other payloads, version is sent as a
     * number here.
     */
    private void assembleAllPkg(WritableArray writableArray, Map<String, Package> allPreparedPackage, boolean isPrepared) {
        if (writableArray == null || allPreparedPackage == null) {
            return;
        }
        Set<Map.Entry<String, Package>> entries = allPreparedPackage.entrySet();
        Package p;
        WritableMap pkgObj;
        for (Map.Entry<String, Package> entry : entries) {
            p = entry.getValue();
            if (p == null) {
                continue;
            }
            pkgObj = Arguments.createMap();
            pkgObj.putString("projectId", getProjectId(p.packageId));
            pkgObj.putInt("version", p.version);
            pkgObj.putString("type", (p.isLoaded == 0) ? (isPrepared ? "downloaded" : "ready") : "running");
            writableArray.pushMap(pkgObj);
        }
    }

    /**
     * A negative cost leaves out updateCost, so failure events carry only projectId and version.
     */
    public void sendEventToJs(String evName, Package pkg, int cost) {
        WritableMap writablePkgMap = getWritablePkgMap(pkg);
        if(cost >= 0) {
            writablePkgMap.putInt("updateCost", cost);
        }
        EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext().getProjectId(), evName,
                writablePkgMap, false);
    }

    private static WritableMap getWritablePkgMap(Package pkg){
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("projectId", getProjectId(pkg.packageId));
        // The version is sent as a string, in line with transformToStringVersion, so JS compares
        // versions the same way across events.
        writableMap.putString("version", String.valueOf(pkg.version));
        return writableMap;
    }

    private static WritableMap getWritablePkgMap(Package pkg, double percent){
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("projectId", getProjectId(pkg.packageId));
        // percent is the raw ratio from the progress callback, so a download 37% done is sent as
        // about 0.37, not 37.
        writableMap.putDouble("percent", percent);
        return writableMap;
    }

    private static WritableMap getWritableNullPkgMap(String packageId){
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("projectId", getProjectId(packageId));
        writableMap.putString("version", "0");
        return writableMap;
    }

    /**
     * replace removes every "_android", not only a trailing one: "pay_android_android" becomes
     * "pay".
     */
    private static String getProjectId(String packageId){
        return packageId.replace("_android", "");
    }
    private static String getPackageId(String projectId){
        // String concatenation turns a null projectId into "null_android"; it does not throw.
        return projectId + "_android";
    }

    @Override
    public String getName() {
        // JS finds this module under this name, which is shared by every project context.
        return "RNXNewUpdater";
    }

    /**
     * Converts the version of each entry in data.packageUpdateInfo to a string.
     */
    private void transformToStringVersion(JSONObject updateInfo) {
        try {
            if (updateInfo != null) {
                // If the "data" or "packageUpdateInfo" key is missing, a JSONException is thrown
                // and logged, and the object stays unchanged. A non-object item throws midway, so
                // the items before it stay converted.
                JSONObject data = updateInfo.getJSONObject("data");
                if (data == null) {
                    return;
                }
                JSONArray jsonArray = data.getJSONArray("packageUpdateInfo");
                if (jsonArray != null) {
                    JSONObject item;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        item = jsonArray.getJSONObject(i);
                        if (item.has("version")) {
                            // remove returns the old value, which is put back as its string form
                            // under the same key, so 12 becomes "12".
                            item.put("version", String.valueOf(item.remove("version")));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while parse update json", e);
        }
    }

    private void appInfoDeleter(JSONObject updateInfo) {
        // The JSON is changed in place only while an app download is running; at other times
        // appUpdateInfo reaches JS as it is.
        if(!appDownloading){
            return;
        }
        JSONObject data =null;
        try {
            // A missing "data" key throws instead of returning null. The exception is caught below
            // and its stack is logged through Log.u, and the object stays unchanged.
            data = updateInfo.getJSONObject("data");
            if (data == null) {
                return;
            }
            data.remove("appUpdateInfo");
        }catch (Exception e){
            Log.u("NewUpdater", ErrorStackUtil.getCrashStack(e));
        }


    }
}
