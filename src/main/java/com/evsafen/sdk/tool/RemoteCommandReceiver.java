/*
 * Reads the pkg, uuid, command and args extras from a broadcast. It forwards them to the
 * registered listener only when pkg matches this app's package name, ignoring case, and the
 * command appears in the handler's list.
 */
package com.evsafen.sdk.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RemoteCommandReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,Intent intent) {

        String pkg = intent.getStringExtra("pkg");
        String uuid = intent.getStringExtra("uuid");
        String command = intent.getStringExtra("command");
        String args = intent.getStringExtra("args");

        // A broadcast without a pkg extra gives null, which never matches, so it is ignored.
        if (context.getPackageName().equalsIgnoreCase(pkg)) {
            if (RemoteCommandHandler.getInstance().checkInList(command)) {
                if (RemoteCommandHandler.getInstance().remoteCommandListener != null) {
                    RemoteCommandHandler.getInstance().remoteCommandListener.onCommandRecevie(command, uuid, args);
                }
            }
        }
    }
}
