/*
 * Receives callbacks from the Xiaomi push SDK and forwards each one to MiPushIniter.notifier in
 * the push-center form. toMessage copies pass-through, clicked and arrived messages into a
 * Message. A registration result passes its first command argument to setToken. Other command
 * results are converted by toPushCommand and passed to notifyCommandResult. Every callback except
 * the pass-through one calls the superclass handler first.
 */
package com.evsafen.sdk.push.mipush;

import android.content.Context;

import com.garronix.pushcenter.Message;
import com.garronix.pushcenter.PushCommand;
import com.evsafen.sdk.utils.Log;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiPushMessageReceiver extends PushMessageReceiver {

    private static final String TAG = "MiPushReceiver";

    /**
     * Channel tag written into a PushCommand by toPushCommand; only the register branch sets it.
     */
    public static final String TYPE = "MI_PUSH";

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Message tmpMessage = toMessage(message);
        MiPushIniter.notifier.notifyReceiveMessage(tmpMessage);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        super.onNotificationMessageClicked(context, message);
        Message tmpMessage = toMessage(message);
        MiPushIniter.notifier.notifyMessageClicked(tmpMessage);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
        Message tmpMessage = toMessage(message);
        MiPushIniter.notifier.notifyMessageArrive(tmpMessage);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        super.onReceiveRegisterResult(context, message);
        Log.u(TAG, "onReceiveRegisterResult: " + message);
        // regId is the first command argument, or null when the list is null or empty; setToken is
        // called in either case.
        List<String> commandArguments = message.getCommandArguments();
        String regId = null;
        if (commandArguments != null && commandArguments.size() > 0) {
            regId = commandArguments.get(0);
        }
        MiPushIniter.notifier.setToken(regId);

    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        super.onCommandResult(context, message);
        Log.u(TAG, "onCommandResult: " + message);
        PushCommand tmpCommand = toPushCommand(message);
        MiPushIniter.notifier.notifyCommandResult(tmpCommand);
    }

    /**
     * Copies twelve fields one to one, with no conversion. The message must not be null, because
     * its getters are called directly.
     */
    public Message toMessage(MiPushMessage message) {
        Message result = new Message();

        result.setAlias(message.getAlias());
        result.setArrived(message.isArrivedMessage());
        result.setCategory(message.getCategory());
        result.setContent(message.getContent());
        result.setDescription(message.getDescription());
        result.setMessageId(message.getMessageId());
        result.setTitle(message.getTitle());
        result.setMessageType(message.getMessageType());
        result.setExtra(message.getExtra());
        result.setNotified(message.isNotified());
        result.setNotifyId(message.getNotifyId());
        result.setNotifyType(message.getNotifyType());
        return result;
    }


    /**
     * Reads the command name and up to two arguments, then fills the result according to the
     * command. A command not matched by any branch returns a PushCommand with nothing set by this
     * method.
     */
    public PushCommand toPushCommand(MiPushCommandMessage message) {
        PushCommand result = new PushCommand();

        String command = message.getCommand();
        List<String> commandArguments = message.getCommandArguments();
        // Each argument is null when the list is null or too short, so a one-element list gives
        // cmdArg1 and a null cmdArg2.
        String cmdArg1 = (commandArguments != null && commandArguments.size() > 0) ? commandArguments.get(0) : null;
        String cmdArg2 = (commandArguments != null && commandArguments.size() > 1) ? commandArguments.get(1) : null;
        if ("register".equals(command)) {
            result.setTYPE(TYPE);
            // A result code of 0 marks success. For example, code 0 with one argument sets success
            // to true and stores that argument under key_regid.
            if (message.getResultCode() == 0) {
                //success
                result.setSuccess(true);
                result.setResult("key_regid", cmdArg1);
            } else {
                result.setSuccess(false);
                // Any non-zero code sets success to false and stores the SDK's reason text instead
                // of a registration id.
                result.setResult("reason", message.getReason());
            }
        } else if ("set-alias".equals(command)) {
            long resultCode = message.getResultCode();
            if (resultCode == 0) {
                // success
            } else if (resultCode < 0) {
                // error
            } else {
                // doing;
            }
        } else if ("unset-alias".equals(command)) {
            long resultCode = message.getResultCode();
            if (resultCode == 0) {
                // success
            } else if (resultCode < 0) {
                // error
            } else {
                // doing;
            }

        } else if ("set-account".equals(command)) {
            long resultCode = message.getResultCode();
            if (resultCode == 0) {
                // success
            } else if (resultCode < 0) {
                // error
            } else {
                // doing;
            }

        } else if ("unset-account".equals(command)) {
            long resultCode = message.getResultCode();
            if (resultCode == 0) {
                // success
            } else if (resultCode < 0) {
                // error
            } else {
                // doing;
            }

        } else if ("subscribe-topic".equals(command)) {
            long resultCode = message.getResultCode();

            if (resultCode == 0) {
                // success
            } else if (resultCode < 0) {
                // error
            } else {
                // doing;
            }

        } else if ("unsubscibe-topic".equals(command)) {
            long resultCode = message.getResultCode();

            if (resultCode == 0) {
                // success
            } else if (resultCode < 0) {
                // error
            } else {
                // doing;
            }

        } else if ("accept-time".equals(command)) {
            long resultCode = message.getResultCode();

            if (resultCode == 0) {
                // success
            } else if (resultCode < 0) {
                // error
            } else {
                // doing;
            }

        }
        String reason = message.getReason();
        return result;
    }
}
