/*
 * Receives MiPush SDK callbacks and relays them to the React Native side as events. Messages whose
 * extras carry a projectId go to that project as onMiPushResult events typed onPassThrough,
 * onArrive or onClick; pass-through messages without one are checked for update flags. A click
 * that arrives while the app is not running waits for the first successful page load. Command
 * results become onMiCommandResult events and advance the shared CommandQueue: the head call is
 * taken as the one just answered and the next head is started.
 */
package com.obdetro.react.modules.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.kit.AppEvents;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.utils.EventSender;
import com.obdetro.reswizard.core.PackageUpdateManager;
import com.evsafen.sdk.event.EventBus;
import com.evsafen.sdk.event.ReactPageEvent;
import com.evsafen.sdk.log.DebugLogger;
import com.evsafen.sdk.utils.ActivityStack;
import com.evsafen.sdk.utils.AppContext;
import com.evsafen.sdk.utils.AppRestarter;
import com.evsafen.sdk.utils.LogUtil;
import com.evsafen.sdk.uelogutil.ULStringUtils;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class MiPushMessageReceiver extends PushMessageReceiver {
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        super.onReceivePassThroughMessage(context, miPushMessage);

        // A non-empty projectId means the payload is meant for a JS project; otherwise the extras
        // are treated as update signals.
        String projectId = miPushMessage.getExtra().get("projectId");
        if (!TextUtils.isEmpty(projectId)) {
            sendPushEvent(context, miPushMessage, "onPassThrough");
        } else {
            processMessage(context, miPushMessage);
        }

        //小米通知SDK的回执汇报
        String callback = miPushMessage.getExtra().get("clientCallback");
        // The receipt status is 1 for both pass-through receipt and notification arrival, and 2
        // for clicks.
        CallbackReporter.report(context, callback, miPushMessage.getMessageId(), 1);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);

        // An arrival without projectId is not forwarded to JS, but its receipt is still reported.
        String projectId = miPushMessage.getExtra().get("projectId");
        if (!TextUtils.isEmpty(projectId)) {
            sendPushEvent(context, miPushMessage, "onArrive");
        }
        //小米通知SDK的回执汇报
        String callback = miPushMessage.getExtra().get("clientCallback");
        CallbackReporter.report(context, callback, miPushMessage.getMessageId(), 1);
    }

    @Override
    public void onNotificationMessageClicked(final Context context, final MiPushMessage miPushMessage) {
        super.onNotificationMessageClicked(context, miPushMessage);
        // When the app is already running the click is handled at once; otherwise the app has to
        // be launched and its React page loaded before JS can receive the event.
        if (AppRestarter.isRunning(context)) {
            onNotificationMessageClickedReal(context, miPushMessage);
        } else {
            // The listener is attached before the launch so it is in place when the page loads;
            // take(1) limits it to the first PAGE_LOADED event.
            EventBus.getInstance().observable().filter(new Predicate<ReactPageEvent>() {
                @Override
                public boolean test(@NonNull ReactPageEvent reactPageEvent) throws Exception {
                    return reactPageEvent.type == AppEvents.PAGE_LOADED;
                }
            }).take(1).subscribe(new Consumer<ReactPageEvent>() {
                @Override
                public void accept(ReactPageEvent reactPageEvent) throws Exception {
                    ReactIniter initer = (ReactIniter) reactPageEvent.data;
                    // If React initialisation failed the click is dropped: neither the onClick
                    // event nor the click receipt is sent.
                    if (initer.initSuccess) {
                        onNotificationMessageClickedReal(context, miPushMessage);
                    }
                }
            });

            // Relaunches the app through its launcher intent; FLAG_ACTIVITY_NEW_TASK is required
            // because the receiver's context is not an Activity.
            Intent backIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            backIntent.setPackage(null);
            backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            DebugLogger.getInstance(AppContext.get()).log("backToReactVC: onNotificationMessageClicked()");
            context.startActivity(backIntent);
        }
    }

    /**
     * Sends onClick only for messages with a projectId, but reports the click receipt with status
     * 2 for every message that reaches here.
     */
    private static void onNotificationMessageClickedReal(Context context, MiPushMessage miPushMessage) {
        String projectId = miPushMessage.getExtra().get("projectId");
        if (!TextUtils.isEmpty(projectId)) {
            sendPushEvent(context, miPushMessage, "onClick");
        }
        String callback = miPushMessage.getExtra().get("clientCallback");
        CallbackReporter.report(context, callback, miPushMessage.getMessageId(), 2);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        super.onCommandResult(context, message);

        // Builds the same shape MiPushModule.sendCommandEvent emits: commandType, result, and then
        // either data or message.
        WritableMap res = Arguments.createMap();
        String jsCommand = MiPushCommandMap.getJsCommand(message.getCommand());
        res.putString("commandType", jsCommand);

        // A result code of 0 is success; any other code sends result false with the SDK's reason
        // as message.
        if (message.getResultCode() == 0) {
            res.putBoolean("result", true);
            // Only register carries data: the registration id keyed by the JS command name, giving
            // {commandType: "register", result: true, data: {register: regId}}.
            if ("register".equals(message.getCommand())) {
                String regId = MiPushClient.getRegId(context);
                LogUtil.e("RegId", regId + "");
                WritableMap data = Arguments.createMap();
                data.putString(jsCommand, regId);
                res.putMap("data", data);
            }
        } else {
            res.putBoolean("result", false);
            res.putString("message", message.getReason());
        }

        // The head of the queue is taken as the call this result answers, and its projectId
        // chooses the project that receives the event; with an empty queue the result is not sent.
        CommandQueue.CommandCall call = (CommandQueue.CommandCall) CommandQueue.getQueue().poll();
        if (call != null) {
            EventSender.sendEvent(context, call.projectId, "onMiCommandResult", res);
        }
        //执行队列中的下一个命令
        CommandQueue.CommandCall nextCall = (CommandQueue.CommandCall) CommandQueue.getQueue().peek();
        if (nextCall != null) {
            nextCall.run();
        }
    }

    private static void sendPushEvent(Context context, MiPushMessage miPushMessage, String type) {
        String projectId = miPushMessage.getExtra().get("projectId");
        EventSender.sendEvent(context, projectId, "onMiPushResult", assemblePushMessage(miPushMessage, type));
    }


    private static void processMessage(Context context, MiPushMessage message) {
        Map<String, String> extra = message.getExtra();
        final String upAppUpdateTag = "true";

        final String upAppResTag = "true";
        // For packageUpdated the calling thread blocks until the application reports it is created
        // or started, and only then does the update check run.
        if (upAppResTag.equals(extra.get("packageUpdated"))) {
            //热更新
            waitApplicationOnCreate();
            PackageUpdateManager.getInstance().checkUpdate();

        }

        if (upAppUpdateTag.equals(extra.get("appUpdated"))) {

            Activity act = ActivityStack.getTopActivity();
            // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices rely
            // on isFinishing alone.
            boolean canBind = act != null && !act.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !act.isDestroyed());
            if (canBind) {
            }
        }

    }

    /**
     * Wraps the message as {type, message}, with type being onPassThrough, onArrive or onClick
     * from the callers here.
     */
    private static WritableMap assemblePushMessage(MiPushMessage miPushMessage, String type) {
        WritableMap args = Arguments.createMap();
        args.putString("type", type);
        args.putMap("message", assemblePushMessage(miPushMessage));
        return args;
    }

    /**
     * Copies the four text fields and every extra entry as strings; the extra key is left out when
     * the message has no extras map.
     */
    private static WritableMap assemblePushMessage(MiPushMessage miPushMessage) {
        WritableMap map = Arguments.createMap();
        map.putString("messageId", ULStringUtils.nullToEmpty(miPushMessage.getMessageId()));
        map.putString("title", ULStringUtils.nullToEmpty(miPushMessage.getTitle()));
        map.putString("description", ULStringUtils.nullToEmpty(miPushMessage.getDescription()));
        map.putString("content", ULStringUtils.nullToEmpty(miPushMessage.getContent()));

        Map<String, String> extraMap = miPushMessage.getExtra();

        if (extraMap != null) {
            WritableMap ext = Arguments.createMap();
            for (String key : extraMap.keySet()) {
                ext.putString(key, ULStringUtils.nullToEmpty(extraMap.get(key)));
            }
            map.putMap("extra", ext);
        }

        return map;
    }


    /**
     * Asks the app to create itself, then blocks the calling thread with no timeout until an
     * APPLICATION_CREATED or APPLICATION_STARTED event is seen; an interrupt is rethrown as a
     * RuntimeException.
     */
    private static void waitApplicationOnCreate() {
        EventBus.getInstance().post(new ReactPageEvent(AppEvents.REQUEST_APP_CREATE));

        final CountDownLatch latch = new CountDownLatch(1);
        EventBus.getInstance().observable().filter(new Predicate<ReactPageEvent>() {
            @Override
            public boolean test(@NonNull ReactPageEvent reactPageEvent) throws Exception {
                return reactPageEvent.type == AppEvents.APPLICATION_CREATED ||
                        reactPageEvent.type == AppEvents.APPLICATION_STARTED;
            }
        }).take(1).subscribe(new Consumer<ReactPageEvent>() {
            @Override
            public void accept(ReactPageEvent reactPageEvent) throws Exception {
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
