/*
 * Registers two broadcast receivers on the application context. One flips bridge logging for the
 * main project. The other writes the native modules of a given project's React instance as JSON to
 * a file. Each receiver reports its outcome through the broadcast result code and data, which the
 * sender of an ordered broadcast can read. Every init call registers another pair, so calling it
 * twice makes each action run twice.
 */
package com.obdetro.react.devsupport;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.RnxInitHelper;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.io.File;
import java.nio.charset.Charset;

import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONObject;

public class RNXLogReceiver {

    private static final String DEBUG_RNX_ENABLE_BRIDGE_LOG = "DEBUG_RNX_ENABLE_BRIDGE_LOG";
    private static final String DEBUG_RNX_PRINT_BRIDGE_MODULE = "DEBUG_RNX_PRINT_BRIDGE_MODULE";
    private static final String PROJECT_ID = "projectId";

    public static void init() {

        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Always acts on RnxInitHelper.mainProjectId and ignores extras; the reply reads
                // the state back after the toggle.
                RNXDevSettingImpl impl = RNXDevSettingImpl.get(ApplicationUtil.getContext(), RnxInitHelper.mainProjectId);
                impl.setCanPrintLog(!impl.isCanPrintLog());
                success(this, "Bridge Log " + (impl.isCanPrintLog() ? "开启" : "关闭"));
            }

        }, DEBUG_RNX_ENABLE_BRIDGE_LOG);

        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String id = extras.getString(PROJECT_ID);
                    // A missing id becomes an empty string, so the host check below runs with ""
                    // instead of null.
                    String projectId = id == null ? "" : id;
                    if (ReactHostManager.getInstance().hasCompleteReactHost(projectId)) {
                        BufferedSink bufferedSink = null;
                        try {

                            // 目标路径
                            File targetPath = new File("/sdcard/protocol.log");
                            // Okio.sink replaces any existing content of the file.
                            bufferedSink = Okio.buffer(Okio.sink(targetPath));
                            JSONObject modules = new JSONObject();
                            ReactContext reactContext = ReactHostManager.getInstance().getReactInstanceManager(projectId).getCurrentReactContext();
                            for (NativeModule module : reactContext.getCatalystInstance().getNativeModules()) {
                                // Keyed by module name, so if two modules share a name only the
                                // last class is kept.
                                modules.put(module.getName(), module.getClass().getName());
                            }
                            // Pretty-printed with four spaces per nesting level.
                            bufferedSink.writeString(modules.toString(4), Charset.forName("UTF-8"));
                            bufferedSink.flush();
                            success(this, "Bridge Modules输出到目录 " + targetPath.getAbsolutePath());
                        } catch (Exception ex) {
                            // Any failure, including a null React context or a file that cannot be
                            // opened, is reported back as a cancelled result.
                            error(this, "输出bridge module时报错： " + ErrorStackUtil.getCrashStack(ex));
                        } finally {
                            // Runs on both paths; closeQuietly accepts the null sink left when
                            // opening the file fails.
                            Util.closeQuietly(bufferedSink);
                        }
                    } else {
                        error(this, "无效的ProjectId");
                    }
                } else {
                    error(this, "需要输入ProjectId");
                }
            }
        }, DEBUG_RNX_PRINT_BRIDGE_MODULE);
    }

    /**
     * The actions are sent from adb, so the receivers are exported (a flag API 34 asks for).
     */
    private static void register(BroadcastReceiver receiver, String action) {
        // From Android O upward the three-argument overload receives the RECEIVER_EXPORTED flag;
        // older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApplicationUtil.getContext().registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_EXPORTED);
        } else {
            ApplicationUtil.getContext().registerReceiver(receiver, new IntentFilter(action));
        }
    }

    /**
     * Result code and data reach the sender only for ordered broadcasts, such as one sent with adb
     * am broadcast, which prints them.
     */
    private static void success(BroadcastReceiver receiver, String value) {
        receiver.setResultCode(Activity.RESULT_OK);
        receiver.setResultData(value);
    }

    private static void error(BroadcastReceiver receiver, String value) {
        receiver.setResultCode(Activity.RESULT_CANCELED);
        receiver.setResultData(value);
    }
}
