/*
 * Runs a heartbeat with the JavaScript side. startPing sends a numbered ping through the
 * PingReceiver JS module and arms a 10000 ms timeout on a shared background handler. When JS calls
 * reply, the pending timeout is cancelled and the next ping is scheduled 5000 ms later, so each
 * ping waits for the previous reply instead of firing on a fixed clock. If no reply comes in time,
 * the registered PingTimeoutListener is told. Destroying the catalyst instance removes both queued
 * runnables and clears timeoutRunnable, which also lets startPing start the cycle again.
 */
package com.obdetro.react.modules.ping;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PingModule extends ReactContextBaseJavaModule {
    public static final int PING_INTERVAL = 5000;
    public static final int PING_TIMEOUT = 10000;
    /**
     * Static, so every PingModule instance shares one background thread and looper. The first
     * startPing creates it, and onCatalystInstanceDestroy does not clear it.
     */
    private static Handler sHandler;

    public interface PingTimeoutListener {
        void onTimeout(int sn);
    }

    private PingReceiver pingReceiver;

    /**
     * While this is non-null the heartbeat counts as running: startPing returns early and reply
     * acts on calls. While it is null, reply ignores calls.
     */
    private Runnable timeoutRunnable;
    private Runnable pingRunable;
    /**
     * Set when startPing runs before React is ready, so that initialize sends the first ping.
     */
    private boolean waitInit;
    private PingTimeoutListener pingTimeoutListener;

    /**
     * Sequence number handed to JS. The first ping carries 0, and each ping after that carries one
     * more.
     */
    private int pingId = 0;

    public PingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXPing";
    }

    public void startPing() {
        // A second call while the heartbeat runs does nothing, so only one timeout chain exists at
        // a time.
        if (timeoutRunnable != null) return;
        if (sHandler == null) {
            HandlerThread handlerThread = new HandlerThread("Thread-PingModule", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            sHandler = new Handler(handlerThread.getLooper());
        }
        if (pingRunable == null) {
            pingRunable = new Runnable() {
                @Override
                public void run() {
                    ping();
                }
            };
        }
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (pingTimeoutListener != null) {
                    pingTimeoutListener.onTimeout(PING_TIMEOUT);
                }
            }
        };
        // isReactInitialized returns true, so startPing sends the first ping at once.
        if (isReactInitialized()) {
            ping();
        } else {
            waitInit = true;
        }
    }

    @Override
    public void initialize() {
        if (waitInit) {
            ping();
        }
    }

    @Override
    public synchronized void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // A module that was never started skips this block. pingRunable is kept, and startPing
        // reuses it because it only creates one when the field is null.
        if (sHandler != null && timeoutRunnable != null) {
            sHandler.removeCallbacks(timeoutRunnable);
            sHandler.removeCallbacks(pingRunable);
            timeoutRunnable = null;
            waitInit = false;
        }
    }

    public void setPingTimeoutListener(PingTimeoutListener pingTimeoutListener) {
        this.pingTimeoutListener = pingTimeoutListener;
    }

    /**
     * Needs startPing to have run first. Otherwise sHandler is still null and the post at the end
     * throws.
     */
    private void ping() {
        if (pingReceiver == null) {
            pingReceiver = getReactApplicationContext().getJSModule(PingReceiver.class);
        }
        Log.i("PingModule", "ping");
        // Post-increment: JS gets the current id, and the next ping gets that id plus 1.
        pingReceiver.ping(pingId++);
        sHandler.postDelayed(timeoutRunnable, PING_TIMEOUT);
    }

    /**
     * JS calls this to answer a ping. Example: a ping at t=0 arms a timeout for t=10000. A reply
     * at t=300 cancels it and posts the next ping for t=5300, which arms a new timeout for
     * t=15300. Calls made after destroy are ignored because timeoutRunnable is null.
     */
    @ReactMethod
    public synchronized void reply(int sn) {
        Log.i("PingModule", "reply");
        if (timeoutRunnable != null) {
            sHandler.removeCallbacks(timeoutRunnable);
            sHandler.postDelayed(pingRunable, PING_INTERVAL);
        }
    }

    private boolean isReactInitialized() {
        return true;
    }
}
