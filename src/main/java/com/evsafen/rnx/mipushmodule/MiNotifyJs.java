/*
 * Listens to the push message center and acts only on callbacks tagged MI_PUSH. Messages that
 * carry a projectId extra are forwarded as onMiPushResult events to that JS project. Other
 * messages go to processMessage, which can block until application init finishes and then calls
 * ResWizard's checkUpdate. Clicks bring the app forward. When moveToFront returns false, the app
 * is launched and the click is replayed once a CLEAN_FLOW event carries a successful ReactIniter.
 * Command results work with the shared queue in MiPushCommandQueueHelper: the head call is
 * removed, its project gets the result, and the next waiting call is started.
 */
package com.evsafen.rnx.mipushmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.garronix.pushcenter.Message;
import com.garronix.pushcenter.PushCommand;
import com.garronix.pushcenter.PushListener;
import com.garronix.pushcenter.PushMessageReceipt;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.kit.EventConst;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.utils.EventUtils;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.sdk.push.mipush.MiPushIniter;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.rxbus.RxEvent;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.uelogutil.ULStringUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class MiNotifyJs implements PushListener {
    /**
     * Channel tag compared with the first argument of every callback; callbacks for other channels
     * return at once.
     */
    public static final String TYPE = "MI_PUSH";

    @Override
    public void onReceiveMessage(String s, Message message) {
        if (!TYPE.equals(s)) {
            return;
        }
        // A non-empty projectId extra sends the message to that JS project as an onPassThrough
        // event; without one, the message is handled natively.
        if (!TextUtils.isEmpty(message.getExtra().get("projectId"))) {
            sendPushEvent(ApplicationUtil.getContext(), message, "onPassThrough");
        } else {
            processMessage(ApplicationUtil.getContext(), message);
        }

        // A receipt is attempted on both branches, using the clientCallback extra and the current
        // token; arrival passes the same 1 as here, while clicks pass 2.
        PushMessageReceipt.sendReceiptIfNeed(ApplicationUtil.getContext(), message.getExtra().get("clientCallback"),
                message.getMessageId(), 1, s, MiPushIniter.notifier.getToken());
    }

    @Override
    public void onNotificationMessageClicked(String s, final Message message) {
        if (!TYPE.equals(s)) {
            return;
        }

        // moveToFront's result picks the path: true handles the click now; false launches the app
        // and defers the click.
        if (AppUtils.moveToFront(ApplicationUtil.getContext())) {
            onNotificationMessageClickedReal(ApplicationUtil.getContext(), message);
        } else {
            // Subscribed before startActivity, so a CLEAN_FLOW sent after the launch is seen;
            // take(1) ends the subscription after the first match.
            RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
                @Override
                public boolean test(RxEvent rxEvent) throws Exception {
                    return rxEvent.type == EventConst.CLEAN_FLOW;
                }
            }).take(1).subscribe(new Consumer<RxEvent>() {
                @Override
                public void accept(RxEvent rxEvent) throws Exception {
                    // rxEvent.data is cast to ReactIniter; the click is dropped when data is null
                    // or init did not succeed.
                    if (rxEvent.data != null && ((ReactIniter) rxEvent.data).initSuccess) {
                        onNotificationMessageClickedReal(ApplicationUtil.getContext(), message);
                    }
                }
            });

            Intent launchIntent = ApplicationUtil.getContext().getPackageManager()
                    .getLaunchIntentForPackage(ApplicationUtil.getContext().getPackageName());
            launchIntent.setPackage(null);
            // NEW_TASK is required to start an activity from the application context rather than
            // an Activity; RESET_TASK_IF_NEEDED resets an existing task when it is brought
            // forward.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            //记录从push拉起
            UELogHelper.getInstance(ApplicationUtil.getApplication())
                    .saveLog("backToReactVC: onNotificationMessageClicked()");
            ApplicationUtil.getContext().startActivity(launchIntent);
        }


    }

    @Override
    public void onNotificationMessageArrived(String s, Message message) {
        if (!TYPE.equals(s)) {
            return;
        }
        // Only projectId messages raise an onArrive event, but every MI_PUSH arrival still
        // attempts a receipt.
        if (!TextUtils.isEmpty(message.getExtra().get("projectId"))) {
            sendPushEvent(ApplicationUtil.getContext(), message, "onArrive");
        }
        PushMessageReceipt.sendReceiptIfNeed(ApplicationUtil.getContext(), message.getExtra().get("clientCallback"),
                message.getMessageId(), 1, s, MiPushIniter.notifier.getToken());
    }

    @Override
    public void onCommandResult(String s, PushCommand pushCommand) {
        if (!TYPE.equals(s)) {
            return;
        }
        // commandType is the literal "register", and the data key comes from
        // getJsCommand("register"), which also yields "register".
        WritableMap writableMap = Arguments.createMap();
        String commandName = MiPushCommandMap.getJsCommand("register");
        writableMap.putString("commandType", "register");
        if (pushCommand.isSuccess()) {
            writableMap.putBoolean("result", true);

            String regId = MiPushClient.getRegId(ApplicationUtil.getContext());
            Log.e("RegId", "" + regId);
            WritableMap data = Arguments.createMap();
            data.putString(commandName, regId);
            writableMap.putMap("data", data);
        } else {
            writableMap.putBoolean("result", false);
            // On failure, the SDK's reason string goes under message and no data map is added.
            writableMap.putString("message", pushCommand.getResult("reason"));
        }

        // The queue head is taken as the call whose command produced this result; poll removes it,
        // so its project receives this reply.
        MiPushCommandQueueHelper.CommandCall oldCall = MiPushCommandQueueHelper.getPendingCalls().poll();

        if (oldCall != null) {
            EventUtils.sendEventByProjectId(ApplicationUtil.getContext(),
                    oldCall.projectId, "onMiCommandResult", writableMap);
        }

        // peek leaves the next call queued until its own result arrives; execute's flag keeps an
        // already started call from running twice.
        MiPushCommandQueueHelper.CommandCall newCall = MiPushCommandQueueHelper.getPendingCalls().peek();
        if (newCall != null) {
            newCall.execute();
        }
    }

    private static void onNotificationMessageClickedReal(Context context, final Message message) {
        if (!TextUtils.isEmpty(message.getExtra().get("projectId"))) {
            sendPushEvent(context, message, "onClick");
        }
        // Uses TYPE instead of the channel argument, which equals it after the check in the
        // caller; code 2 separates clicks from arrivals.
        PushMessageReceipt.sendReceiptIfNeed(context, message.getExtra().get("clientCallback"), message.getMessageId(),
                2, TYPE, MiPushIniter.notifier.getToken());
    }

    private static void sendPushEvent(Context context, Message message, String type) {
        // The payload shape is {type, message}, sent under onMiPushResult to the project named by
        // the projectId extra.
        EventUtils.sendEventByProjectId(context, message.getExtra().get("projectId"), "onMiPushResult",
                assemblePushMessage(message, type));
    }

    private static void processMessage(Context context, Message message) {
        Map<String, String> data = message.getExtra();
        // Only the exact string "true" counts; a missing or different value leaves the flag false.
        boolean packageUpdated = "true".equals(data.get("packageUpdated"));
        if (packageUpdated) {
            // Blocks the calling thread until application init reports it has finished, then
            // asks for the updated packages.
            waitApplicationOnCreate();
            ResWizard.getInstance().checkUpdate();
        }

        boolean appUpdated = "true".equals(data.get("appUpdated"));
        if (appUpdated) {
            Activity topActivity = ActivityStackUtil.getCurrentTopActivity();
            if (topActivity != null && !topActivity.isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES
                    .JELLY_BEAN_MR1 && !topActivity.isDestroyed()) {
            }
        }
    }

    /**
     * Wraps the message map with the event type, e.g. {type: "onClick", message: {messageId,
     * title, description, content, extra}}.
     */
    private static WritableMap assemblePushMessage(Message message, String type) {
        WritableMap result = Arguments.createMap();
        result.putString("type", type);
        result.putMap("message", assemblePushMessage(message));
        return result;
    }

    /**
     * Each text field passes through nullToEmpty; extra is copied key by key only when non-null,
     * so a null extra omits the extra key.
     */
    private static WritableMap assemblePushMessage(Message message) {
        WritableMap result = Arguments.createMap();
        result.putString("messageId", ULStringUtils.nullToEmpty(message.getMessageId()));
        result.putString("title", ULStringUtils.nullToEmpty(message.getTitle()));
        result.putString("description", ULStringUtils.nullToEmpty(message.getDescription()));
        result.putString("content", ULStringUtils.nullToEmpty(message.getContent()));

        Map<String, String> extra = message.getExtra();
        if (extra != null) {
            WritableMap extraMap = Arguments.createMap();
            for (String key : extra.keySet()) {
                extraMap.putString(key, ULStringUtils.nullToEmpty(extra.get(key)));
            }
            result.putMap("extra", extraMap);
        }
        return result;
    }

    /**
     * Sends START_INIT_IN_APPLICATION, then blocks on a one-count latch until either finish event
     * arrives; take(1) counts down at most once.
     */
    private static void waitApplicationOnCreate() {
        RxBus.inst().send(new RxEvent(EventConst.START_INIT_IN_APPLICATION));
        final CountDownLatch latch = new CountDownLatch(1);
        RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                return rxEvent.type == EventConst.FINISH_INIT_IN_APPLICATION
                        || rxEvent.type == EventConst.FINISHED_IN_APPLICATION;
            }
        }).take(1).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent rxEvent) throws Exception {
                latch.countDown();
            }
        });
        try {
            // There is no timeout: without a finish event, the thread that delivered the push
            // stays blocked.
            latch.await();
        } catch (InterruptedException error) {
            // An interrupt surfaces as a RuntimeException carrying the interrupted exception's
            // text.
            throw new RuntimeException(error.toString());
        }
    }
}
