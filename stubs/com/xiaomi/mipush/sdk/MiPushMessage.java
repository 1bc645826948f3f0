// Stand-in for the Xiaomi MiPush SDK: a push message, read from the extras of the broadcast that delivers it.
package com.xiaomi.mipush.sdk;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Extras: messageId, title, description, content, alias, category (strings), messageType,
 * notifyId, notifyType (ints), extra (a Bundle of strings).
 */
public class MiPushMessage {
    private final Intent intent;

    MiPushMessage(Intent intent) {
        this.intent = intent;
    }

    public String getMessageId() {
        return intent.getStringExtra("messageId");
    }

    public String getTitle() {
        return intent.getStringExtra("title");
    }

    public String getDescription() {
        return intent.getStringExtra("description");
    }

    public String getContent() {
        return intent.getStringExtra("content");
    }

    public String getAlias() {
        return intent.getStringExtra("alias");
    }

    public String getCategory() {
        return intent.getStringExtra("category");
    }

    public int getMessageType() {
        return intent.getIntExtra("messageType", 0);
    }

    public int getNotifyId() {
        return intent.getIntExtra("notifyId", 0);
    }

    public int getNotifyType() {
        return intent.getIntExtra("notifyType", 0);
    }

    /** A notification (arrived or clicked), not a pass-through message. */
    public boolean isNotified() {
        return PushMessageReceiver.ACTION_MESSAGE_ARRIVED.equals(intent.getAction()) || intent.getBooleanExtra("clicked", false);
    }

    public boolean isArrivedMessage() {
        return PushMessageReceiver.ACTION_MESSAGE_ARRIVED.equals(intent.getAction());
    }

    public Map<String, String> getExtra() {
        Map<String, String> extra = new HashMap<>();
        Bundle bundle = intent.getBundleExtra("extra");
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extra.put(key, String.valueOf(bundle.get(key)));
            }
        }
        return extra;
    }

    @Override
    public String toString() {
        return "MiPushMessage{messageId=" + getMessageId() + ", title=" + getTitle() + ", content=" + getContent() + ", extra=" + getExtra() + "}";
    }
}
