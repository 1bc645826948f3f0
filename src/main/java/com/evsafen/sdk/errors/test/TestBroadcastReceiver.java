/*
 * Dispatches test broadcasts by their "cmd" extra. A handler registered in sReceiverMap under that
 * command gets the call. When none matches, including when the extra is absent, every listener in
 * sReceiverList is called instead, with the command possibly null. Both collections are
 * concurrent, so handlers can be added from other threads while a broadcast is being delivered.
 */
package com.evsafen.sdk.errors.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 测试用 BroadcastReceiver
 */
public class TestBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "TestBroadcastReceiver";
    public static final Map<String, TestReceiver> sReceiverMap = new ConcurrentHashMap<>();
    public static final List<TestReceiver> sReceiverList = new CopyOnWriteArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("cmd");
        TestReceiver receiver = action == null ? null : sReceiverMap.get(action);
        Log.i(TAG, "onReceived cmd: " + action + " " + (receiver == null ? "NO receiver" : receiver.toString()));
        if (receiver != null) {
            receiver.onReceive(context, action, intent, this);
        } else {
            for (TestReceiver neverReceiver : sReceiverList) {
                neverReceiver.onReceive(context, action, intent, this);
            }
        }
    }

    public interface TestReceiver {
        void onReceive(Context context, String action, Intent intent, BroadcastReceiver receiver);
    }
}
