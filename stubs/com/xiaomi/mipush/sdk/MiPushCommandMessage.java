// Stand-in for the Xiaomi MiPush SDK: the result of a command (register, set-alias, ...), read from the extras of the broadcast that delivers it.
package com.xiaomi.mipush.sdk;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Extras: command (string), commandArguments (string list), resultCode (long, 0 = success),
 * reason (string).
 */
public class MiPushCommandMessage {
    private final Intent intent;

    MiPushCommandMessage(Intent intent) {
        this.intent = intent;
    }

    public String getCommand() {
        return intent.getStringExtra("command");
    }

    public List<String> getCommandArguments() {
        List<String> arguments = intent.getStringArrayListExtra("commandArguments");
        return arguments == null ? new ArrayList<String>() : arguments;
    }

    public long getResultCode() {
        return intent.getLongExtra("resultCode", 0);
    }

    public String getReason() {
        return intent.getStringExtra("reason");
    }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + getCommand() + ", arguments=" + getCommandArguments()
                + ", resultCode=" + getResultCode() + ", reason=" + getReason() + "}";
    }
}
