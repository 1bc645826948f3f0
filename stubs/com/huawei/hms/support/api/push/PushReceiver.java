// Stand-in for Huawei HMS push 2.x: the app's receiver of what the push service delivers, read from the broadcast's action and extras.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * REGISTRATION carries the token (extra device_token), RECEIVE a message (extra msg, its text),
 * CLICK an opened notification, PUSH_STATE the connection state (extra push_state). For example:
 * adb shell am broadcast -a com.huawei.android.push.intent.RECEIVE -p com.garronix.school
 * --es msg '{"messageId":"m1"}'
 */
public abstract class PushReceiver extends BroadcastReceiver {
    /**
     * Only NOTIFICATION_OPENED is defined here; the HMS enum also has NOTIFICATION_CLICK_BTN and
     * PLUGINRSP.
     */
    public enum Event {
        NOTIFICATION_OPENED
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String action = String.valueOf(intent.getAction());
        if (action.equals("com.huawei.android.push.intent.REGISTRATION")) {
            onToken(context, intent.getStringExtra("device_token"));
        } else if (action.equals("com.huawei.android.push.intent.RECEIVE")) {
            String msg = intent.getStringExtra("msg");
            onPushMsg(context, (msg == null ? "" : msg).getBytes(), extras);
        } else if (action.equals("com.huawei.android.push.intent.CLICK")) {
            onEvent(context, Event.NOTIFICATION_OPENED, extras);
        } else if (action.equals("com.huawei.intent.action.PUSH_STATE")) {
            onPushState(context, intent.getBooleanExtra("push_state", false));
        }
    }

    public void onToken(Context context, String token) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
