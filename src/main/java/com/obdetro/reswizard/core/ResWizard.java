/*
 * Manages offline resource packages as a single eager instance. init copies the settings, wires
 * the update observers and the update manager, then posts one startup task to the reswizard IO
 * thread. That task converts the old storage, optionally promotes prepared packages, reconciles
 * bundled assets with on-disk packages, opens the latch and verifies every loaded package. The
 * shared maps loadedPkg and resourceMap are read by getResource and getRNVersion inside tasks
 * posted to that same thread, so lookups run in order with loading. ResSettings is a builder whose
 * values init copies once.
 */
package com.obdetro.reswizard.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.facebook.react.common.futures.SimpleSettableFuture;
import com.obdetro.reswizard.core.model.DepPackage;
import com.obdetro.reswizard.core.model.Resource;
import com.obdetro.reswizard.rxevent.FirstUpdateInfoProvider;
import com.obdetro.reswizard.rxevent.QpUpdater;
import com.obdetro.reswizard.rxevent.QpWaitingUpdater;
import com.obdetro.tool.RNVersion;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.AppUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.standardwormpex.initutils.QUtil;
import com.evsafen.standardwormpex.toast.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class ResWizard {

    public final static String TAG = "ResWizard";

    /**
     * Loaded packages keyed by project id. getResource and getRNVersion read it on the reswizard
     * thread, while getPackageInfo, getLoadedPackage and getAllLoadedPackage read it directly on
     * the caller's thread.
     */
    final Map<String, com.obdetro.reswizard.core.model.Package> loadedPkg = new HashMap<>();
    /**
     * Resources keyed by URL with the query stripped. getResource looks up the stripped request
     * URL here and, after redirection, the rewritten URL.
     */
    final Map<String, Resource> resourceMap = new HashMap<>();

    /**
     * One-shot gate: getResource waits on it until restoreNetwork counts it down. The startup task
     * does that only after loadAllQp, so early requests block instead of missing. Once open it
     * stays open.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private FileSecurityMonitor fileSecurityMonitor;
    private ReswizardRedirector mRedirector;
    /**
     * Asset paths copied from the settings. The startup task releases it after loadAllQp has
     * consumed it.
     */
    private Set<String> mAssetSet;

    /**
     * When true, the startup task moves prepared packages into the base directory before anything
     * is loaded.
     */
    boolean mUpPkgImmidiately;
    String mUpdateUrl;
    String mUid;
    String mCid;
    String mGid;
    String mVid;
    String mPid;

    PackageUpdateManager mPackageUpdateManager;

    public static ResWizard getInstance() {
        return ourInstance;
    }

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    static ResWizard ourInstance = new ResWizard();

    private QpUpdater mQPUpdater;

    private ResWizard() {
    }

    /**
     * Must run before any method that touches mPackageUpdateManager or mRedirector, since both are
     * null until here. Package loading happens asynchronously, so this returns before any package
     * is available.
     */
    public void init(Application application, ResSettings settings) {
        QpWaitingUpdater.init();
        mQPUpdater = new QpUpdater();
        // Both internal observers are appended to the settings list before that list goes to the
        // update manager, so they sit alongside the caller's observers.
        settings.addOnPackageUpdateObserver(mQPUpdater.getQpUpdateObserver());
        settings.addOnPackageUpdateObserver(FirstUpdateInfoProvider.getInstance().observer);

        Context context = application.getApplicationContext();
        Utils.registerContext(context);

        fileSecurityMonitor = new FileSecurityMonitor();

        mPackageUpdateManager = PackageUpdateManager.getInstance();
        mPackageUpdateManager.init(context, settings.mOnPackageUpdateObservers, settings.mDisableUpdate);
        mRedirector = new ReswizardRedirector();

        mAssetSet = settings.mAssetSet;

        mPid = settings.mPid;
        mVid = settings.mVid;
        mGid = settings.mGid;
        mCid = settings.mCid;
        mUid = settings.mUid;
        mUpdateUrl = settings.mUpdateUrl;
        mUpPkgImmidiately = settings.mUpPkgImmidiately;

        // Step order matters. Conversion comes first so converted files exist before promotion and
        // loading. Promotion comes before loadAllQp so the newest prepared files are read. The
        // latch opens only after the maps are filled, and the update machinery is started by
        // checkAll after verification.
        QPIOUtils.post(new Runnable() {
            @Override
            public void run() {
                // 转换旧版本存储格式的包
                compatOldConverter();

                if (mUpPkgImmidiately) {
                    replaceAllPrepared();
                }

                loadAllQp(mAssetSet);
                mAssetSet = null;

                restoreNetwork();
                QPLog.i(TAG, "restoreNetwork");

                checkAll();
            }
        });
    }

    @Deprecated
    private File getPackageFile(String projectId) {
        // Legacy layout: a package stored as a file named just by its project id, directly in the
        // base directory.
        return new File(QPIOUtils.baseDir.getAbsolutePath() + '/' + projectId);
    }

    @Deprecated
    private void compatOldConverter() {
        File old = new File(ApplicationUtil.getContext().getFilesDir().getParentFile(), "shared_prefs/reswizard_config.xml");
        if (!old.exists()) {
            QPLog.i(TAG, "NO OLD sharedMd5File to convert");
            return;
        }
        Context app = ApplicationUtil.getContext();
        SharedPreferences preferences = app.getSharedPreferences("reswizard_config", Context.MODE_PRIVATE);
        // getAll returns Map<String, ?>; the cast assumes every stored value is a String.
        Map<String, String> all = (Map<String, String>) preferences.getAll();
        // The store is cleared and its file deleted before any rename, so a failing rename cannot
        // make the conversion run again on the next start.
        preferences.edit().clear().commit();
        old.delete();

        if (all == null || all.isEmpty()) {
            QPLog.i(TAG, "NO OLD to convert");
            return;
        }
        QPLog.i(TAG, "has old version pkg , need to convert");
        File tmpFile;
        for (Map.Entry<String, String> pkgQPEntry : all.entrySet()) {
            String key = pkgQPEntry.getKey();
            tmpFile = getPackageFile(key + ".tmp");
            if (tmpFile.exists()) {
                File file = QPIOUtils.newPkgFile(key, pkgQPEntry.getValue(), "/Prepared");

                Utils.renameFile(tmpFile, file, String.format("Cannot rename %s to %s", tmpFile.getName(), file.getName()));
                QPLog.i(TAG, "convert " + tmpFile.getName() + " -> " + file.getName());
            }
            File oldFile = getPackageFile(key);
            if (oldFile.exists()) {
                File newFile = QPIOUtils.newPkgFile(key, pkgQPEntry.getValue(), "");

                Utils.renameFile(oldFile, newFile, String.format("Cannot rename %s to %s", oldFile.getName(), newFile.getName()));
                QPLog.i(TAG, "convert " + oldFile.getName() + " -> " + newFile.getName());
            }
        }
        File[] files = QPIOUtils.baseDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (QPIOUtils.isQPFile(f)) {
                    continue;
                }
                if (!"/Prepared".endsWith(f.getName())) {
                    FileUtil.deleteFileRecursive(f);
                    QPLog.i(TAG, "delete file: " + f.getName());
                }
            }
        }
    }

    /**
     * Promotes every recognised file in Prepared into the base directory and drops the file it
     * replaces. For example, if the base holds fileA for project p and Prepared holds fileB for p,
     * then fileB moves up and fileA is deleted. When both names are equal, nothing is deleted,
     * since the moved file now holds that name.
     */
    private void replaceAllPrepared() {
        File baseDir = QPIOUtils.baseDir;
        File pre = new File(baseDir, "/Prepared");
        if (pre.exists() && pre.isDirectory()) {
            // Built before any move, so it maps each project id to its previously active file. If
            // several base files share an id, the last one listed wins.
            Map<String, File> oldPkg = new HashMap<>();
            for (File f : baseDir.listFiles()) {
                String projectId = QPIOUtils.getProjectId(f.getName());
                if (projectId != null) {
                    oldPkg.put(projectId, f);
                }
            }
            for (File pending : pre.listFiles()) {
                String projectId = QPIOUtils.getProjectId(pending.getName());
                if (projectId == null) {
                    continue;
                }
                File tar = new File(baseDir, pending.getName());
                Utils.renameFile(pending, tar, "prepared " + pending.getName() + " move fail");
                QPLog.i(TAG, "prepared rename: " + pending.getName());
                File old = oldPkg.get(projectId);
                if (old != null && old.exists() && !old.getName().equals(pending.getName())) {
                    QPLog.i(TAG, "delete old file: " + old.getName());
                    Utils.deleteFile(old, "delete old file error : " + old.getName());
                } else {
                    QPLog.i(TAG, "no old file: " + projectId);
                }
            }
        }
    }

    /**
     * Reconciles the packages bundled as assets with those on disk and loads the result. An asset
     * wins when it is missing locally or has a higher version. If any package then has an unmet
     * dependency, everything falls back to the bundled asset set. The asset set must not be null.
     */
    private void loadAllQp(Set<String> assetSet) {
        StringBuilder stringBuilder = new StringBuilder("assetSet[ ");
        Map<String, com.obdetro.reswizard.core.model.Package> assetPkgs = new HashMap<>(assetSet.size());
        for (String path : assetSet) {
            com.obdetro.reswizard.core.model.Package aPackage = QPIOUtils.readQpFromAssets(path, path);
            if (aPackage == null) {
                continue;
            }
            aPackage.url = path;
            assetPkgs.put(aPackage.packageId, aPackage);

            stringBuilder.append(aPackage.packageId).append(": ").append(aPackage.version).append(", ");
        }
        QPLog.i(TAG, stringBuilder.append("]").toString());
        stringBuilder = new StringBuilder("localSet[ ");

        // Project id mapped to the parsed package and its resource map; this is the working set
        // that is finally loaded.
        Map<String, Pair<com.obdetro.reswizard.core.model.Package, Map<String, Resource>>> localSet = new HashMap<>(assetSet.size());
        File baseDir = QPIOUtils.baseDir;
        if (baseDir.isDirectory()) {
            for (File file : baseDir.listFiles()) {
                if (!file.isFile() || !QPIOUtils.isQPFile(file)) {
                    continue;
                }
                Map<String, Resource> resourceMap = new HashMap<>();
                com.obdetro.reswizard.core.model.Package aPackage = QPIOUtils.readQp(file, resourceMap, file.getName());
                // A file that cannot be parsed, or that yields no resources, is deleted so it is
                // not retried on the next start.
                if (aPackage == null || resourceMap.size() == 0) {
                    boolean delete = file.delete();
                    QPLog.e(TAG, "fake file :" + file.getName() + " delete:" + delete);
                    continue;
                }
                localSet.put(aPackage.packageId, new Pair<>(aPackage, resourceMap));
                stringBuilder.append(aPackage.packageId).append(": ").append(aPackage.version).append(", ");
            }
        }
        QPLog.i(TAG, stringBuilder.append("]").toString());

        {
            stringBuilder = new StringBuilder("canUseAsset[ ");
            Map<String, com.obdetro.reswizard.core.model.Package> canUseAssets = new HashMap<>();
            for (Map.Entry<String, com.obdetro.reswizard.core.model.Package> entry : assetPkgs.entrySet()) {
                Pair<com.obdetro.reswizard.core.model.Package, Map<String, Resource>> sEntry = localSet.get(entry.getKey());
                if (sEntry == null) {
                    canUseAssets.put(entry.getKey(), entry.getValue());
                    stringBuilder.append(entry.getValue().packageId).append(": ").append(entry.getValue().version).append(", ");
                } else if (sEntry.first == null || sEntry.first.version < entry.getValue().version) {
                    canUseAssets.put(entry.getKey(), entry.getValue());
                    stringBuilder.append(entry.getValue().packageId).append(": ").append(entry.getValue().version).append(", ");
                }
            }
            QPLog.i(TAG, stringBuilder.append("]").toString());

            for (com.obdetro.reswizard.core.model.Package aPackage : canUseAssets.values()) {
                File file = QPIOUtils.newPkgFile(aPackage, "");
                QPIOUtils.copyFromAssets(aPackage.url, file);
                QPLog.i(TAG, "copy asset to local " + aPackage.packageId + ":" + aPackage.version);

                Map<String, Resource> resourceMap = new HashMap<>();
                com.obdetro.reswizard.core.model.Package readPackage = QPIOUtils.readQp(file, resourceMap, "from assets " + file.getName());
                if (readPackage == null || resourceMap.size() == 0) {
                    file.delete();
                    QPLog.e(TAG, "copy from ASSET FAKE file :" + file.getName());
                    continue;
                }
                // put returns the superseded local pair, which is then passed to cleanQP.
                Pair<com.obdetro.reswizard.core.model.Package, Map<String, Resource>> remove = localSet.put(readPackage.packageId, new Pair<>(readPackage, resourceMap));
                if (remove != null) {
                    QPIOUtils.cleanQP(remove.first, "");
                }
            }

            // A dependency is unmet when the required project is absent or its version is below
            // minVersion. For example, A needs B with minVersion 4 while B is at version 3. The
            // first failure stops the scan.
            boolean notCorrect = false;
            for (Map.Entry<String, Pair<com.obdetro.reswizard.core.model.Package, Map<String, Resource>>> entry : localSet.entrySet()) {
                List<DepPackage> depPackages = entry.getValue().first.depPackages;
                if (depPackages == null) {
                    continue;
                }
                for (DepPackage depPackage : depPackages) {
                    Pair<com.obdetro.reswizard.core.model.Package, Map<String, Resource>> dep = localSet.get(depPackage.projectId);
                    if (dep == null || dep.first == null || dep.first.version < depPackage.minVersion) {
                        QPLog.e(TAG, "NO absolutely right, replace all with asserts bundle : " + entry.getKey() + " x-> " + depPackage.projectId);
                        notCorrect = true;
                        break;
                    }
                }
                if (notCorrect) {
                    break;
                }
            }

            // Fallback: every asset package not already copied is copied over its local
            // counterpart, even a newer one. Local packages with no asset counterpart are then
            // dropped. Dependencies are not checked again afterwards.
            if (notCorrect) {
                for (com.obdetro.reswizard.core.model.Package aPackage : assetPkgs.values()) {
                    if (canUseAssets.containsKey(aPackage.packageId)) {
                        continue;
                    }
                    File file = QPIOUtils.newPkgFile(aPackage, "");
                    QPIOUtils.copyFromAssets(aPackage.url, file);
                    QPLog.i(TAG, "copy asset to local " + aPackage.packageId + ":" + aPackage.version);
                    Map<String, Resource> resourceMap = new HashMap<>();
                    com.obdetro.reswizard.core.model.Package readPackage = QPIOUtils.readQp(file, resourceMap, "from assets " + file.getName());
                    if (readPackage == null || resourceMap.size() == 0) {
                        continue;
                    }
                    Pair<com.obdetro.reswizard.core.model.Package, Map<String, Resource>> remove = localSet.put(readPackage.packageId, new Pair<>(readPackage, resourceMap));
                    if (remove != null) {
                        QPIOUtils.cleanQP(remove.first, "");
                    }
                }

                // Keys are copied to an array so removing from localSet inside the loop does not
                // invalidate an iterator.
                String[] s = localSet.keySet().toArray(new String[0]);
                for (String key : s) {
                    if (assetPkgs.containsKey(key)) {
                        continue;
                    }
                    QPLog.i(TAG, "remove not in asset's local package :" + key);
                    Pair<com.obdetro.reswizard.core.model.Package, Map<String, Resource>> remove = localSet.remove(key);
                    if (remove != null) {
                        QPIOUtils.cleanQP(remove.first, "");
                    }
                }
            }
        }
        StringBuilder loadedPackage = new StringBuilder("loadedPackage[ ");
        for (Pair<com.obdetro.reswizard.core.model.Package, Map<String, Resource>> pair : localSet.values()) {
            QPIOUtils.loadPkg(pair.first, pair.second, false);
            loadedPackage.append(pair.first.packageId).append(": ").append(pair.first.version).append(", ");
        }
        QPLog.i(TAG, loadedPackage.append("]").toString());
    }

    private void checkAll() {
        // Snapshots the loaded packages. The runnable checks one package per task and then
        // re-posts itself, so other work such as resource lookups can interleave on the IO thread.
        final Queue<com.obdetro.reswizard.core.model.Package> checkQueue = new ArrayDeque<>(loadedPkg.values());
        QPLog.i(TAG, "start check all package");
        final Set<String> checked = new HashSet<>();
        QPIOUtils.post(new Runnable() {
            @Override
            public void run() {
                if (checkQueue.isEmpty()) {
                    // The cutoff is now minus 7 days (604,800,000 ms). The file names of the
                    // packages verified so far are passed to the cleanup together with it.
                    FileUtil.deleteFileRecursiveWithExpireTime(QPIOUtils.baseDir, System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L, checked, null);
                    // An empty base directory is removed by the cleanup too; it is made again so
                    // that the monitor watches it.
                    QPIOUtils.baseDir.mkdirs();
                    // These run only after every package has passed its check, so file watching
                    // and updates start on a verified state.
                    fileSecurityMonitor.startWatching();
                    mPackageUpdateManager.unfreeze();
                    mQPUpdater.init();
                } else {
                    com.obdetro.reswizard.core.model.Package poll = checkQueue.poll();
                    // On the first failed check the whole base directory is wiped and the app
                    // restarts, so the remaining packages are never checked.
                    if (!QPIOUtils.checkPkg(poll, "")) {
                        ShadowToast.show(Toast.makeText(ApplicationUtil.getContext(), "系统故障，重启中...", Toast.LENGTH_LONG));
                        FileUtil.deleteFileRecursive(QPIOUtils.baseDir);
                        AppUtils.restartApp(ApplicationUtil.getContext());
                    } else {
                        // Records the verified file name, built from the package id and md5, for
                        // the final cleanup.
                        checked.add(QPIOUtils.genFileName(poll.packageId, poll.md5));
                        QPIOUtils.post(this);
                    }
                }
            }
        });
    }

    /**
     * Returns null for an empty path, on the reswizard thread, for a URL that cannot be
     * normalised, or when no resource or owning package is found. Otherwise it blocks until the
     * latch opens and the posted lookup completes. An interrupted wait is only logged, and the
     * lookup still proceeds.
     */
    public InputStream getResource(String fullPath) {
        if (TextUtils.isEmpty(fullPath)) {
            return null;
        }

        // The lookup is posted to this same thread, so waiting on it here would never finish.
        if (QPIOUtils.isReswizardThread()) {
            return null;
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            QPLog.e(TAG, ErrorStackUtil.getCrashStack(e));
        }

        final String standardUrl = Utils.getUrlWithoutQuery(fullPath);
        if (standardUrl == null) {
            return null;
        }

        final SimpleSettableFuture<InputStream> future = new SimpleSettableFuture<>();
        QPIOUtils.post(new Runnable() {
            @Override
            public void run() {
                Resource resource = resourceMap.get(standardUrl);
                if (resource == null) {
                    future.set(null);
                    return;
                }

                // The redirector may map the resource's package id to another id. The URL is then
                // rewritten by replacing that id, and the redirected resource is used only if it
                // exists. Otherwise the original is kept and the miss is logged.
                String pkgId = mRedirector.transformPkgId(resource.hybridID);
                if (!resource.hybridID.equals(pkgId)) {
                    // Example: ".../pkgA/index.js" with hybridID pkgA redirected to pkgB becomes
                    // ".../pkgB/index.js". Every occurrence of the id is replaced.
                    String replaceUrl = standardUrl.replace(resource.hybridID, pkgId);
                    if (!standardUrl.equals(replaceUrl)) {
                        Resource replaceResource = resourceMap.get(replaceUrl);
                        if (replaceResource == null) {
                            QPLog.u(TAG, "ReswizardRedirectError: " + standardUrl + " -> " + replaceUrl);
                        } else {
                            QPLog.u(TAG, "ReswizardRedirect: " + standardUrl + " -> " + replaceUrl);
                            resource = replaceResource;
                        }
                    }
                }
                com.obdetro.reswizard.core.model.Package aPackage = loadedPkg.get(resource.hybridID);
                if (aPackage == null) {
                    future.set(null);
                    return;
                }
                // Counts reads of the package; getRNVersion increments it too.
                aPackage.isLoaded++;

                QPLog.i(TAG, String.format("Get resource: " + resource.fingerPrint()));
                future.set(resource.createInputStream());
            }
        });
        return future.getOrThrow();
    }

    public com.obdetro.reswizard.core.model.Package getPackageInfo(String projectId) {
        // Same lookup as getLoadedPackage but without the empty-id guard, done on the caller's
        // thread.
        return loadedPkg.get(projectId);
    }

    public void addOnPackageUpdateObserver(final OnPackageUpdateObserver onPackageUpdateObserver) {
        QUtil.shadowRun(new Runnable() {
            @Override
            public void run() {
                mPackageUpdateManager.addOnPackageUpdateObserver(onPackageUpdateObserver);
            }
        }, "AddOnPackageUpdateObserver");
    }

    public Map<String, com.obdetro.reswizard.core.model.Package> getAllDownloadedPackage() {
        return mPackageUpdateManager.getAllDownloaedPackage();
    }

    public Map<String, com.obdetro.reswizard.core.model.Package> getAllPreparedPackage() {
        return mPackageUpdateManager.getAllPreparedPackage();
    }

    public com.obdetro.reswizard.core.model.Package getPreparedPackage(String projectId) {
        if (TextUtils.isEmpty(projectId)) {
            return null;
        }
        return mPackageUpdateManager.getPreparedPackage(projectId);
    }

    public com.obdetro.reswizard.core.model.Package getLoadedPackage(String projectId) {
        if (TextUtils.isEmpty(projectId)) {
            return null;
        }
        return loadedPkg.get(projectId);
    }

    public Map<String, com.obdetro.reswizard.core.model.Package> getAllLoadedPackage() {
        // A read-only view, not a copy, so later changes to loadedPkg show through.
        return Collections.unmodifiableMap(loadedPkg);
    }

    public String getUpdateInfo() {
        return mPackageUpdateManager.getUpdateInfo();
    }

    public void checkUpdate() {
        QUtil.shadowRun(new Runnable() {
            @Override
            public void run() {
                mPackageUpdateManager.sendUpdateRequest();
            }
        }, "ResWizardCheckUpdate");
    }

    /**
     * 替换一个资源包
     */
    public boolean replaceSinglePackage(String projectId) {
        // An empty id returns false without consulting the update manager.
        if (TextUtils.isEmpty(projectId)) {
            return false;
        }
        return mPackageUpdateManager.replaceSinglePackage(projectId);
    }

    /**
     * 替换所有更新过的资源包
     */
    public void replaceAll() {
        mPackageUpdateManager.replaceAll();
    }

    /**
     * Opens the latch for every waiting and future getResource call; extra calls have no effect.
     * Calling it before startup loading finishes lets lookups run against partly filled maps.
     */
    public void restoreNetwork() {
        latch.countDown();
    }

    /**
     * Runs inline on the reswizard thread to avoid self-deadlock, and posts the work otherwise.
     * The "_android" suffix is added before redirection. A missing package fails the future, so
     * the caller gets an exception.
     * Only a runtimeVersion of exactly "0.63" selects RN63, and anything else falls back to RN30.
     */
    public RNVersion.Version getRNVersion(final String projectId) {
        final SimpleSettableFuture<RNVersion.Version> future = new SimpleSettableFuture<>();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Example: "home" becomes "home_android" before the redirector may map it
                // elsewhere.
                String transformedProjectId = mRedirector.transformPkgId(projectId + "_android");
                com.obdetro.reswizard.core.model.Package pkg = loadedPkg.get(transformedProjectId);
                if (pkg == null) {
                    future.setException(new IllegalStateException("找不到对应的离线包 " + projectId));
                    return;
                }
                pkg.isLoaded++;
                // The check is null-safe: a package without rnx metadata goes to the RN30 default.
                if (pkg.rnx != null && "0.63".equals(pkg.rnx.runtimeVersion)) {
                    Log.d("ResWizard", projectId + " use RN63: QPPackage found runtimeVersion");
                    future.set(RNVersion.Version.RN63);
                    return;
                }
                Log.d("ResWizard", projectId + " use RN30: Default");
                future.set(RNVersion.Version.RN30);
            }
        };
        if (QPIOUtils.isReswizardThread()) {
            run.run();
        } else {
            QPIOUtils.post(run);
        }
        return future.getOrThrow();
    }

    public void setReswizardRedirector(ReswizardRedirector.Redirector redirector) {
        mRedirector.setPackageReplacer(redirector);
    }

    /**
     * Builder read by init. By default updates are enabled, prepared packages are promoted at
     * startup, and cid and uid hold placeholder strings.
     */
    public static class ResSettings {
        private boolean mDisableUpdate;
        private String mUpdateUrl;
        private String mPid;
        private String mVid;
        private String mGid;
        private String mCid = "cid";
        private String mUid = "uid";
        private boolean mUpPkgImmidiately = true;
        /**
         * A set, so duplicate asset paths collapse to one entry.
         */
        private Set<String> mAssetSet = new HashSet<>();
        /**
         * Kept in insertion order with duplicates; init later appends its two internal observers
         * to this same list.
         */
        private List<OnPackageUpdateObserver> mOnPackageUpdateObservers = new ArrayList<>();

        public ResSettings setDisableUpdate(boolean disableUpdate) {
            mDisableUpdate = disableUpdate;
            return this;
        }

        public ResSettings setPid(String pid) {
            mPid = pid;
            return this;
        }

        public ResSettings setVid(String vid) {
            mVid = vid;
            return this;
        }

        public ResSettings setGid(String gid) {
            mGid = gid;
            return this;
        }

        public ResSettings setCid(String cid) {
            mCid = cid;
            return this;
        }

        public ResSettings setUid(String uid) {
            mUid = uid;
            return this;
        }

        public ResSettings setUpdateUrl(String updateUrl) {
            mUpdateUrl = updateUrl;
            return this;
        }

        public ResSettings addOnPackageUpdateObserver(OnPackageUpdateObserver onPackageUpdateObserver) {
            mOnPackageUpdateObservers.add(onPackageUpdateObserver);
            return this;
        }

        public ResSettings addAssetResource(String assetPath){
            mAssetSet.add(assetPath);
            return this;
        }

        /**
         * 启动时先将已准备好的包替换为最新包
         */
        public ResSettings setUpPkgImmidiately(boolean up) {
            mUpPkgImmidiately = up;
            return this;
        }

    }

}
