package com.obdetro.reswizard.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.react.common.futures.SimpleSettableFuture;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obdetro.reswizard.core.model.DepPackage;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.reswizard.core.model.Resource;
import com.obdetro.reswizard.core.model.UpdateInfo;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.network.DownloadTool;
import com.evsafen.sdk.tool.AppFirstLaunchRecorder;
import com.evsafen.sdk.uelog.WmonitorUtils;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.AppUtils;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.MD5Util;
import com.evsafen.sdk.utils.ObjectMapperProvider;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

class PackageUpdateManager {
    public static final String TAG = "PkgUpdateManager";
    /**
     * Created lazily by getInstance with double-checked locking; volatile so another thread never
     * sees a half-built instance.
     */
    private static volatile PackageUpdateManager sInstance;
    /**
     * Starts true, so sendUpdateRequest does nothing until init passes false.
     */
    private boolean mDisableUpdate = true;
    private List<OnPackageUpdateObserver> mOnPackageUpdateObservers;
    /**
     * Last successful server reply. replaceSinglePackage removes replaced ids from its package
     * list and getUpdateInfo serialises it, so it reflects what is still pending.
     */
    private volatile UpdateInfo mUpdateInfo;
    /**
     * Counts downloads still in flight and doubles as the request gate. update only starts when it
     * is 0 and then sets it to 1; handUpdateInfo resets it to 0 or to the number of packages to
     * fetch; each finished or abandoned download decrements it. Starting at 1 means no request
     * goes out until unfreeze sets it to 0. Example: three packages queued sets it to 3, and two
     * successes plus one package hitting the retry limit bring it to 0, which fires onFinished.
     */
    private AtomicInteger isUpdating = new AtomicInteger(1);
    /**
     * 下载失败的
     */
    private Map<String, Package> prepareFailPkg = new HashMap<>();

    /**
     * Packages whose file passed the md5 check and sits at the /Downloaded location but has not
     * yet been promoted because its dependencies were not satisfied.
     */
    private final Map<String, Package> downloadedMap = new HashMap<>();
    /**
     * Packages moved to the /Prepared location and ready to replace the loaded copy;
     * replaceSinglePackage removes an entry once it is loaded or found unreadable.
     */
    private final Map<String, Package> preparedMap = new HashMap<>();

    private PackageUpdateManager() {

    }

    /**
     * The observer list is kept by reference, not copied, and gets the default observer when it
     * arrives empty; later additions go through addOnPackageUpdateObserver.
     */
    void init(Context context, List<OnPackageUpdateObserver> onPackageUpdateObservers,
              boolean disableUpdate) {
        createDefaultUpdateObserver(onPackageUpdateObservers);
        mOnPackageUpdateObservers = onPackageUpdateObservers;
        mDisableUpdate = disableUpdate;
    }

    static PackageUpdateManager getInstance() {
        if (sInstance == null) {
            synchronized (PackageUpdateManager.class) {
                if (sInstance == null) {
                    sInstance = new PackageUpdateManager();
                }
            }
        }
        return sInstance;
    }

    void sendUpdateRequest() {
        if (mDisableUpdate) {
            return;
        }
        // The request itself runs in mUpdateRunnable on the QPIOUtils.post queue, so this call
        // returns at once.
        QPIOUtils.post(mUpdateRunnable);
    }

    /**
     * Opens the gate that update checks with compareAndSet(0, 1); without this first call the
     * initial value 1 blocks every request.
     */
    void unfreeze() {
        isUpdating.set(0);
    }

    /**
     * Called from a finally block for every request outcome, with null on failure. Each path here
     * must therefore leave isUpdating at 0 or at a download count, or update stays blocked.
     */
    private void handUpdateInfo(UpdateInfo updateInfo) {
        if (updateInfo == null) {
            isUpdating.set(0);
            QPLog.e(TAG, "Get error update response: info is null");
            notifyIfFinished(false);
            return;
        }
        if (updateInfo.status != 0) {
            final int status = updateInfo.status;
            final String msg = updateInfo.msg;
            isUpdating.set(0);
            QPLog.u(TAG, "sendUpdateRequest()" + "Wrong update request. Status: " +
                    status + " msg: " + msg);
            notifyIfFinished(false);
            return;
        }
        // App update details are passed on even when the package list turns out to be empty.
        if (updateInfo.data != null) {
            UpdateUtil.updateAndDealNewAppInfo(updateInfo.data.appUpdateInfo);
        }
        mUpdateInfo = updateInfo;
        // Serialised once here so every observer gets the same string; doing so also stamps each
        // listed package with whether it is already prepared.
        final String updateStr = getUpdateInfo();
        ResWizard reswizard = ResWizard.ourInstance;
        // With nothing offered, observers get all loaded packages as the no-update list and an
        // empty download list.
        if (updateInfo.data == null || updateInfo.data.packageUpdateInfo == null || updateInfo
                .data.packageUpdateInfo.isEmpty()) {
            for (OnPackageUpdateObserver onPackageUpdateObserver : mOnPackageUpdateObservers) {
                onPackageUpdateObserver.onReceiveRequestInfo(reswizard.loadedPkg.values(), new ArrayList<Package>(0),  updateStr);
            }
            StringBuilder errorString = new StringBuilder()
                    .append("sendUpdateRequest()")
                    .append("Get update info without data");
            isUpdating.set(0);
            QPLog.u(TAG, errorString.toString());
            notifyIfFinished(false);
            return;
        }
        // Must run before the available map is built, so that files at the /Downloaded location
        // count as local copies when the in-memory map is empty.
        syncDownloaded();
        // Later putAll calls win, so each id is compared against its newest local stage. Example:
        // loaded v3 and downloaded v4, with the server offering v4, means nothing is fetched.
        Map<String, Package> availablePackageMap = new HashMap<>(reswizard.loadedPkg);
        availablePackageMap.putAll(preparedMap);
        availablePackageMap.putAll(downloadedMap);
        final List<Package> needDownloadPackages =
                selectNeedUpdatePackage(availablePackageMap, updateInfo.data.packageUpdateInfo);
        List<Package> noUpdatePackages = new ArrayList<>();
        // needDownloadPackages holds the same Package objects as the server list, so removeAll
        // leaves exactly the offered packages that were not selected.
        noUpdatePackages.addAll(updateInfo.data.packageUpdateInfo);
        noUpdatePackages.removeAll(needDownloadPackages);
        for (OnPackageUpdateObserver updateObserver : mOnPackageUpdateObservers) {
            updateObserver.onReceiveRequestInfo(noUpdatePackages, needDownloadPackages, updateStr);
        }

        // Each round starts with no recorded failures, so dependency failures are judged only
        // against this round's downloads.
        prepareFailPkg.clear();
        // Set before any download starts, because downloadSinglePackage may decrement it
        // synchronously when a package is already over the retry limit.
        isUpdating.set(needDownloadPackages.size());

        StringBuilder logString = new StringBuilder().append("needDownloadPackages[ ");
        for (final Package temp : needDownloadPackages) {
            // A patch URL from the server selects the patch on the first attempt; every retry
            // fetches the full file.
            boolean usePatch = temp.patchUrl != null;
            downloadSinglePackage(temp, usePatch);
            logString.append(temp.packageId).append(": ").append(temp.version).append(", ");
        }
        QPLog.i(TAG, logString.append("]").toString());
        // Fires onFinished at once when nothing needed downloading or every package was already
        // over the retry limit. Otherwise the counter is still positive and the download callbacks
        // finish the round.
        notifyIfFinished(false);
    }

    /**
     * A package whose tryTimes is 3 or more is given up; starting from 0 that allows three
     * attempts. Giving up decrements the counter once and spreads the failure to dependent
     * downloads through disPatchOnPackageUpdateFailure.
     */
    private void downloadSinglePackage(final Package pkg, final boolean usePatch) {
        if (pkg.tryTimes >= 3) {
            //重试上限
            isUpdating.decrementAndGet();
            disPatchOnPackageUpdateFailure(pkg, "has been retried 3 times");
            notifyIfFinished(false);
            return;
        }
        pkg.tryTimes++;
        QPLog.i(TAG, "start download :" + pkg.packageId);
        final String projectId = pkg.packageId;
        final String url = usePatch ? pkg.patchUrl : pkg.url;
        // Bytes land at the /QPDownloading location and are renamed onward only after the checks,
        // so a partial download stays apart from checked files.
        final File cacheFile = QPIOUtils.newPkgFile(pkg, "/QPDownloading");
        DownloadTool.getInstance().download(url, cacheFile, new DownloadTool
                .OnDownloadListener() {

            @Override
            public void onSuccess(File file) {
                // Work moves onto the QPIOUtils.post queue, where the maps and the counter are
                // also touched by the other steps.
                QPIOUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!toDownloadedFile(cacheFile, pkg, usePatch)) {
                            //md5 check fail
                            return;
                        }
                        isUpdating.decrementAndGet();
                        notifyIfFinished(true);
                        // Promotion is attempted for every downloaded package, not only this one,
                        // since this arrival may complete another package's dependencies.
                        Set<String> preparedSet = downloadedToPrepared(pkg);

                        if (preparedSet.isEmpty()) {
                            return;
                        }
                        // replaceLoadedPkg re-checks the whole prepared map but reports only these
                        // newly promoted ids as not replaced.
                        replaceLoadedPkg(preparedSet);
                    }
                });
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, Exception e) {
                // The failed attempt already counted toward tryTimes; the retry is queued rather
                // than run inline.
                retryDownloadPkg(pkg, false, String.format(
                        "Download Fail. URL=%s projectID=%s errCode=%s errMes=%s",
                        url, projectId, errorCode, errorMsg));
            }

            @Override
            public void onDownloading(final long doneBytes, final long totalBytes) {
                // Progress is relayed on the post queue, in arrival order.
                QPIOUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnPackageUpdateObserver observer : mOnPackageUpdateObservers) {
                            observer.onPackageUpdateProgress(pkg, doneBytes, totalBytes);
                        }
                    }
                });
            }
        }, true);
    }

    /**
     * @return false if patching, the md5 check or the rename fails
     */
    private boolean toDownloadedFile(File downloadedFile, Package pkg, boolean usePatch) {
        //下载完成的文件
        File f = downloadedFile;
        // A patch is applied against the file of the currently loaded package with the same id,
        // and the result is written to the /PatchDownloading location. Without a loaded base there
        // is nothing to patch, so the package is retried as a full download.
        QPLog.i(TAG, "toDownloaded " + pkg.packageId + " usePatch: " + usePatch);
        if (usePatch) {
            ResWizard rw = ResWizard.getInstance();
            Package oldPkg = rw.loadedPkg.get(pkg.packageId);
            if (oldPkg == null) {
                QPLog.u(TAG, "oldPkg doesn't exist");
                Utils.deleteFile(f, String.format("Delete patch file %s fail(usePatch)", f.getName()));
                retryDownloadPkg(pkg, false, "md5 check fail");
                return false;
            }
            File baseFile = QPIOUtils.newPkgFile(oldPkg, "");
            File newFile = QPIOUtils.newPkgFile(pkg, "/PatchDownloading");
            if (!NativeUtils.patchPackage(baseFile.getAbsolutePath(),
                    newFile.getAbsolutePath(), f.getAbsolutePath())) {
                String err = String.format("patchPackage() fail. basefile:%s %s %s patchfile:%s %s %s",
                        baseFile.getName(),
                        baseFile.isFile() ? baseFile.length() : 0,
                        baseFile.isFile() ? MD5Util.calculateMD5(baseFile) : "-",
                        f.getName(),
                        f.isFile() ? f.length() : 0,
                        f.isFile() ? MD5Util.calculateMD5(f) : "-");
                retryDownloadPkg(pkg, false, err);
                Utils.deleteFile(f, String.format("Delete patch file %s fail(usePatch)", f.getName()));
                Utils.deleteFile(newFile, String.format("Delete new file %s fail(usePatch)", newFile.getName()));
                return false;
            }
            Utils.deleteFile(f, String.format("Delete success patch file %s fail(usePatch)", f.getName()));
            // From here on the patched result is checked and renamed exactly like a full download.
            f = newFile;
        } else {
            WmonitorUtils.warning("localpackage", "localpackage_download_fullurl", "下载了全量离线包");
        }

        // The check runs on the patched output, not on the patch, and the second argument differs
        // between patched and full files.
        if (!QPIOUtils.checkMd5(f, usePatch ? 2 : 3)) {
            Utils.deleteFile(f, String.format("Delete file %s fail(usePatch)", f.getName()));
            retryDownloadPkg(pkg, false, "md5 check fail");
            return false;
        }

        // 合并文件或格式校验成功，重命名文件
        File dsF = QPIOUtils.newPkgFile(pkg, "/Downloaded");
        // The rename is what moves a checked file into the downloaded stage; if it fails, the file
        // is deleted and a fresh download is queued.
        if (!f.renameTo(dsF)) {
            Utils.deleteFile(f, String.format("Delete file %s fail(usePatch)", f.getName()));
            retryDownloadPkg(pkg, false, String.format("Rename fail %s=>%s packageID=%s",
                    f.getName(), dsF.getName(), pkg.packageId));
            return false;
        }
        QPLog.u(TAG, String.format("ReName new package success usePatch=%s", usePatch));
        // Registered before its dependencies are read; this map entry is the object whose
        // depPackages is filled in next.
        downloadedMap.put(pkg.packageId, pkg);
        // Dependency data comes from the downloaded file itself and is copied onto the server's
        // Package object, because downloadedToPrepared and the failure spread read depPackages
        // from these map entries.
        Package patch = QPIOUtils.readQp(dsF, null, dsF.getAbsolutePath());
        if (patch != null && patch.depPackages != null) {
            pkg.depPackages = patch.depPackages;
        }
        for (OnPackageUpdateObserver observer : mOnPackageUpdateObservers) {
            observer.onDownloadSuccess(pkg);
        }
        return true;
    }

    /**
     * Returns the ids actually moved to the prepared stage. The available map is the loaded
     * packages overlaid with the prepared ones, and checkDependencies also gets downloadedMap, so
     * a package can be promoted together with downloaded packages it depends on. Each check works
     * on a copy of prepareOk and merges only on code 0, so a failed check leaves no partial ids
     * behind.
     */
    private Set<String> downloadedToPrepared(final Package pkg) {
        Map<String, Package> available = new HashMap<>(ResWizard.getInstance().loadedPkg);
        available.putAll(preparedMap);
        QPIOUtils.SingleChecker singleChecker = null;
        Set<String> prepareOk = new HashSet<>();
        for (Map.Entry<String, Package> item : downloadedMap.entrySet()) {
            Set<String> prepareTemp = new HashSet<>(prepareOk);
            QPIOUtils.Result result = QPIOUtils.checkDependencies(prepareTemp, item.getValue(),
                    available, downloadedMap, singleChecker);
            if (result.code == 0) {
                prepareOk.addAll(prepareTemp);
            } else if (pkg.packageId.equals(item.getKey()) && prepareFailPkg.containsKey(result.projectIdB)) {
                disPatchOnPackageUpdateFailure(prepareFailPkg.get(result.projectIdB), "dependencies error: " + result.projectIdB);
            }
        }
        Set<String> prepared = new HashSet<>();
        for (String id : prepareOk) {
            Package pkg2 = downloadedMap.get(id);
            File src = QPIOUtils.newPkgFile(pkg2, "/Downloaded");
            File dst = QPIOUtils.newPkgFile(pkg2, "/Prepared");
            // A failed rename leaves the package in downloadedMap, so a later call tries it again.
            if (src.renameTo(dst)) {
                preparedMap.put(id, downloadedMap.remove(id));
                prepared.add(id);
                for (OnPackageUpdateObserver observer : mOnPackageUpdateObservers) {
                    observer.onPrepareSuccess(pkg2);
                }
            } else {
                QPLog.u(TAG, "rename fail :" + src.getAbsolutePath() + " -> " + dst
                        .getAbsolutePath());
            }
        }
        QPLog.i(TAG, "downloadedToPrepared " + prepared);
        return prepared;
    }

    /**
     * Checks every prepared package, including ones prepared in earlier rounds, against the loaded
     * map with the prepared map supplying dependencies. It then reports the ids from prepared that
     * cannot be replaced and loads the replaceable set.
     */
    private void replaceLoadedPkg(Set<String> prepared) {
        Set<String> replaceSet = new HashSet<>();

        for (Package pkg : preparedMap.values()) { // 需要整合一次{pkg,dep} 查看
            // prepared(已下载&合并完成的)
            QPIOUtils.SingleChecker singleChecker = new QPIOUtils.SingleChecker() {
                @Override
                public QPIOUtils.Result check(Package target) {
                    // Every observer is asked and logged even after one refuses; once agreement
                    // turns false it stays false.
                    boolean agreeUpdate = true;
                    for (OnPackageUpdateObserver observer : mOnPackageUpdateObservers) {
                        boolean currentAgree = observer.onPackageUpdateImmediately(target, ResWizard.getInstance()
                                .loadedPkg.get(target.packageId));
                        QPLog.i(TAG, String.format("UpdateObserver %s agree to update %s ? %s",
                                observer.getName(), target.packageId, currentAgree));
                        if (agreeUpdate && currentAgree) {
                            agreeUpdate = true;
                            continue;
                        }
                        agreeUpdate = false;
                    }
                    // Agreement also needs the ResWizard flag mUpPkgImmidiately, and either
                    // refusal yields code 5. Example with only the default observer: a package
                    // whose loaded copy has isLoaded 1 is refused and stays prepared until
                    // replaceSinglePackage or replaceAll is called.
                    if (agreeUpdate && ResWizard.getInstance().mUpPkgImmidiately) {
                        return new QPIOUtils.Result(pkg.packageId, null, 0, "ok");
                    }
                    return new QPIOUtils.Result(pkg.packageId, null, 5, "user forbid update");
                }
            };
            // Same copy-then-merge pattern as downloadedToPrepared, so a refused dependency chain
            // adds nothing to replaceSet.
            Set<String> replaceTemp = new HashSet<>(replaceSet);
            QPIOUtils.Result result = QPIOUtils.checkDependencies(replaceTemp, pkg,
                    ResWizard.getInstance().loadedPkg, preparedMap, singleChecker);
            if (result.code == 0) {
                replaceSet.addAll(replaceTemp);
            }
        }
        QPLog.i(TAG, "can replace : " + replaceSet);

        // Only newly prepared ids get onPackageNotReplace; older prepared packages are not
        // reported again.
        for (String id : prepared) {
            if (!replaceSet.contains(id)) {
                for (OnPackageUpdateObserver observer : mOnPackageUpdateObservers) {
                    observer.onPackageNotReplace(preparedMap.get(id));
                }
            }
        }

        // The loop walks replaceSet rather than preparedMap, which replaceSinglePackage shrinks as
        // it goes.
        for (String id : replaceSet) {
            Package pkg2 = preparedMap.get(id);
            replaceSinglePackage(pkg2);
        }
    }

    /**
     * Renames the prepared file onto the package's base location, re-reads it to rebuild the
     * resource paths, and loads it. If the rename fails it returns false and the package stays
     * prepared; an unreadable file is deleted and dropped from preparedMap.
     */
    private boolean replaceSinglePackage(Package pkg2) {
        File src = QPIOUtils.newPkgFile(pkg2, "/Prepared");
        File dst = QPIOUtils.newPkgFile(pkg2, "");
        if (!src.renameTo(dst)) { // todo 重命名失败
            return false;
        }
        HashMap<String, Resource> resourceMap = new HashMap<>();

        // 资源路径会改变，这里要重设所有的资源路径
        Package p = QPIOUtils.readQp(dst, resourceMap, dst.getAbsolutePath());
        if (p == null) {
            Utils.deleteFile(dst, "Delete unreadable package " + dst.getName());
            preparedMap.remove(pkg2.packageId);
            return false;
        }
        p.isSecurity = 1;
        QPIOUtils.loadPkg(p, resourceMap, true);
        preparedMap.remove(pkg2.packageId);

        for (OnPackageUpdateObserver observer : mOnPackageUpdateObservers) {
            observer.onPackageReplaceSuccess(p);
        }
        QPLog.i(TAG, " load success " + pkg2.packageId);
        // Removing the replaced id from the stored server reply keeps getUpdateInfo from listing
        // it as pending.
        if (mUpdateInfo != null && mUpdateInfo.data != null && mUpdateInfo.data.packageUpdateInfo != null) {
            Iterator<Package> it = mUpdateInfo.data.packageUpdateInfo.iterator();
            while (it.hasNext()) {
                Package temp = it.next();
                if (temp.packageId.equals(p.packageId)) {
                    it.remove(); // 替换成功后在updateinfo中移除
                }
            }
        }
        return true;
    }

    /**
     * Adds each id in failedMap to prepareFailPkg once and skips ids already there, which lets
     * repeated rounds of disPatchOnPackageUpdateFailure stop notifying. onDownloadFailure goes
     * only to the package that started the spread; onPrepareFailure goes to each newly failed id
     * found in the downloaded snapshot.
     */
    private void notifyDownloadedFailedIncludeDependencies(Map<String, Package> failedMap,
            Map<String, Package> downloadedMap, final Package pkg, String msg) {
        //prepareFailPkg添加失败的pkg并通知, 传递失败的包的依赖包
        for (Map.Entry<String, Package> item : failedMap.entrySet()) {
            if (prepareFailPkg.containsKey(item.getKey())) {
                continue;
            }
            prepareFailPkg.put(item.getKey(), item.getValue());

            if (item.getKey().equals(pkg.packageId)) {
                for (OnPackageUpdateObserver observer : mOnPackageUpdateObservers) {
                    observer.onDownloadFailure(pkg, msg);
                }
            }

            Package temp = downloadedMap.get(item.getKey());
            if (temp != null && mOnPackageUpdateObservers != null) {
                QPLog.i(TAG, "downloaded fail: " + item.getKey());
                for (OnPackageUpdateObserver observer : mOnPackageUpdateObservers) {
                    observer.onPrepareFailure(temp);
                }
            }
        }
    }

    /**
     * Every caller passes false, so retries fetch the full URL. downloadSinglePackage enforces the
     * attempt limit through tryTimes.
     */
    private void retryDownloadPkg(final Package pkg, final boolean usePatch, String msg) {
        QPLog.u(TAG, "retry download " + pkg.packageId + " msg : " + msg);
        QPIOUtils.post(new Runnable() {
            @Override
            public void run() {
                downloadSinglePackage(pkg, usePatch);
            }
        });
    }

    /**
     * Type 0 always downloads, type 1 needs netType of at least 2, type 2 at least 3, and any
     * other type only netType exactly 4. Example: type 2 on netType 2 is skipped, type 1 on
     * netType 3 downloads, and type 9 on netType 3 is skipped.
     */
    private boolean shouldDownload(int updateType, int netType) {

        switch (updateType) {
            case 0:
                return true;
            case 1:
                return netType >= 2;
            case 2:
                return netType >= 3;
        }
        return netType == 4;
    }

    /**
     * A package with no local copy is always selected, whatever the network. One with a local copy
     * is selected only if the server version is higher and shouldDownload allows it on the current
     * network.
     */
    private List<Package> selectNeedUpdatePackage(Map<String, Package> loadedMap,
            List<Package> updatePackages) {
        ArrayList<Package> ans = new ArrayList<>();
        int netType = Utils.getCurrentNetType(Utils.getContext());
        for (Package pkg : updatePackages) {
            Package offline = loadedMap.get(pkg.packageId);
            if (offline == null) {
                ans.add(pkg);
                continue;
            }
            // A server version of 0 or below removes the file at that package's base location; the
            // map entries are left as they are.
            if (pkg.version <= 0) {
                // 版本号不正确，删除以前的文件
                File oldFile = QPIOUtils.newPkgFile(offline, "");
                if (oldFile.isFile()) {
                    Utils.deleteFile(oldFile, "Cannot delete deprecated file " + oldFile.getName());
                }
            }
            if (offline.version < pkg.version) {
                if (shouldDownload(pkg.type, netType)) {
                    ans.add(pkg);
                }
            }
        }
        return ans;
    }

    /**
     * Rebuilds downloadedMap from the files at the /Downloaded location only when the map is
     * empty, so entries already tracked in memory are never overwritten. Files that isQPFile
     * rejects or that readQp cannot read are skipped.
     */
    private void syncDownloaded() {
        File downloadDir = new File(QPIOUtils.baseDir, "/Downloaded");
        if (downloadDir.isDirectory() && downloadedMap.isEmpty()) {
            File[] files = downloadDir.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (QPIOUtils.isQPFile(file)) {
                    Package packztage = QPIOUtils.readQp(file, null,
                            file.getAbsolutePath());
                    if (packztage != null) {
                        downloadedMap.put(packztage.packageId, packztage);
                    }
                }
            }
        }
    }

    /**
     * Returns null when there is no reply, no data, or serialisation fails. Each listed package's
     * downloaded flag is set from preparedMap, so downloaded here means prepared, not merely at
     * the /Downloaded stage.
     */
    String getUpdateInfo() {
        String result = null;
        if (mUpdateInfo != null && mUpdateInfo.data != null) {
            try {
                if (mUpdateInfo.data.packageUpdateInfo != null) {
                    for (Package pkg : mUpdateInfo.data.packageUpdateInfo) {
                        pkg.downloaded = preparedMap.containsKey(pkg.packageId);
                    }
                }
                result = ObjectMapperProvider.getObjectMapper().
                        writeValueAsString(mUpdateInfo);
            } catch (JsonProcessingException e) {
                QPLog.e(TAG, "Error while parsing update info: " +
                        ErrorStackUtil.getCrashStack(e));
            }
        }
        return result;
    }

    /**
     * Spreads one failure, round by round, to downloaded packages that depend on it, until a round
     * finds nothing new. A downloaded package fails when a failed dependency's loaded copy is
     * missing or below minVersion while the failed version would have met it. Example: A fails at
     * version 5; downloaded B needs A at least 5 while A v3 is loaded, so B fails next round; C
     * needing A at least 2 passes since v3 suffices.
     */
    private void disPatchOnPackageUpdateFailure(Package pkg, String msg) {
        Map<String, Package> downloadedMap = new HashMap<>(this.downloadedMap);
        Map<String, Package> failedMap = new HashMap<>();
        failedMap.put(pkg.packageId, pkg);
        // Earlier failures join the first round, so downloaded packages depending on them are
        // caught too; the notify step skips these because they are already in prepareFailPkg.
        failedMap.putAll(prepareFailPkg);
        while (!failedMap.isEmpty()) {
            notifyDownloadedFailedIncludeDependencies(failedMap, downloadedMap, pkg, msg);
            Map<String, Package> temp = new HashMap<>();
            for (Package value : downloadedMap.values()) {
                if (prepareFailPkg.containsKey(value.packageId)) {
                    continue;
                }
                if (value.depPackages == null) {
                    continue;
                }
                for (DepPackage depPackage : value.depPackages) {
                    if (failedMap.containsKey(depPackage.projectId)) {
                        Package dep = ResWizard.getInstance().loadedPkg.get(depPackage.projectId);
                        if (dep == null || dep.version < depPackage.minVersion) {
                            dep = this.prepareFailPkg.get(depPackage.projectId);
                            if (dep != null && dep.version >= depPackage.minVersion) {
                                temp.put(value.packageId, value);
                                break;
                            }
                        }
                    }
                }
            }
            // A round collects only packages not yet in prepareFailPkg, and each is added there
            // when notified, so the rounds run out.
            failedMap = temp;
        }
    }

    /**
     * Queued on the post queue so the list is not changed while a step running there iterates it.
     * The default observer is dropped when it is the only entry, so the first real observer takes
     * its place.
     */
    void addOnPackageUpdateObserver(final OnPackageUpdateObserver listener) {
        QPIOUtils.post(new Runnable() {
            @Override
            public void run() {
                if (mOnPackageUpdateObservers.size() == 1 &&
                        DEFAULT_UPDATE_OBSERVER.equals(mOnPackageUpdateObservers.get(0).getName())) {
                    mOnPackageUpdateObservers.remove(0);
                }
                mOnPackageUpdateObservers.add(listener);
            }
        });
    }

    private static final String DEFAULT_UPDATE_OBSERVER = "DefaultUpdateObserver";

    /**
     * Adds the fallback observer only to an empty list. It returns true from
     * onPackageUpdateImmediately only when there is no loaded copy or that copy's isLoaded is 0,
     * and does nothing else.
     */
    private void createDefaultUpdateObserver(List<OnPackageUpdateObserver> observers) {
        if (!observers.isEmpty()) {
            return;
        }
        observers.add(new OnPackageUpdateObserver() {

            @Override
            public void onPackageReplaceSuccess(Package pkg) {
            }

            @Override
            public boolean onPackageUpdateImmediately(Package newPkg, Package oldPkg) {
                if (oldPkg == null || oldPkg.isLoaded == 0) {
                    return true;
                }
                return false;
            }

            @Override
            public String getName() {
                return DEFAULT_UPDATE_OBSERVER;
            }
        });
    }

    Package getPreparedPackage(String projectId) {
        return preparedMap.get(projectId);
    }

    /**
     * Read-only views over the live maps, so they change as packages move between stages.
     */
    Map<String, Package> getAllPreparedPackage() {
        return Collections.unmodifiableMap(preparedMap);
    }

    Map<String, Package> getAllDownloaedPackage() {
        return Collections.unmodifiableMap(downloadedMap);
    }

    /**
     * Returns false without posting when the id is not prepared. On the thread
     * QPIOUtils.isReswizardThread reports, it runs directly, since posting and then blocking there
     * would wait on a task queued behind itself. Other threads post and block on the future for
     * the result.
     */
    boolean replaceSinglePackage(String projectId) {
        QPLog.i(TAG, "called replaceSinglePackage " + projectId);
        final Package pkg = preparedMap.get(projectId);
        if (pkg == null) {
            return false;
        }
        if (QPIOUtils.isReswizardThread()) {
            return replaceSinglePackage(pkg);
        }
        final SimpleSettableFuture<Boolean> future = new SimpleSettableFuture<>();

        QPIOUtils.post(new Runnable() {

            @Override
            public void run() {
                future.set(replaceSinglePackage(pkg));
            }
        });
        return future.getOrThrow();
    }

    void replaceAll() {
        QPLog.i(TAG, "called replaceAll");
        QPIOUtils.post(new Runnable() {
            @Override
            public void run() {
                // Copied first because replaceSinglePackage removes entries from preparedMap, and
                // iterating its live values would throw ConcurrentModificationException.
                Set<Package> packageHashSet = new HashSet<>(preparedMap.values());
                for (Package pkg2 : packageHashSet) {
                    replaceSinglePackage(pkg2);
                }
            }
        });
    }

    /**
     * Holds only id and version, the form each installed package takes in the request's
     * packageList.
     */
    public static class BasePackage {
        public final String packageId;
        public final int version;

        public BasePackage(String packageId, int version) {
            this.packageId = packageId;
            this.version = version;
        }
    }

    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    /**
     * Does nothing while downloads remain. With triggerOthers true the onFinished calls are queued
     * behind the current work; with false they run in the caller.
     */
    void notifyIfFinished(boolean triggerOthers) {
        if (isUpdating.get() != 0) {
            return;
        }
        Runnable deal = new Runnable() {
            @Override
            public void run() {

                for (OnPackageUpdateObserver onPackageUpdateObserver : mOnPackageUpdateObservers) {
                    onPackageUpdateObserver.onFinished();
                }
            }
        };
        if (triggerOthers) {
            QPIOUtils.post(deal);
        } else {
            deal.run();
        }
    }

    /**
     * The compareAndSet lets only one request run at a time; the gate reopens once handUpdateInfo
     * resets the counter and all downloads have settled.
     */
    private void update() {
        // 再循环更新获取的时候，增加开关flag ,一直再离线包更新检查最后才复位， 支持出现了网络阻塞的现象，还是能够收敛
        if (!isUpdating.compareAndSet(0, 1)) {
            QPLog.i(TAG, "Request Fail! last request not finish :" + isUpdating.get());
            return;
        }
        QPLog.i(TAG, "start request update info");

        ResWizard reswizard = ResWizard.ourInstance;
        Collection<Package> availablePkgs = reswizard.loadedPkg.values();
        // The same JSONObject is filled again with the outcome, so the final log entry keeps the
        // request's package list next to the status.
        final JSONObject monitorData = monitorRequestUpdateInfo(new JSONObject(), "start" ,
                availablePkgs, null);

        String updateJson = createUpdateJson(availablePkgs, 0, reswizard.mPid, reswizard.mVid,
                reswizard.mGid, reswizard.mCid, reswizard.mUid);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), updateJson);
        Request request = new Request.Builder().url(reswizard.mUpdateUrl).post(body).build();
        QPLog.i(TAG, "request param: " + updateJson);
        // Both callbacks move to the post queue and end in handUpdateInfo, with null on a network
        // failure, so every outcome resets the counter.
        OkHttpClientProvider.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {

                QPIOUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (OnPackageUpdateObserver observer : mOnPackageUpdateObservers) {
                                observer.onSendUpdateRequestFailure(e.getMessage());
                            }
                            QPLog.e(TAG, "IOException: " + e.getMessage());
                            monitorRequestUpdateInfo(monitorData, "failure" ,
                                    null, null);
                        } finally {
                            handUpdateInfo(null);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                QPIOUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        UpdateInfo temp = null;
                        try {
                            // The body is read fully into a string before it is closed. A non-2xx
                            // code leaves temp null, so handUpdateInfo treats it as a failed
                            // request.
                            if (response.isSuccessful()) {
                                final String responseStrInfo = response.body().string();
                                QPLog.i(TAG, "response info: " + responseStrInfo);
                                response.body().close();
                                temp = ObjectMapperProvider.getObjectMapper().
                                        readValue(responseStrInfo, UpdateInfo.class);
                                monitorRequestUpdateInfo(monitorData, "success", null, temp);
                            } else {
                                final String errorInfo = "Wrong http response code: " +
                                        response.code();
                                for (OnPackageUpdateObserver observer : mOnPackageUpdateObservers) {
                                    observer.onSendUpdateRequestFailure("Response return " +
                                            "wrong code: " + response.code());
                                }
                                QPLog.e(TAG, errorInfo);
                                WmonitorUtils.error("localpackage","localpackage_checkupdate_resulterror", errorInfo);
                                monitorRequestUpdateInfo(monitorData, "failure" , null, null);
                                if (response.body() != null) {
                                    response.body().close();
                                }
                            }
                        } catch (Exception e) {
                            // Read and parse errors land here as well; temp is still null, so the
                            // round ends as a failure.
                            final String errorInfo = String.format("parse updateinfo cause error:%s", e.getMessage());
                            for (OnPackageUpdateObserver observer : mOnPackageUpdateObservers) {
                                observer.onSendUpdateRequestFailure(errorInfo);
                            }
                            QPLog.e(TAG, e.getMessage());
                            WmonitorUtils.error("localpackage","localpackage_checkupdate_resulterror", errorInfo, e);
                            monitorRequestUpdateInfo(monitorData, "failure" , null, null);
                        } finally {
                            handUpdateInfo(temp);
                        }
                    }
                });
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Json and Object tools
    ///////////////////////////////////////////////////////////////////////////
    private String createUpdateJson(Collection<Package> availablePkg, int p, String pid, String vid,
            String gid, String cid, String unionId) {
        // Null ids become empty strings so every key is sent, and type is the p argument, which
        // update passes as 0. An empty string is returned if serialisation fails.
        Map<String, Object> param = new HashMap<>();
        param.put("type", p);

        String androidId = pid == null ? "" : pid;
        param.put("pid", androidId);

        String version = vid == null ? "" : vid;
        param.put("vid", version);

        String gId = gid == null ? "" : gid;
        param.put("gid", gId);

        String customerId = cid == null ? "" : cid;
        param.put("cid", customerId);

        String uid = unionId == null ? "" : unionId;
        param.put("uid", uid);
        // Build.SUPPORTED_ABIS exists from API 21 onward; older devices report a single armeabi
        // entry.
        if (Build.VERSION.SDK_INT >= 21) {
            param.put("abis", Build.SUPPORTED_ABIS);
        } else {
            param.put("abis", new String[] {"armeabi"});
        }
        param.put("cpuType", Build.BOARD);
        param.put("modelProduct", Build.MANUFACTURER);
        param.put("osVersion", Build.VERSION.RELEASE);
        param.put("deviceModel", Build.MODEL);
        if (GlobalEnv.getEnvironment("UDID") != null) {
            param.put("udid", GlobalEnv.getEnvironment("UDID"));
        }

        // packageList is left out entirely when nothing is installed; an empty package id is
        // logged but still sent.
        if (availablePkg != null && availablePkg.size() > 0) {
            List<BasePackage> packageList = new ArrayList<>();
            for (Package pkg : availablePkg) {
                String packageId = pkg.packageId;
                int version1 = pkg.version;

                if (TextUtils.isEmpty(packageId)) {
                    QPLog.e(TAG, "Incomplete available package info:" + pkg.packageId);
                }
                packageList.add(new BasePackage(packageId, version1));
            }
            param.put("packageList", packageList);
        }

        String result = "";
        try {
            result = ObjectMapperProvider.getObjectMapper().
                    writeValueAsString(param);
        } catch (JsonProcessingException e) {
            QPLog.e(TAG, "Format update json error: " + e.getMessage());
        }

        return result;
    }

    /**
     * Writes the status, then the installed list under param and the offered list under result
     * when they are given, and logs the object through Log.u. Any exception is logged and the same
     * object is still returned, so the caller can add the outcome later.
     */
    private JSONObject monitorRequestUpdateInfo(JSONObject json, String reason,
            Collection<Package> availablePkg, UpdateInfo updateInfo) {
        try {
            json.put("status", reason);
            if (availablePkg != null) {
                JSONArray array = new JSONArray();
                for (Package pkg : availablePkg) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("project_id", pkg.packageId);
                    jsonObject.put("version", pkg.version);
                    array.put(jsonObject);
                }
                json.put("param", array);
            }
            if (updateInfo != null && updateInfo.data != null) {
                if (updateInfo.data.packageUpdateInfo != null) {
                    JSONArray array = new JSONArray();
                    for (Package pkg : updateInfo.data.packageUpdateInfo) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("project_id", pkg.packageId);
                        jsonObject.put("version", pkg.version);
                        array.put(jsonObject);
                    }
                    json.put("result", array);
                }

                // An offered app update is logged as an exception event, with the current and
                // offered versions, only on the app's first launch.
                if (updateInfo.data.appUpdateInfo != null && AppFirstLaunchRecorder.isAppFirstLaunch()
                        ) {
                    WmonitorUtils.exception("app_update", "first_launch_app_not_latest_exception",
                            "currentVersion", null, new JSONObject()
                                    .put("currentVersion", GlobalEnv.getVid())
                                    .put("newVersion", updateInfo.data.appUpdateInfo.vid)
                                    .put("appInstallTime",
                                            AppUtils.getAppInstallTime()));
                }
            }

            Log.u("qppackage.qppackage.check_update", json.toString());
        } catch (Exception crash) {
            QPLog.e(TAG, "Error while invoke monitorRequestUpdateInfo() " +
                    ErrorStackUtil.getCrashStack(crash));
        }
        return json;
    }
}
