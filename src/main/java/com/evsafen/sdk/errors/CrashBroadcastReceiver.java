package com.evsafen.sdk.errors;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;

public class CrashBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "CrashBroadcastReceiver";

    private static final String CRASH_ACTION = "com.garronix.action.CRASH_TEST";

    private static CrashBroadcastReceiver instance = new CrashBroadcastReceiver();

    public static CrashBroadcastReceiver getInstance() {
        return instance;
    }

    Handler handler;

    public void register() {
        handler = new Handler(Looper.getMainLooper());
        IntentFilter filter = new IntentFilter(CRASH_ACTION);
        // Sent by adb, so it must be exported (a must from Android 14 on); only a sender holding
        // DUMP, as the shell does, may send it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApplicationUtil.getContext().registerReceiver(this, filter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED);
        } else {
            ApplicationUtil.getContext().registerReceiver(this, filter, Manifest.permission.DUMP, null);
        }
        Log.i(LOG_TAG, "注册崩溃测试广播");
    }

    private CrashBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Deliberately crash on the main thread shortly after the test broadcast arrives
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int a = 1 / 0;
            }
        }, 500);
    }
}
