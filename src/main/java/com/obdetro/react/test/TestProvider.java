/*
 * Registers five debug commands ("loadJs", "jsEnv", "serverEnv", "getIds", "reswizard") as
 * handlers in TestBroadcastReceiver's shared map, keyed by command name. Each handler reads Intent
 * extras and answers through the BroadcastReceiver's setResult, using code 0 for success and -1
 * for failure, with a bracketed tag in the message. "loadJs" downloads a script, loads it into a
 * running React context on the JS queue thread, and blocks until a shared future is set or the
 * timeout expires. "jsEnv" and "serverEnv" read or change per-project developer settings and
 * server build-type configs. The other two only report state. None of the commands exist until
 * init has run.
 */
package com.obdetro.react.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.facebook.react.ReactInstanceManager;
import com.facebook.rn30.react.common.futures.SimpleSettableFuture;
import com.obdetro.debugbutton.config.ConfigManager;
import com.obdetro.debugbutton.config.ConfigModel;
import com.obdetro.react.devsupport.InitEnvironment;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.RnxInitHelper;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.test.TestBroadcastReceiver;
import com.evsafen.sdk.recovery.URLCLog;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class TestProvider {
    /**
     * Only fills the map. Nothing is dispatched here, and the handlers are built fresh on every
     * call.
     */
    public static void init() {
        TestBroadcastReceiver.sReceiverMap.put("loadJs", new TestBroadcastReceiver.TestReceiver() {
            @Override
            public void onReceive(Context context, String cmd, Intent intent, final BroadcastReceiver broadcastReceiver) {
                String projectId = intent.getStringExtra("projectId");
                // A null projectId extra is passed straight to the lookup. Any project without a
                // live instance manager is answered with "[NO INIT]" before any network work.
                final ReactInstanceManager instanceManager = ReactHostManager.getInstance().getReactInstanceManager(projectId);
                if (instanceManager == null) {
                    broadcastReceiver.setResult(-1, "[NO INIT]:" + projectId, null);
                    return;
                }
                final String jsUrl = intent.getStringExtra("jsUrl");
                if (TextUtils.isEmpty(jsUrl)) {
                    broadcastReceiver.setResult(-1, "[URL EMPTY]", null);
                    return;
                }
                // The optional catJs text is appended after the downloaded script, so it runs in
                // the same load. A missing extra becomes "" so the concatenation never adds
                // "null".
                final String catJs = intent.getStringExtra("catJs") == null ? "" : intent.getStringExtra("catJs");
                // The timeout is in milliseconds and bounds the whole wait: download plus
                // JS-thread load. It defaults to 3000 when the extra is absent.
                int timeout = intent.getIntExtra("timeout", 3000);


                Log.i("TestProvider", String.format("cmd: %s projectId: %s timeout: %d jsUrl: %s catJs: %s", cmd, projectId, timeout, jsUrl, catJs));

                // Carries the outcome from whichever background thread finishes (OkHttp callback
                // or JS queue) back to the waiting onReceive thread.
                final SimpleSettableFuture<Pair<Integer, String>> future = new SimpleSettableFuture<>();

                // The request is enqueued asynchronously so that the thread below can wait with
                // its own timeout instead of blocking inside OkHttp.
                OkHttpClientProvider.getOkHttpClient().newCall(new Request.Builder().url(jsUrl).get().build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        future.set(new Pair<Integer, String>(-1, "[IO EXCEPTION]:" + e.getMessage()));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseBody body = response.body();
                        // The body is read fully before the status check so that it is closed on
                        // both the failure and success paths.
                        String script = body == null ? null : body.string();
                        if (body != null) {
                            body.close();
                        }
                        // A non-2xx response reports its code and message. Any body text that was
                        // read is discarded.
                        if (!response.isSuccessful()) {
                            future.set(new Pair<Integer, String>(-1, "[REQUEST FAIL]:" + response.code() + " " + response.message()));
                            return;
                        }
                        if (TextUtils.isEmpty(script)) {
                            future.set(new Pair<Integer, String>(-1, "[SCRIPT EMPTY]"));
                            return;
                        }
                        final String finalScript = script;
                        // Loading is posted to the JS queue thread. The future is set only after
                        // loadScriptFromString returns, so "SUCCESS" means the load call completed
                        // there.
                        instanceManager.getCurrentReactContext().runOnJSQueueThread(new Runnable() {
                            @Override
                            public void run() {
                                // jsUrl is passed as the source URL, so the loaded code is
                                // attributed to the downloaded address.
                                instanceManager.getCurrentReactContext().getCatalystInstance().loadScriptFromString(finalScript + catJs, jsUrl, false);
                                future.set(new Pair<Integer, String>(0, "SUCCESS"));
                            }
                        });
                    }
                });

                try {
                    // For example, with timeout 3000 and a download taking five seconds, this
                    // throws TimeoutException and the reply is "[TIMEOUT]:3000ms". The enqueued
                    // work still continues afterwards and may load the script later, but its
                    // result is no longer reported.
                    Pair<Integer, String> pair = future.get(timeout, TimeUnit.MILLISECONDS);
                    broadcastReceiver.setResult(pair.first, pair.second, null);
                } catch (TimeoutException e) {
                    broadcastReceiver.setResult(-1, "[TIMEOUT]:" + timeout + "ms", null);
                } catch (Exception e) {
                    // Covers every other failure of the wait, such as interruption, with the
                    // exception message in the reply.
                    broadcastReceiver.setResult(-1, "[EXCEPTION]:" + e.getMessage(), null);
                }
            }
        });

        TestBroadcastReceiver.sReceiverMap.put("jsEnv", new TestBroadcastReceiver.TestReceiver() {
            @Override
            public void onReceive(Context context, String cmd, Intent intent, BroadcastReceiver broadcastReceiver) {
                // projectId defaults to the main project and mode defaults to "read".
                String projectId = TestProvider.get(intent, "projectId", RnxInitHelper.mainProjectId);
                String mode = TestProvider.get(intent, "mode", "read");
                RNXDevSettingImpl devSetting = RNXDevSettingImpl.get(context, projectId);
                // Any mode other than "write" behaves like "read": the settings are reported
                // unchanged.
                switch (mode) {
                    case "read":
                        break;
                    case "write":
                        changeIfExist(devSetting, intent);
                        break;
                }
                // Always replies with code 0, echoing the mode and the settings as they stand
                // after any write.
                broadcastReceiver.setResult(0, String.format("[%s]:%s", mode, stringify(devSetting)), null);
            }

            // Labels in the output are the extra names accepted by changeIfExist, such as
            // "curModule" for the env and "debugFrame" for platform-from-server, so a reply shows
            // which key to send.
            private String stringify(RNXDeveloperSettings settings) {
                return "{projectId:" + settings.getProjectId() + ", curModule:" + settings.getEnv()
                        + ", betaBranch:" + settings.getBetaBranch()
                        + ", host:" + settings.getHost() + ", port:" + settings.getPort()
                        + ", debugInChrome:" + settings.isRemoteJSDebugEnabled()
                        + ", debugMode:" + settings.isJSDevModeEnabled()
                        + ", debugFrame:" + settings.isPlatformFromServer()
                        + "}";
            }

            // Each setting is overwritten only when its extra is present. Otherwise the current
            // value is passed back in as the default and written back unchanged.
            private void changeIfExist(RNXDeveloperSettings devSetting, Intent intent) {
                if (intent == null || devSetting == null) {
                    return;
                }

                devSetting.setHost(TestProvider.get(intent, "host", devSetting.getHost()));
                devSetting.setPort(TestProvider.get(intent, "port", devSetting.getPort()));
                devSetting.setBetaBranch(TestProvider.get(intent, "betaBranch", devSetting.getBetaBranch()));
                devSetting.setRemoteJSDebugEnabled(TestProvider.get(intent, "debugInChrome", devSetting.isRemoteJSDebugEnabled()));
                devSetting.setJSDevModeEnabled(TestProvider.get(intent, "debugMode", devSetting.isJSDevModeEnabled()));
                devSetting.setPlatformFromServer(TestProvider.get(intent, "debugFrame", devSetting.isPlatformFromServer()));
                // This unqualified get resolves to the InitEnvironment overload below, not to
                // TestProvider's string version.
                devSetting.setEnv(get(intent, "curModule", devSetting.getEnv()));
            }

            // Maps the exact strings "dev", "beta" and "release" to InitEnvironment values. Any
            // other value, including different case, keeps the current env.
            private InitEnvironment get(Intent intent, String name, InitEnvironment env) {
                String result = intent.getStringExtra(name);
                if (result == null) {
                    return env;
                }

                switch (result) {
                    case "dev":
                        return InitEnvironment.DEV;
                    case "beta":
                        return InitEnvironment.BETA;
                    case "release":
                        return InitEnvironment.RELEASE;
                }
                return env;
            }
        });

        TestBroadcastReceiver.sReceiverMap.put("serverEnv", new TestBroadcastReceiver.TestReceiver() {
            @Override
            public void onReceive(Context context, String cmd, Intent intent, BroadcastReceiver broadcastReceiver) {
                Map<String, ConfigModel> configMap = ConfigManager.getInstance().getConfigData();
                String projectId = get(intent, "projectId", RnxInitHelper.mainProjectId);

                // Configs are keyed by projectId. A project whose config has not been loaded gets
                // "[NO LOAD CONFIG]".
                ConfigModel config = configMap.get(projectId);
                if (config == null) {
                    broadcastReceiver.setResult(-1, "[NO LOAD CONFIG]:" + projectId, null);
                    return;
                }
                // Maps projectId to the selected build-type name. It is changed in place and then
                // persisted by the save calls below.
                Map<String, String> typeMap = ConfigManager.getInstance().getCurrentBuildTypeMap();
                String mode = get(intent, "mode", "read");
                switch (mode) {
                    case "read":
                        break;
                    case "select":
                        String name = intent.getStringExtra("env");
                        if (name == null) {
                            broadcastReceiver.setResult(-1, "[NO SELECT ENV]:" + projectId, null);
                            return;
                        }
                        // The name is not checked against the config. An unknown name is still
                        // selected and saved, and the final reply then shows an empty value list.
                        typeMap.put(projectId, name);
                        ConfigManager.getInstance().saveCurrentBuildType();
                        break;
                    case "modify":
                        String baseEnv = intent.getStringExtra("env");
                        if (baseEnv == null) {
                            broadcastReceiver.setResult(-1, "[NO SELECT ENV]:" + projectId, null);
                            return;
                        }
                        String newEnv = intent.getStringExtra("newEnv");
                        if (newEnv == null) {
                            broadcastReceiver.setResult(-1, "[NO NEW ENV]", null);
                            return;
                        }
                        // "modify" clones an existing build type: baseEnv must already exist in
                        // the config.
                        Map<String, String> baseMap = config.mBuildTypeNameAndValues.get(baseEnv);
                        if (baseMap == null) {
                            broadcastReceiver.setResult(-1, "[CONFIG NO ENV]:" + projectId, null);
                            return;
                        }
                        // A copy is made so that the kvs edits change only newEnv and leave
                        // baseEnv intact.
                        Map<String, String> cfgMap = new HashMap<>(baseMap);

                        // newEnv is added to the in-memory config before kvs are checked. It stays
                        // there even if the format check below rejects the request.
                        config.mBuildTypeNameAndValues.put(newEnv, cfgMap);

                        String[] kvs = intent.getStringArrayExtra("kvs");
                        // Without kvs, the plain copy is kept in memory only: it is neither
                        // selected nor saved, and the reply shows the still-current build type.
                        if (kvs == null) {
                            break;
                        }
                        // kvs must be flat key/value pairs. For example, {"host","a","port","80"}
                        // sets two keys, while three elements are rejected.
                        if (kvs.length % 2 == 1) {
                            broadcastReceiver.setResult(-1, "[FORMAT ERROR]: k1,v1,k2,v2,...", null);
                            return;
                        }
                        for (int i = 0; i < kvs.length; i += 2) {
                            cfgMap.put(kvs[i], kvs[i + 1]);
                        }

                        // Only a successful edit switches the project to newEnv and persists the
                        // custom config.
                        typeMap.put(projectId, newEnv);
                        ConfigManager.getInstance().saveCustomConfig(projectId, config);

                        break;
                }

                // The reply always reflects the build type currently selected in typeMap, whatever
                // mode ran.
                String env = typeMap.get(projectId);
                if (env == null) {
                    broadcastReceiver.setResult(-1, "[NO SELECT TYPE]:" + projectId, null);
                    return;
                }
                broadcastReceiver.setResult(0, String.format("[%s] %s %s:[%s]", mode, projectId, env, stringify(config.mBuildTypeNameAndValues.get(env))), null);
            }

            // Puts each entry on its own line with a trailing comma. A null map yields "".
            private String stringify(Map<String, String> map) {
                if (map == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> item : map.entrySet()) {
                    sb.append("\n");
                    sb.append(item.getKey());
                    sb.append(": ");
                    sb.append(item.getValue());
                    sb.append(",");
                }
                return sb.toString();
            }
        });

        TestBroadcastReceiver.sReceiverMap.put("getIds", new TestBroadcastReceiver.TestReceiver() {
            @Override
            public void onReceive(Context context, String cmd, Intent intent, BroadcastReceiver broadcastReceiver) {
                // Replies with the wrapped log JSON plus the "UUID" environment value under
                // "uuid".
                JSONObject jsonObject = URLCLog.getWrappedLog();
                URLCLog.put(jsonObject, "uuid", GlobalEnv.getEnvironment("UUID"));
                broadcastReceiver.setResult(0, jsonObject.toString(), null);
            }
        });

        TestBroadcastReceiver.sReceiverMap.put("reswizard", new TestBroadcastReceiver.TestReceiver() {
            @Override
            public void onReceive(Context context, String cmd, Intent intent, BroadcastReceiver broadcastReceiver) {
                // Reports packages in each of the three ResWizard states, plus which React
                // instances are alive.
                Map<String, Package> dl = ResWizard.getInstance().getAllDownloadedPackage();
                Map<String, Package> pre = ResWizard.getInstance().getAllPreparedPackage();
                Map<String, Package> ready = ResWizard.getInstance().getAllLoadedPackage();
                broadcastReceiver.setResult(0, String.format("{downloaded:%s,prepared:%s,ready:%s,alive:%s}", stringify(dl), stringify(pre), stringify(ready), alive()), null);
            }

            // A null or empty map is shown as "{}".
            private String stringify(Map<String, Package> pkgs) {
                if (pkgs == null || pkgs.isEmpty()) {
                    return "{}";
                }
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<String, Package> item : pkgs.entrySet()) {
                    Package pkg = item.getValue();
                    // Every "_android" substring is removed to get the project id, e.g.
                    // "home_android" becomes "home". That id is used for display and for the
                    // instance lookup below.
                    String projectId = item.getKey().replace("_android", "");
                    sb.append("\n");
                    sb.append(projectId);
                    sb.append(":");
                    sb.append(pkg.version);

                    ReactInstanceManager manager = ReactHostManager.getInstance().getReactInstanceManager(projectId);
                    // Appends "_loaded" when a React instance manager exists for the project, e.g.
                    // "home:<version>_loaded,".
                    sb.append(manager != null ? "_loaded," : ",");
                }
                sb.append("}");
                return sb.toString();
            }

            // Lists the project id of every instance manager in the host, or "[]" when there are
            // none.
            private String alive() {
                List<ReactInstanceManager> list = ReactHostManager.getInstance().getReactInstanceManagerList();
                if (list == null || list.isEmpty()) {
                    return "[]";
                }
                StringBuilder sb = new StringBuilder("[");
                for (ReactInstanceManager manager : list) {
                    sb.append("\n");
                    sb.append(manager.getProjectId());
                    sb.append(",");
                }
                sb.append("]");
                return sb.toString();
            }
        });
    }

    static boolean get(Intent intent, String name, boolean defaultValue) {
        // getBooleanExtra returns defaultValue when the extra is absent.
        return intent.getBooleanExtra(name, defaultValue);
    }

    static String get(Intent intent, String name, String defaultValue) {
        // Only a missing extra falls back to defaultValue. An empty string is returned as is.
        String result = intent.getStringExtra(name);
        return result == null ? defaultValue : result;
    }
}
