/*
 * Registers five test handlers in TestBroadcastReceiver.sReceiverMap, one per command string. A
 * broadcast whose "cmd" extra matches one of them triggers a Java, native or ANR test crash
 * through Bugly, a direct CrashHandler.handleNativeCrash call, or a breakpad native crash. init
 * has to run before such broadcasts arrive, and calling it again replaces the earlier entries
 * under the same keys.
 */
package com.evsafen.sdk.errors.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;
import com.evsafen.sdk.errors.CrashHandler;

public class TestCrashProvider {
    public static void init() {
        TestBroadcastReceiver.sReceiverMap.put("java_crash", new TestBroadcastReceiver.TestReceiver() {
            @Override
            public void onReceive(Context context, String action, Intent intent, BroadcastReceiver receiver) {
                CrashReport.testJavaCrash();
            }
        });
        TestBroadcastReceiver.sReceiverMap.put("so_crash", new TestBroadcastReceiver.TestReceiver() {
            @Override
            public void onReceive(Context context, String action, Intent intent, BroadcastReceiver receiver) {
                CrashReport.testNativeCrash();
            }
        });

        TestBroadcastReceiver.sReceiverMap.put("anr_crash", new TestBroadcastReceiver.TestReceiver() {
            @Override
            public void onReceive(Context context, String action, Intent intent, BroadcastReceiver receiver) {
                CrashReport.testANRCrash();
            }
        });

        TestBroadcastReceiver.sReceiverMap.put("hand_callback", new TestBroadcastReceiver.TestReceiver() {
            @Override
            public void onReceive(Context context, String action, Intent intent, BroadcastReceiver receiver) {
                // Calls CrashHandler.handleNativeCrash directly with fixed sample arguments
                // instead of triggering a real crash.
                CrashHandler.handleNativeCrash("sample.user_test", "test");
            }
        });

        TestBroadcastReceiver.sReceiverMap.put("breakpad_crash", new TestBroadcastReceiver.TestReceiver() {
            @Override
            public void onReceive(Context context, String action, Intent intent, BroadcastReceiver receiver) {
                // The native crash is raised on a separate thread with a fixed name rather than on
                // the thread delivering the broadcast. That name is logged first.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("TestBroadcastReceiver", "current thread: " + Thread.currentThread().getName());
                        CrashHandler.testNativeCrash();
                    }
                }, "TestSoCrashThreadName").start();
            }
        });
    }
}
