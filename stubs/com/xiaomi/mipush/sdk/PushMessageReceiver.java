// Stand-in for the Xiaomi MiPush SDK: the app's receiver of push messages and command results.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast with a "command" extra is a command result (MiPushCommandMessage); any other is a
 * message (MiPushMessage): ACTION_MESSAGE_ARRIVED a notification that arrived, ACTION_RECEIVE_MESSAGE
 * a pass-through message, or with the extra clicked=true a notification the user opened. For
 * example: adb shell am broadcast -a com.xiaomi.mipush.RECEIVE_MESSAGE -p com.garronix.school
 * --es title Hello --es content World
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("command")) {
            MiPushCommandMessage command = new MiPushCommandMessage(intent);
            if ("register".equals(command.getCommand())) {
                onReceiveRegisterResult(context, command);
            }
            onCommandResult(context, command);
        } else if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, new MiPushMessage(intent));
        } else if (intent.getBooleanExtra("clicked", false)) {
            onNotificationMessageClicked(context, new MiPushMessage(intent));
        } else {
            onReceivePassThroughMessage(context, new MiPushMessage(intent));
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
