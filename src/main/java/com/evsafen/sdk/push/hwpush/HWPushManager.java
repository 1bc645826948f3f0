/*
 * Bridges push callbacks into the message center: one shared Dispatcher turns each HMS message,
 * token or registration result into a call on a single Notifier registered under TYPE. The
 * Notifier is created on the first callback that needs it, so nothing is registered before then,
 * and every later callback reuses it.
 */
package com.evsafen.sdk.push.hwpush;

import com.garronix.c.PushInfo;
import com.garronix.c.PushMessage;
import com.garronix.pushcenter.Message;
import com.garronix.pushcenter.MessageCenter;
import com.garronix.pushcenter.Notifier;
import com.garronix.pushcenter.PushCommand;

/**
 * Hands what HMS push delivers to HWPushReceiver on to the message center, as the "HW_PUSH"
 * channel beside MiPush's "MI_PUSH".
 */
public class HWPushManager {
    public static final String TYPE = "HW_PUSH";

    public interface Dispatcher {
        /** A notification the user opened. */
        void onEvent(PushMessage message);

        /** A pass-through message. */
        void onMessage(PushMessage message);

        void onToken(String token);

        void onTokenInfo(PushInfo info);
    }

    private static Notifier sNotifier;

    /**
     * Synchronized so that callbacks arriving on different threads still register TYPE only once.
     */
    private static synchronized Notifier notifier() {
        if (sNotifier == null) {
            sNotifier = MessageCenter.getInstance().register(TYPE);
        }
        return sNotifier;
    }

    /**
     * Public and not final, so any code can replace it; the default forwards each event to the
     * notifier.
     */
    public static Dispatcher dispatcher = new Dispatcher() {
        @Override
        public void onEvent(PushMessage message) {
            notifier().notifyMessageClicked(toMessage(message));
        }

        @Override
        public void onMessage(PushMessage message) {
            notifier().notifyReceiveMessage(toMessage(message));
        }

        @Override
        public void onToken(String token) {
            notifier().setToken(token);
        }

        @Override
        public void onTokenInfo(PushInfo info) {
            PushCommand command = new PushCommand();
            // The command takes the channel reported in info, not TYPE, is always marked
            // successful, and copies only the KEY_REGID entry.
            command.setTYPE(info.getChannel());
            command.setSuccess(true);
            command.setResult(PushCommand.KEY_REGID, info.get(PushCommand.KEY_REGID));
            notifier().notifyCommandResult(command);
        }
    };

    /**
     * Copies only the message id, notify id and extras; no other PushMessage field reaches the
     * message center.
     */
    private static Message toMessage(PushMessage pushMessage) {
        Message message = new Message();
        message.setMessageId(pushMessage.getMessageId());
        message.setNotifyId(pushMessage.getNotifyId());
        message.setExtra(pushMessage.getExtras());
        return message;
    }
}
