/*
 * Receives push-center callbacks and turns them into JavaScript events and delivery receipts. If a
 * message's extra has a projectId, it becomes a React map sent to that project's JS as an
 * onReceiveMessage event tagged onPassThrough, onArrive or onClick. Pass-through messages without
 * one are handled natively and may block until app initialization finishes. Pass-through and
 * arrival callbacks send a receipt with status 1 on a background thread, and handled clicks send
 * one with status 2. A click while the app cannot be brought to front relaunches the launcher
 * activity. The click is handled only when the CLEAN_FLOW bus event reports a successful init.
 */
package com.obdetro.react.modules.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.garronix.pushcenter.Message;
import com.garronix.pushcenter.MessageCenter;
import com.garronix.pushcenter.PushCommand;
import com.garronix.pushcenter.PushListener;
import com.garronix.pushcenter.PushMessageReceipt;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.kit.EventConst;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.utils.EventUtils;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.rxbus.RxEvent;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.uelogutil.ULStringUtils;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class CommonNotifyJs implements PushListener {
    @Override
    public void onCommandResult(String pushType, PushCommand pushCommand) {

    }

    @Override
    public void onReceiveMessage(String pushType, Message message) {
        String projectId = message.getExtra().get("projectId");
        // An empty or missing projectId sends the message to native processing instead of to JS.
        if (!TextUtils.isEmpty(projectId)) {
            sendPushEvent(ApplicationUtil.getContext(), message, "onPassThrough", pushType);
        } else {
            processMessage(ApplicationUtil.getContext(), message);
        }
        // The receipt goes out on both branches.
        callback(pushType, message, 1);
    }

    /**
     * Uses a new thread because fetching tokens may block for up to 2000 ms. If the push type
     * still has no token after that wait, no receipt is sent. The clientCallback extra is passed
     * on, and sendReceiptIfNeed decides from it whether to send.
     */
    private static void callback(final String pushType, final Message message, final int status) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = MessageCenter.getInstance().getToken(pushType);
                if (token == null) {
                    Log.i("CommonNotifyJs", "token is null, blocked");
                    Map<String, String> tokens = MessageCenter.getInstance().getTokensBlocked(2000L);
                    token = tokens.get(pushType);
                }
                if (token == null) {
                    Log.u("CommonNotifyJs", "token is null");
                    return;
                }
                PushMessageReceipt.sendReceiptIfNeed(ApplicationUtil.getContext(), message.getExtra().get("clientCallback"), message.getMessageId(), status, pushType, token);
            }
        }).start();
    }

    @Override
    public void onNotificationMessageArrived(final String pushType, final Message message) {
        String projectId = message.getExtra().get("projectId");
        if (!TextUtils.isEmpty(projectId)) {
            sendPushEvent(ApplicationUtil.getContext(), message, "onArrive", pushType);
        }

        callback(pushType, message, 1);
    }

    @Override
    public void onNotificationMessageClicked(final String pushType, final Message targetMessage) {
        // When moveToFront returns true, the click is handled at once. Otherwise the app is
        // relaunched and handling waits for the init event.
        if (AppUtils.moveToFront(ApplicationUtil.getContext())) {
            onNotificationMessageClickedReal(ApplicationUtil.getContext(), targetMessage, pushType);
        } else {
            // Subscribes before startActivity so that the CLEAN_FLOW event raised during startup
            // reaches this observer. take(1) ends the subscription after the first such event.
            // event.data is cast to ReactIniter, and if init failed the click is dropped with no
            // receipt.
            RxBus.inst().toObserver()
                    .filter(new Predicate<RxEvent>() {
                        @Override
                        public boolean test(RxEvent rxEvent) throws Exception {
                            return rxEvent.type == EventConst.CLEAN_FLOW;
                        }
                    })
                    .take(1)
                    .subscribe(new Consumer<RxEvent>() {
                        @Override
                        public void accept(RxEvent event) throws Exception {
                            if (event.data != null && ((ReactIniter) event.data).initSuccess) {
                                onNotificationMessageClickedReal(ApplicationUtil.getContext(), targetMessage, pushType);
                            }
                        }
                    });

            final Intent intent = ApplicationUtil.getContext().getPackageManager().getLaunchIntentForPackage(
                    ApplicationUtil.getContext().getPackageName());
            intent.setPackage(null);
            // NEW_TASK is needed because startActivity is called on the application context rather
            // than on an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            UELogHelper.getInstance(ApplicationUtil.getApplication()).saveLog("backToReactVC: onNotificationMessageClicked()");
            ApplicationUtil.getContext().startActivity(intent);
        }
    }

    private static void onNotificationMessageClickedReal(Context context, Message targetMessage, final String pushType) {
        String projectId = targetMessage.getExtra().get("projectId");
        if (!TextUtils.isEmpty(projectId)) {
            sendPushEvent(context, targetMessage, "onClick", pushType);
        }

        callback(pushType, targetMessage, 2);
    }

    private static void sendPushEvent(Context context, Message message, String eventType, String pushType) {
        EventUtils.sendEventByProjectId(context,
                message.getExtra().get("projectId"),
                "onReceiveMessage",
                assemblePushMessage(message, eventType, pushType));
    }

    /**
     * Runs on the push callback's thread, which waitApplicationOnCreate may block.
     */
    private static void processMessage(Context context, Message message) {
        Map<String, String> extra = message.getExtra();
        // 如果是包更新推送，则需要等应用初始化完毕
        boolean packageUpdated = "true".equals(extra.get("packageUpdated"));
        // Only the exact string "true" turns this on. Any other value or a missing key skips it.
        if (packageUpdated) {
            waitApplicationOnCreate();
            ResWizard.getInstance().checkUpdate();
        }

        boolean appUpdated = "true".equals(extra.get("appUpdated"));
        if (appUpdated) {
            Activity currentTopActivity = ActivityStackUtil.getCurrentTopActivity();
            if (currentTopActivity != null && !currentTopActivity.isFinishing()
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !currentTopActivity.isDestroyed()) {
            }
        }
    }

    /**
     * The outer envelope: type is the eventType, message holds the message fields, and pushType
     * names the channel.
     */
    private static WritableMap assemblePushMessage(Message message, String eventType, String pushType) {
        WritableMap reactPushMsg = Arguments.createMap();
        reactPushMsg.putString("type", eventType);
        reactPushMsg.putMap("message", assemblePushMessage(message));
        reactPushMsg.putString("pushType", pushType);

        return reactPushMsg;
    }

    /**
     * Null fields become empty strings, so JS always gets strings. extra is copied key by key, and
     * left out entirely when it is null. Example: extra {projectId:"p", k:null} becomes extra
     * {projectId:"p", k:""}.
     */
    private static WritableMap assemblePushMessage(Message message) {
        WritableMap map = Arguments.createMap();
        map.putString("messageId", ULStringUtils.nullToEmpty(message.getMessageId()));
        map.putString("title", ULStringUtils.nullToEmpty(message.getTitle()));
        map.putString("description", ULStringUtils.nullToEmpty(message.getDescription()));
        map.putString("content", ULStringUtils.nullToEmpty(message.getContent()));

        Map<String, String> extra = message.getExtra();
        if (extra != null) {
            WritableMap writableMap = Arguments.createMap();
            for (String key : extra.keySet()) {
                writableMap.putString(key, ULStringUtils.nullToEmpty(extra.get(key)));
            }
            map.putMap("extra", writableMap);
        }
        return map;
    }

    /**
     * Asks the app to start initialization, then blocks the calling thread with no timeout. It
     * waits until the bus reports FINISH_INIT_IN_APPLICATION or FINISHED_IN_APPLICATION. An
     * interrupt is rethrown as a RuntimeException that carries only the exception's text.
     */
    private static void waitApplicationOnCreate() {
        RxBus.inst().send(new RxEvent(EventConst.START_INIT_IN_APPLICATION));

        final CountDownLatch count = new CountDownLatch(1);

        RxBus.inst().toObserver()
                .filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(RxEvent rxEvent) throws Exception {
                        return (rxEvent.type == EventConst.FINISH_INIT_IN_APPLICATION || rxEvent.type == EventConst.FINISHED_IN_APPLICATION);
                    }
                })
                .take(1)
                .subscribe(new Consumer<RxEvent>() {
                    @Override
                    public void accept(RxEvent rxEvent) throws Exception {
                        count.countDown();
                    }
                });

        try {
            count.await();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex.toString());
        }
    }
}
