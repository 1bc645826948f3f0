/*
 * Exposes MiPush client operations to JavaScript. Operations that change state are wrapped in
 * CommandQueue calls tagged with the calling project's id, and their outcome reaches JS later
 * through MiPushMessageReceiver.onCommandResult. Query operations read the SDK directly and emit
 * their answer at once as an onMiCommandResult event of the same shape.
 */
package com.obdetro.react.modules.push;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.EventSender;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * 封装小米push的jssdk命令到java;
 * java命令通过onCommandResult推送回来.
 * <p>
 * 注意："setAcceptTime"设置接收通知的时间段，未封装进来
 */
public class MiPushModule extends ReactContextBaseJavaModule {

    public MiPushModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name.
        return "RNXMiPushManager";
    }

    @ReactMethod
    public void registerMiPush() {
        // Registers with the app id and key from MiPushConfig; the regId itself arrives later with
        // the register command result.
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.registerPush(getReactApplicationContext(), MiPushConfig.getAppId(), MiPushConfig.getAppKey());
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
        // Query commands bypass the queue and report success immediately, e.g. {commandType:
        // "getAllAlias", result: true, data: {getAllAlias: [...]}}.
        sendCommandEvent("getAllAlias", Arguments.fromJavaArgs(MiPushClient.getAllAlias(getReactApplicationContext()).toArray()));
    }

    @ReactMethod
    public void getAllAccounts() {
        sendCommandEvent("getAllAccounts", Arguments.fromJavaArgs(MiPushClient.getAllUserAccount(getReactApplicationContext()).toArray()));
    }

    @ReactMethod
    public void getAllTopics() {
        sendCommandEvent("getAllTopics", Arguments.fromJavaArgs(MiPushClient.getAllTopic(getReactApplicationContext()).toArray()));
    }

    @ReactMethod
    public void getRegId() {
        String regId = MiPushClient.getRegId(getReactApplicationContext());
        // A missing regId is sent as an empty string so data.getRegId is always a string.
        sendCommandEvent("getRegId", regId == null ? "" : regId);
    }

    /**
     * 查询类命令的结果以与onCommandResult相同的格式发出
     */
    private void sendCommandEvent(String commandType, Object data) {
        // result is always true here, and a data value that is neither a WritableArray nor a
        // String leaves the data map empty.
        WritableMap res = Arguments.createMap();
        res.putString("commandType", commandType);
        res.putBoolean("result", true);

        WritableMap dataMap = Arguments.createMap();
        if (data instanceof WritableArray) {
            dataMap.putArray(commandType, (WritableArray) data);
        } else if (data instanceof String) {
            dataMap.putString(commandType, (String) data);
        }
        res.putMap("data", dataMap);
        EventSender.sendEvent(getCurrentActivity(), getReactApplicationContext().getProjectID(), "onMiCommandResult", res);
    }

    /**
     * Queues the call and then runs whatever call is at the head, which is the new call only when
     * the queue was empty before; a head call leaves the queue only when onCommandResult polls it.
     */
    private void offerAndPeek(Runnable runnable) {
        CommandQueue.CommandCall call = getCommandCall(runnable);
        CommandQueue.getQueue().offer(call);
        CommandQueue.CommandCall peek = (CommandQueue.CommandCall) CommandQueue.getQueue().peek();
        peek.run();
    }

    /**
     * The projectId is captured when the command is queued, so the later result event goes to the
     * project that issued it.
     */
    private CommandQueue.CommandCall getCommandCall(Runnable runnable) {
        String projectId = getReactApplicationContext().getProjectID();
        return new CommandQueue.CommandCall(projectId, runnable);
    }
}
