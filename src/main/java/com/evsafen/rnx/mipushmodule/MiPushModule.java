/*
 * Exposes MiPush operations to JS as the RNXMiPushManager native module. Commands that change
 * registration, aliases, accounts or topics are wrapped with the calling project's id and queued.
 * Only the queue head is started, and MiNotifyJs starts the next one after each command result.
 * Query methods read local SDK state and reply at once with an onMiCommandResult event holding
 * commandType, result and data.
 */
package com.evsafen.rnx.mipushmodule;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.EventUtils;
import com.evsafen.sdk.push.mipush.MiPushIniter;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * 小米推送
 */
public class MiPushModule extends ReactContextBaseJavaModule {

    public MiPushModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXMiPushManager";
    }

    @ReactMethod
    public void registerMiPush() {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.registerPush(getReactApplicationContext(), MiPushIniter.getAppId(), MiPushIniter.getAppKey());
                // Report an already known regId directly
                final String regId = MiPushClient.getRegId(getReactApplicationContext());
                // Same reply shape as the success case in onCommandResult, sent to this module's
                // project; an empty regId leaves reporting to the SDK callback alone.
                if (!TextUtils.isEmpty(regId)) {
                    WritableMap response = Arguments.createMap();
                    response.putString("commandType", "register");
                    response.putBoolean("result", true);
                    Log.e("RegId from self check", "" + regId);
                    WritableMap data = Arguments.createMap();
                    data.putString("register", regId);
                    response.putMap("data", data);
                    EventUtils.sendEventByProjectId(ApplicationUtil.getContext(),
                            getReactApplicationContext().getProjectId(), "onMiCommandResult", response);
                }
            }
        });

    }

    @ReactMethod
    public void unregisterMiPush() {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.unregisterPush(getReactApplicationContext());
            }
        });
    }

    @ReactMethod
    public void setAlias(final String alias) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.setAlias(getReactApplicationContext(), alias, null);
            }
        });
    }

    @ReactMethod
    public void unsetAlias(final String alias) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.unsetAlias(getReactApplicationContext(), alias, null);
            }
        });
    }

    @ReactMethod
    public void setAccount(final String account) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.setUserAccount(getReactApplicationContext(), account, null);
            }
        });
    }

    @ReactMethod
    public void unsetAccount(final String account) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.unsetUserAccount(getReactApplicationContext(), account, null);
            }
        });
    }

    @ReactMethod
    public void subscribeTopic(final String topic) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.subscribe(getReactApplicationContext(), topic, null);
            }
        });
    }

    @ReactMethod
    public void unsubscribeTopic(final String topic) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.unsubscribe(getReactApplicationContext(), topic, null);
            }
        });
    }

    @ReactMethod
    public void getAllAlias() {
        // Each getAll method turns the SDK list into a JS array and replies synchronously, without
        // going through the command queue.
        WritableArray array = Arguments.fromJavaArgs(MiPushClient.getAllAlias(getReactApplicationContext()).toArray());
        sendCommandEvent("getAllAlias", array);
    }

    @ReactMethod
    public void getAllAccounts() {
        WritableArray array = Arguments.fromJavaArgs(MiPushClient.getAllUserAccount(getReactApplicationContext())
                .toArray());
        sendCommandEvent("getAllAccounts", array);
    }

    @ReactMethod
    public void getAllTopics() {
        WritableArray array = Arguments.fromJavaArgs(MiPushClient.getAllTopic(getReactApplicationContext()).toArray());
        sendCommandEvent("getAllTopics", array);
    }

    @ReactMethod
    public void getRegId() {
        String regId = MiPushClient.getRegId(getReactApplicationContext());
        // A null regId is sent as "", so data.getRegId is always a string.
        if (regId == null) {
            regId = "";
        }
        sendCommandEvent("getRegId", regId);
    }

    /**
     * content decides the data field: a WritableArray uses putArray and a String uses putString,
     * while any other type leaves data empty. For example, getRegId sends {commandType:
     * "getRegId", result: true, data: {getRegId: "..."}}.
     */
    private void sendCommandEvent(String type, Object content) {
        WritableMap response = Arguments.createMap();
        response.putString("commandType", type);
        response.putBoolean("result", true);

        WritableMap data = Arguments.createMap();
        if (content instanceof WritableArray) {
            data.putArray(type, (WritableArray) content);
        } else if (content instanceof String) {
            data.putString(type, (String) content);
        }

        response.putMap("data", data);
        EventUtils.sendEventByProjectId(getCurrentActivity(), getReactApplicationContext().getProjectId(),
                "onMiCommandResult",
                response);
    }

    /**
     * Adds the new call at the tail, then executes the head. With an empty queue the head is the
     * new call; if the head has already started, execute returns and the new call waits for the
     * next command result.
     */
    private void offerAndPeek(Runnable runnable) {
        MiPushCommandQueueHelper.getPendingCalls().offer(getCommandCall(runnable));
        MiPushCommandQueueHelper.getPendingCalls().peek().execute();
    }

    /**
     * Tags the call with this context's projectId, which onCommandResult later uses as the reply's
     * destination.
     */
    private MiPushCommandQueueHelper.CommandCall getCommandCall(Runnable runnable) {
        final MiPushCommandQueueHelper.CommandCall commandCall = new MiPushCommandQueueHelper.CommandCall(
                getReactApplicationContext().getProjectId(), runnable);

        return commandCall;
    }
}
