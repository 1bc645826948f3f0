/*
 * Receives callbacks from the Huawei HMS push SDK and forwards them to HWPushManager.dispatcher.
 * Events and pass-through messages both go through buildMessage, which merges a notification id
 * and JSON extras into one PushMessage. A new token is forwarded both as a plain string and as a
 * PushInfo tagged with the HW_PUSH channel. The receiver keeps no state between callbacks.
 */
package com.evsafen.sdk.push.hwpush;

import android.content.Context;
import android.os.Bundle;

import com.garronix.c.PushInfo;
import com.huawei.hms.support.api.push.PushReceiver;
import com.evsafen.sdk.utils.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HMS SDK PushReceiver
 */
public class HWPushReceiver extends PushReceiver {
    public static final String LOG_TAG = "HWPushReceiver";

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);
        Log.d(LOG_TAG, String.format(Locale.CHINA, "onEvent event: %s extras: %s", event.toString(), extras.toString()));

        // Events carry no payload bytes, so only the bundle feeds the message.
        HWPushManager.dispatcher.onEvent(buildMessage(extras, null));
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        Log.d(LOG_TAG, String.format(Locale.CHINA, "onPushMsg msgBytes: %s extras: %s", msg.length, bundle.toString()));
        // The payload bytes are decoded with the platform default charset and parsed after the
        // bundle extras, so payload keys win over bundle keys.
        HWPushManager.dispatcher.onMessage(buildMessage(bundle, new String(msg)));
        return super.onPushMsg(context, msg, bundle);
    }

    @Override
    public void onPushState(Context context, boolean state) {
        super.onPushState(context, state);
        Log.d(LOG_TAG, String.format(Locale.CHINA, "onPushState pushState: %s", state));
    }

    @Override
    public void onToken(Context context, String token) {
        super.onToken(context, token);
        Log.d(LOG_TAG, String.format(Locale.CHINA, "onToken token: %s", token));
        HWPushManager.dispatcher.onToken(token);
        PushInfo pushInfo = new PushInfo();
        pushInfo.setChannel("HW_PUSH");
        // The token is stored under key_regid, alongside the plain string already sent to onToken.
        pushInfo.put("key_regid", token);
        HWPushManager.dispatcher.onTokenInfo(pushInfo);
    }

    /**
     * Fills the map in a fixed order: notifyId, then the bundle's pushMsg JSON, then msg. A later
     * key replaces an earlier one, so a payload field named notifyId or messageId overrides.
     * messageId is read from the merged map and is null if no source supplied it.
     */
    private com.garronix.c.PushMessage buildMessage(Bundle extras, String msg) {
        com.garronix.c.PushMessage pushMessage = new com.garronix.c.PushMessage();
        Map<String, String> extraParams = new HashMap<>();
        if (extras != null) {
            int notifyId = extras.getInt("pushNotifyId", 0);
            // getInt returns 0 when the key is missing, so a zero id counts as absent and is not
            // recorded.
            if (notifyId != 0) {
                pushMessage.setNotifyId(notifyId);
                extraParams.put("notifyId", notifyId + "");
            }

            String bundleExtras = extras.getString("pushMsg");
            parseJsonExtras(extraParams, bundleExtras);
        }
        parseJsonExtras(extraParams, msg);
        pushMessage.setExtras(extraParams);
        pushMessage.setMessageId(extraParams.get("messageId"));

        return pushMessage;
    }

    private void parseJsonExtras(Map<String, String> map, String msgJsonStr) {
        if (msgJsonStr == null) {
            return;
        }

        if (map == null) {
            return;
        }

        try {
            // A JSON array of objects is tried first: for example, [{"a":1},{"b":2}] yields a="1"
            // and b="2". A plain object such as {"messageId":"m1"} fails here and is parsed by the
            // fallback below.
            JSONArray jsonArray = new JSONArray(msgJsonStr);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator<String> keyIterator = jsonObject.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    String fieldValue = jsonObject.getString(key);
                    map.put(key, fieldValue);
                }
            }
        } catch (JSONException e) {
            Log.d(LOG_TAG, "not json array", e);
            try {
                JSONObject jsonObject = new JSONObject(msgJsonStr);
                Iterator<String> keyIterator = jsonObject.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    String fieldValue = jsonObject.getString(key);
                    map.put(key, fieldValue);
                }
            } catch (JSONException e1) {
                // If the input is neither form, the failure is only logged, and any entries
                // already added from the array stay in the map.
                Log.d(LOG_TAG, "not json object", e1);
            }
        }
    }
}
