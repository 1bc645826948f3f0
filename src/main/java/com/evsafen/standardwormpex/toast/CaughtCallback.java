/*
 * Forwards each message to the wrapped Handler, swallows any RuntimeException it throws, and
 * returns true so the message counts as handled.
 */
package com.evsafen.standardwormpex.toast;

import android.os.Handler;
import android.os.Message;

public class CaughtCallback implements Handler.Callback{

    private final Handler mHandler;

    public CaughtCallback(Handler handler) {
        mHandler = handler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            mHandler.handleMessage(msg);
        } catch (RuntimeException e) {
            // ignore
        }
        return true;
    }
}
