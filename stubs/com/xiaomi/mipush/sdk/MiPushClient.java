// Stand-in for the Xiaomi MiPush SDK: the push client, keeping the registration, aliases, accounts and topics on the device and answering each command with a broadcast to the app's receiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * No push server is reached: registration gives a new id for the app id and key, and messages
 * come only from broadcasts (see PushMessageReceiver).
 */
public class MiPushClient {
    private static final String PREFS = "mipush_standin";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Fails (result 1) when the app id or key is empty. */
    public static void registerPush(Context context, String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            result(context, "register", 1, "empty app id or key");
            return;
        }
        String regId = getRegId(context);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("regId", regId).putString("appId", appId).apply();
        }
        result(context, "register", 0, null, regId);
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().clear().apply();
    }

    /** null until registered. */
    public static String getRegId(Context context) {
        return prefs(context).getString("regId", null);
    }

    public static void setAlias(Context context, String alias, String category) {
        change(context, "alias", "set-alias", alias, true);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        change(context, "alias", "unset-alias", alias, false);
    }

    public static void setUserAccount(Context context, String account, String category) {
        change(context, "account", "set-account", account, true);
    }

    public static void unsetUserAccount(Context context, String account, String category) {
        change(context, "account", "unset-account", account, false);
    }

    public static void subscribe(Context context, String topic, String category) {
        change(context, "topic", "subscribe-topic", topic, true);
    }

    public static void unsubscribe(Context context, String topic, String category) {
        change(context, "topic", "unsubscibe-topic", topic, false);
    }

    public static List<String> getAllAlias(Context context) {
        return new ArrayList<>(prefs(context).getStringSet("alias", new HashSet<String>()));
    }

    public static List<String> getAllUserAccount(Context context) {
        return new ArrayList<>(prefs(context).getStringSet("account", new HashSet<String>()));
    }

    public static List<String> getAllTopic(Context context) {
        return new ArrayList<>(prefs(context).getStringSet("topic", new HashSet<String>()));
    }

    /** Needs a registration (else result 1); the value is added to or removed from its set. */
    private static void change(Context context, String set, String command, String value, boolean add) {
        if (getRegId(context) == null) {
            result(context, command, 1, "not registered", value);
            return;
        }
        Set<String> values = new HashSet<>(prefs(context).getStringSet(set, new HashSet<String>()));
        if (add) {
            values.add(value);
        } else {
            values.remove(value);
        }
        prefs(context).edit().putStringSet(set, values).apply();
        result(context, command, 0, null, value);
    }

    private static void result(Context context, String command, long resultCode, String reason, String... arguments) {
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra("command", command)
                .putStringArrayListExtra("commandArguments", new ArrayList<>(Arrays.asList(arguments)))
                .putExtra("resultCode", resultCode)
                .putExtra("reason", reason));
    }
}
