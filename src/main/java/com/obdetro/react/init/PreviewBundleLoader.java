/*
 * Preloads JavaScript bundles and their V8 code caches on background threads so that a later
 * caller can pick them up without reading them itself. Each read is held in a SimpleSettableFuture
 * stored in one shared map. startReadPlt and startReadBiz create the futures and fill them from a
 * new thread, and getPlt, getPltCodeCache, getBiz and getBizCodeCache block until the matching
 * future is set. A start call has to come before its get, or the get returns null at once.
 * startReadBiz also creates a per-project bridge-config future, and the code-cache observer checks
 * for that entry before it does any work.
 */
package com.obdetro.react.init;

import android.content.res.AssetManager;

import com.facebook.rn30.react.common.futures.SimpleSettableFuture;
import com.obdetro.react.v8executor.V8CodeCache;
import com.obdetro.reswizard.core.OnPackageUpdateObserver;
import com.obdetro.reswizard.core.QPIOUtils;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Resource;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.util.ErrorStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;
import com.evsafen.standardwormpex.initutils.QUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okio.BufferedSource;
import okio.Okio;

public class PreviewBundleLoader {
    private static final String TAG = "PreviewBundleLoader";
    /**
     * Single shared instance, and the constructor is private, so every caller works on the same
     * two maps.
     */
    public static final PreviewBundleLoader inst = new PreviewBundleLoader();

    private PreviewBundleLoader() {
    }

    /**
     * Holds one future per pending or finished read, keyed by KEY_PLAT, KEY_PLAT_CC, a project ID,
     * or a project ID plus KEY_CC, so project "shop" uses "shop" and "shop_code_cache". The map
     * object is also the lock that the start methods take.
     */
    private Map<String, SimpleSettableFuture<byte[]>> map = new ConcurrentHashMap<>();
    /**
     * Per-project futures for a bridge config string, created only by startReadBiz;
     * hasBridgeConfig reports whether an entry exists, not whether it is set.
     */
    private Map<String, SimpleSettableFuture<String>> bridgeConfigMap = new ConcurrentHashMap<>();

    public static final String BRIDGE_CONFIG = "__fbBatchedBridgeConfig";
    private static final String KEY_PLAT_CC = "rnx_plat_code_cache";
    public static final String KEY_PLAT = "rnx_plat";
    public static final String KEY_CC = "_code_cache";

    public interface FinishListener {
        void onFinished(byte[] script);
    }

    public void startReadPlt() {
        // The check and the puts hold one lock, so of two callers racing here only one starts a
        // read.
        synchronized (map) {
            // 注意已经启动了
            SimpleSettableFuture<byte[]> plt = map.get(KEY_PLAT);
            // A read still in progress is left alone. A finished one, even one that resolved to
            // null, is replaced by fresh futures and read again.
            if (plt != null && !plt.isDone()) return;
            SimpleSettableFuture<byte[]> pltCC = map.get(KEY_PLAT_CC);
            if (pltCC != null && !pltCC.isDone()) return;

            map.put(KEY_PLAT, new SimpleSettableFuture<byte[]>());
            map.put(KEY_PLAT_CC, new SimpleSettableFuture<byte[]>());
        }

        // The script is read and its future set before the code cache is looked up, all on one new
        // thread.
        HandlerProvider.newThreadRun(new Runnable() {
            @Override
            public void run() {
                SimpleSettableFuture<byte[]> plt = map.get(KEY_PLAT);
                SimpleSettableFuture<byte[]> pltCC = map.get(KEY_PLAT_CC);
                QUtil.traceBegin("readPlatform");
                AssetManager am = ApplicationUtil.getApplication().getAssets();
                BufferedSource source = null;
                try {
                    source = Okio.buffer(Okio.source(am.open(RNXJSBundleLoader.PLATFORM_ASSETS_URL)));
                    byte[] script = source.readByteArray();
                    plt.set(script);
                } catch (IOException e) {
                    // A missing or unreadable asset resolves the future to null, so getPlt returns
                    // instead of waiting forever.
                    plt.set(null);
                } finally {
                    // cleanup
                    if (source != null) {
                        try {
                            source.close();
                        } catch (IOException ignored) {
                        }
                    }
                    QUtil.traceEnd();
                }
                QUtil.traceBegin("readPlatCodeCache");
                // The code cache is fetched even when the script read failed.
                pltCC.set(V8CodeCache.getPlatformCodeCache("0"));
                QUtil.traceEnd();
            }
        });
    }

    /**
     * Registers a package-update observer that, when a package is newly prepared for a project
     * that was preloaded, finds and reads its business bundle from the prepared package files.
     */
    public void observerUpdateForCodeCache() {
        ResWizard.getInstance().addOnPackageUpdateObserver(new OnPackageUpdateObserver() {
            @Override
            public String getName() {
                return "CodeCache";
            }

            @Override
            public void onPrepareSuccess(final com.obdetro.reswizard.core.model.Package pkg) {
                // replace removes every "_android" in the ID, so "shop_android" gives "shop".
                final String projectID = pkg.packageId.replace("_android", "");
                // Only projects that went through startReadBiz have a bridge-config entry, so for
                // any other project the callback stops here.
                if (!PreviewBundleLoader.inst.hasBridgeConfig(projectID)) {
                    Log.u(TAG, "no_live_js_engine_no_need_generate_code_cache: " + projectID);
                    return;
                }

                File path = QPIOUtils.newPkgFile(pkg, "/Prepared");
                HashMap<String, Resource> resourceMap = new HashMap<>();
                // Fills resourceMap with the resources found under the package's Prepared
                // directory.
                QPIOUtils.readQp(path, resourceMap, "codeCache");

                String url = String.format(RNXJSBundleLoader.RELEASE_BIZ, projectID, GlobalEnv.getPid(), GlobalEnv.getVid());
                String key = url.substring(url.indexOf("//") + 2, url.indexOf("?"));
                Resource resource = resourceMap.get(key);
                if (resource == null) {
                    Log.u(TAG, "no_resource: " + url);
                    return;
                }

                BufferedSource source = null;

                byte[] script = null;
                InputStream inputStream = resource.createInputStream();
                if (inputStream == null){
                    Log.u(TAG, "create_input_stream_fail: " + projectID);
                    return;
                }

                // A read failure is only logged; script stays null and the null check below ends
                // the callback.
                try {
                    source = Okio.buffer(Okio.source(inputStream));
                    script = source.readByteArray();
                } catch (IOException e) {
                    android.util.Log.e(TAG, ErrorStackUtil.getCrashStack(e));
                } finally {
                    // cleanup
                    if (source != null) {
                        try {
                            source.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

                if (script == null){
                    Log.u(TAG, "read_script_fail: " + projectID);
                    return;
                }

                final int version = pkg.version;
                final int count = script.length;
            }
        });
    }

    /**
     * Blocks until the platform read started by startReadPlt finishes. Returns null if no read was
     * ever started or if the asset could not be read.
     */
    public byte[] getPlt() {
        QUtil.traceBegin("getPlatform");

        SimpleSettableFuture<byte[]> future = map.get(KEY_PLAT);
        byte[] result = future == null ? null : future.getOrThrow();

        // Logs the byte count, or -1 for null.
        android.util.Log.i(TAG, "get_platform: " + (result == null ? -1 : result.length));
        QUtil.traceEnd();

        return result;
    }

    /**
     * Same as getPlt, but for the platform code-cache future.
     */
    public byte[] getPltCodeCache() {
        QUtil.traceBegin("getPlatformCodeCache");

        SimpleSettableFuture<byte[]> future = map.get(KEY_PLAT_CC);
        byte[] result = future == null ? null : future.getOrThrow();

        android.util.Log.i(TAG, "get_platform_code_cache: " + (result == null ? -1 : result.length));
        QUtil.traceEnd();

        return result;
    }

    /**
     * Starts reading a project's business bundle and its code cache, using the same
     * skip-if-pending rule as startReadPlt, and opens a bridge-config future that setBridgeConfig
     * can fill.
     */
    public void startReadBiz(final String projectID) {
        synchronized (map) {
            // 注意已经启动了
            SimpleSettableFuture<byte[]> bizScript = map.get(projectID);
            if (bizScript != null && !bizScript.isDone()) return;
            SimpleSettableFuture<byte[]> bizCodeCache = map.get(projectID + KEY_CC);
            if (bizCodeCache != null && !bizCodeCache.isDone()) return;

            map.put(projectID, new SimpleSettableFuture<byte[]>());
            map.put(projectID + KEY_CC, new SimpleSettableFuture<byte[]>());
            // Each time a read actually starts, a new unset bridge-config future replaces any
            // earlier one.
            bridgeConfigMap.put(projectID, new SimpleSettableFuture<String>());
        }

        HandlerProvider.newThreadRun(new Runnable() {
            @Override
            public void run() {
                SimpleSettableFuture<byte[]> biz = map.get(projectID);
                SimpleSettableFuture<byte[]> bizCC = map.get(projectID + KEY_CC);
                QUtil.traceBegin("readBiz");
                // The bundle is fetched through ResWizard by its release URL, built from the
                // project ID, pid and vid.
                String url = String.format(RNXJSBundleLoader.RELEASE_BIZ, projectID, GlobalEnv.getPid(), GlobalEnv.getVid());
                InputStream inputStream = ResWizard.getInstance().getResource(url);
                // When there is no resource, both futures resolve to null so that getBiz and
                // getBizCodeCache return instead of waiting.
                if (inputStream == null) {
                    biz.set(null);
                    bizCC.set(null);
                    QUtil.traceEnd();
                    return;
                }

                BufferedSource source = null;
                try {
                    source = Okio.buffer(Okio.source(inputStream));
                    byte[] script = source.readByteArray();
                    biz.set(script);
                } catch (IOException e) {
                    biz.set(null);
                } finally {
                    // cleanup
                    if (source != null) {
                        try {
                            source.close();
                        } catch (IOException ignored) {
                        }
                    }
                    QUtil.traceEnd();
                }
                QUtil.traceBegin("readBizCodeCache");
                // The code cache is looked up by project and by the version of the loaded package;
                // if no package is loaded, the cache future is set to null.
                final com.obdetro.reswizard.core.model.Package pkg = ResWizard.getInstance().getLoadedPackage(projectID + "_android");
                if (pkg == null) {
                    bizCC.set(null);
                } else {
                    int version = pkg.version;
                    byte[] codeCache = V8CodeCache.getBizCodeCache(projectID, version);
                    bizCC.set(codeCache);
                }
                QUtil.traceEnd();
            }
        });
    }

    /**
     * Blocks until the script read for projectID finishes. Returns null if no read was started,
     * the resource was missing, or the read failed.
     */
    public byte[] getBiz(String projectID) {
        QUtil.traceBegin("getBiz");

        SimpleSettableFuture<byte[]> future = map.get(projectID);
        byte[] result = future == null ? null : future.getOrThrow();

        android.util.Log.i(TAG, "get_biz: " + (result == null ? -1 : result.length));
        QUtil.traceEnd();

        return result;
    }

    /**
     * Code-cache counterpart of getBiz, using the key projectID + KEY_CC.
     */
    public byte[] getBizCodeCache(String projectID) {
        QUtil.traceBegin("getBizCodeCache");

        SimpleSettableFuture<byte[]> future = map.get(projectID + KEY_CC);
        byte[] result = future == null ? null : future.getOrThrow();

        android.util.Log.i(TAG, "get_biz_code_cache: " + (result == null ? -1 : result.length));
        QUtil.traceEnd();

        return result;
    }

    /**
     * Drops the script and code-cache futures, so later gets return null at once. The
     * bridge-config entry stays, so hasBridgeConfig still reports true.
     */
    public void clean(String projectID) {
        map.remove(projectID);
        map.remove(projectID + KEY_CC);
    }

    /**
     * Sets the project's bridge config only once. The call is ignored when startReadBiz never ran
     * for the project or when the future is already done.
     */
    public void setBridgeConfig(String projectID, String bridgeIniterStr) {
        SimpleSettableFuture<String> bridgeConfig = bridgeConfigMap.get(projectID);
        if (bridgeConfig != null && !bridgeConfig.isDone()) {
            bridgeConfig.set(bridgeIniterStr);
        }
    }

    public boolean hasBridgeConfig(String projectID) {
        return bridgeConfigMap.containsKey(projectID);
    }
}
