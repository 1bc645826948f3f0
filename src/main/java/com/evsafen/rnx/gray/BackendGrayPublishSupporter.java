/*
 * Fetches backend gray-release rules on a schedule and adds the resulting HTTP headers to outgoing
 * requests. A daemon Timer posts a JSON description of the device and its loaded packages, first
 * after 1 s and then every 5 min. A usable reply goes to loadNewConfig, which replaces the
 * in-memory rules and writes them to SharedPreferences. Any other outcome falls back to the stored
 * copy through readFromDiskIfNeed. Rules are applied in two places: a React Native networking
 * filter adds per-project headers taken from the package rules, and an OkHttp interceptor adds
 * app-wide headers when the app rule is switched on. Both paths call readFromDiskIfNeed first, so
 * stored rules are in effect before the first fetch has finished.
 */
package com.evsafen.rnx.gray;

import android.os.Build;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdetro.reswizard.core.QPLog;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.tool.ProjectIdHolder;
import com.obdetro.tool.RNNetworkingFilterManager;
import com.evsafen.GlobalEnv;
import com.evsafen.rnx.gray.model.AppBackendGrayInfo;
import com.evsafen.rnx.gray.model.BackendGrayInfo;
import com.evsafen.rnx.gray.model.BackendHeader;
import com.evsafen.rnx.gray.model.PkgAndVersion;
import com.evsafen.rnx.gray.model.PkgBackendGrayInfo;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.okhttp3.OkHttpClientFactory;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.ObjectMapperProvider;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.SharedPreferenceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BackendGrayPublishSupporter {
    private static final String TAG = "BackendGray";
    /**
     * Chosen once at class load from GlobalEnv.isProduct.
     */
    private static final String URL;
    private static final String KEY_PKG_SP = "key_pkg_gray_publish_supporter";
    private static final String KEY_APP_SP = "key_app_gray_publish_supporter";
    /**
     * Milliseconds before the first fetch; PERIOD is 300000 ms between later fetches.
     */
    private static final int DELAY = 1000;
    private static final int PERIOD = 5 * 60 * 1000;

    static {
        if (GlobalEnv.isProduct()) {
            URL = "https://api.example/app/version/backendGrayCheck";
        } else {
            URL = "http://api-test.example/app/version/backendGrayCheck";
        }
    }

    public void init() {

        // The true argument makes the timer thread a daemon thread.
        new Timer("AppPkgGrayRequest", true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    OkHttpClient httpClient = OkHttpClientProvider.getOkHttpClient();
                    // The request body is built from every package ResWizard currently has loaded,
                    // with upload type 0.
                    Response response = httpClient.newCall(new Request.Builder().url(URL)
                            .post(RequestBody.create(MediaType.parse("application/json"),
                                    createUpdateJson(ResWizard.getInstance().getAllLoadedPackage().values(),
                                            0, GlobalEnv.getPid(), GlobalEnv.getVid(),
                                            GidHelper.getLocalGid(), "cid", "uid")))
                            .build()
                    ).execute();
                    // Every failure path loads the stored config instead; this does nothing once
                    // any config has been read or received.
                    if (!response.isSuccessful()) {
                        readFromDiskIfNeed();
                        return;
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        readFromDiskIfNeed();
                        return;
                    }
                    String responseString = body.string();
                    if (responseString == null) {
                        body.close();
                        readFromDiskIfNeed();
                        return;
                    }
                    // A malformed reply throws here and is only logged by the catch below, with no
                    // disk fallback.
                    BackendGrayInfo grayInfo = ObjectMapperProvider.getObjectMapper()
                            .readValue(responseString, BackendGrayInfo.class);
                    body.close();

                    if (grayInfo == null) {
                        readFromDiskIfNeed();
                        return;
                    }

                    if (grayInfo.data == null) {
                        readFromDiskIfNeed();
                        return;
                    }

                    // Either part may be null; loadNewConfig then keeps the previous value for
                    // that part.
                    loadNewConfig(grayInfo.data.packageBackendGrayInfo, grayInfo.data.appBackendGrayInfo);
                } catch (Throwable e) {
                    Log.u(TAG, ErrorStackUtil.getCrashStack(e));
                }
            }
        }, DELAY, PERIOD);

        // Runs for React Native network requests and adds the headers listed for the request's
        // project id; it returns false on every path.
        RNNetworkingFilterManager.getInstance().addFilter(new RNNetworkingFilterManager.Filter() {
            @Override
            public boolean doFilter(ProjectIdHolder projectIdHolder, Request.Builder requestBuilder, Callback callback) {
                readFromDiskIfNeed();
                // The volatile field is read once into a local so that a concurrent replacement
                // cannot change the map during this lookup.
                Map<String, List<BackendHeader>> map = mHeaderMap;
                if (map == null) {
                    return false;
                }
                String projectId = projectIdHolder.getProjectId();
                List<BackendHeader> backendHeaders = map.get(projectId);
                if (backendHeaders == null) {
                    return false;
                }
                for (BackendHeader header : backendHeaders) {
                    // Null entries and entries with blank names are skipped; addHeader appends, so
                    // a header already on the request with the same name stays as well.
                    if (header == null || TextUtils.isEmpty(header.headerName)) {
                        continue;
                    }
                    requestBuilder.addHeader(header.headerName, header.headerValue);
                }
                return false;
            }
        });

        // Supplies a factory that rebuilds the shared OkHttp client with an interceptor for the
        // app-wide gray headers.
        OkHttpClientProvider.replaceOkHttpClient(new OkHttpClientFactory() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        readFromDiskIfNeed();
                        Request request = chain.request();
                        // The request passes through unchanged unless the app rule exists, is
                        // switched on and has a header list.
                        if (appGrayInfo == null
                                || !appGrayInfo.graySwitchOn
                                || appGrayInfo.headerList == null) {
                            return chain.proceed(request);
                        }

                        Request.Builder requestBuilder = request.newBuilder();
                        for (BackendHeader header : appGrayInfo.headerList) {
                            if (header == null || TextUtils.isEmpty(header.headerName)) {
                                continue;
                            }
                            requestBuilder.addHeader(header.headerName, header.headerValue);
                        }

                        return chain.proceed(requestBuilder.build());
                    }
                });
                OkHttpClient client = builder.build();
                return client;
            }
        });
    }

    /**
     * Turns a package id into the project-id key used by the filter; replace removes every
     * occurrence, e.g. "shop_android" becomes "shop".
     */
    private String getProjectId(String packageId) {
        return packageId.replace("_android", "");
    }

    /**
     * Always replaced as a whole map and never changed after it is built, so readers on other
     * threads only need the volatile read.
     */
    private volatile Map<String, List<BackendHeader>> mHeaderMap = null;
    /**
     * Written under mMapLock but read by the interceptor without it.
     */
    private AppBackendGrayInfo appGrayInfo = null;
    private PkgBackendGrayInfo pkgGrayInfo = null;
    private final Object mMapLock = new Object();
    /**
     * Becomes true once rules have come from the network or a disk read has been tried, so later
     * disk reads are skipped.
     */
    private volatile boolean readed = false;

    private void loadNewConfig(PkgBackendGrayInfo pkgBackendGrayInfo, AppBackendGrayInfo appBackendGrayInfo) {
        // Shares the lock with readFromDiskIfNeed; setting readed here stops a later disk read
        // from replacing rules just received from the network.
        synchronized (mMapLock) {
            if (pkgBackendGrayInfo != null) {
                mHeaderMap = pkgGrayInfoToMap(pkgBackendGrayInfo);
                pkgGrayInfo = pkgBackendGrayInfo;
            }

            if (appBackendGrayInfo != null) {
                appGrayInfo = appBackendGrayInfo;
            }
            readed = true;
        }

        // Persisted outside the lock with a synchronous write; a failure is only logged and the
        // in-memory rules stay in use.
        if (pkgBackendGrayInfo != null) {
            try {
                String pkgString = ObjectMapperProvider.getObjectMapper().writeValueAsString(pkgBackendGrayInfo);
                SharedPreferenceUtil.putPreferencesSync(KEY_PKG_SP, pkgString);
            } catch (Throwable e) {
                Log.u(TAG, ErrorStackUtil.getCrashStack(e));
            }

        }

        if (appBackendGrayInfo != null) {
            try {
                String appString = ObjectMapperProvider.getObjectMapper().writeValueAsString(appBackendGrayInfo);
                SharedPreferenceUtil.putPreferencesSync(KEY_APP_SP, appString);
            } catch (Throwable e) {
                Log.u(TAG, ErrorStackUtil.getCrashStack(e));
            }
        }
    }

    /**
     * Keeps only entries with a non-empty package id, a header list and the switch on; two
     * packages that map to the same project id, such as "shop_android" and "shop", share one key,
     * and the later entry wins.
     */
    private Map<String, List<BackendHeader>> pkgGrayInfoToMap(PkgBackendGrayInfo pkgBackendGrayInfo) {
        Map<String, List<BackendHeader>> map = new HashMap<>();
        if (pkgBackendGrayInfo != null
                && pkgBackendGrayInfo.packageGrayInfoList != null) {

            for (PkgBackendGrayInfo.GrayInfo info : pkgBackendGrayInfo.packageGrayInfoList) {
                if (TextUtils.isEmpty(info.packageId)
                        || info.headerList == null) {
                    continue;
                }
                if (info.graySwitchOn) {
                    String projectId = getProjectId(info.packageId);
                    map.put(projectId, info.headerList);
                }
            }
        }
        return map;
    }

    private void readFromDiskIfNeed() {
        // Lock-free fast path; the check is repeated under the lock because another thread may
        // have finished loading in between.
        if (readed) {
            return;
        }
        synchronized (mMapLock) {
            if (readed) {
                return;
            }
            // Set before reading, so a read that fails is not tried again.
            readed = true;

            ObjectMapper mapper = ObjectMapperProvider.getObjectMapper();
            try {
                // A null default means a missing key is skipped and the fields keep their current
                // values.
                String pkgString = SharedPreferenceUtil.getPreferences(KEY_PKG_SP, (String) null);
                if (pkgString != null) {
                    pkgGrayInfo = mapper.readValue(pkgString, PkgBackendGrayInfo.class);
                    mHeaderMap = pkgGrayInfoToMap(pkgGrayInfo);
                }
            } catch (Throwable e) {
                Log.u(TAG, ErrorStackUtil.getCrashStack(e));
            }

            try {
                String appString = SharedPreferenceUtil.getPreferences(KEY_APP_SP, (String) null);
                if (appString != null) {
                    appGrayInfo = mapper.readValue(appString, AppBackendGrayInfo.class);
                }
            } catch (Throwable e) {
                Log.u(TAG, ErrorStackUtil.getCrashStack(e));
            }
        }
    }

    /**
     * Builds the request body: null ids become empty strings, udid is added only when the
     * environment has one, and packageList is left out when there are no packages; if
     * serialization fails, an empty string is returned.
     */
    private String createUpdateJson(Collection<Package> packages, int uploadType,
                                    String pId, String vId, String gId, String cId, String uId) {

        Map<String, Object> jsonObject = new HashMap<>();
        jsonObject.put("type", uploadType);
        jsonObject.put("pid", pId == null ? "" : pId);
        jsonObject.put("vid", vId == null ? "" : vId);
        jsonObject.put("gid", gId == null ? "" : gId);
        jsonObject.put("cid", cId == null ? "" : cId);
        jsonObject.put("uid", uId == null ? "" : uId);
        jsonObject.put("cpuType", Build.BOARD);
        jsonObject.put("modelProduct", Build.MANUFACTURER);
        jsonObject.put("osVersion", Build.VERSION.RELEASE);
        jsonObject.put("deviceModel", Build.MODEL);
        if (GlobalEnv.getEnvironment("UDID") != null) {
            jsonObject.put("udid", GlobalEnv.getEnvironment("UDID"));
        }

        if (packages != null && packages.size() > 0) {
            List<PkgAndVersion> packageList = new ArrayList<>();
            for (Package pkg : packages) {
                String packageId = pkg.packageId;
                int version = pkg.version;
                // A package with an empty id is only logged and is still added to the list.
                if (TextUtils.isEmpty(packageId)) {
                    QPLog.e(TAG, "Incomplete available package info:" + pkg.packageId);
                }
                PkgAndVersion pkgAndVersion = new PkgAndVersion(packageId, version);
                packageList.add(pkgAndVersion);
            }
            jsonObject.put("packageList", packageList);
        }
        String result = "";
        try {
            result = ObjectMapperProvider.getObjectMapper().writeValueAsString(jsonObject);
        } catch (JsonProcessingException e) {
            QPLog.e(TAG, "Format update json error: " + e.getMessage());
        }
        return result;
    }

}
