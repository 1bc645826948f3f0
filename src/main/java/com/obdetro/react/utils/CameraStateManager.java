package com.obdetro.react.utils;

import com.evsafen.sdk.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the camera to one scanner at a time. A scanner that asks while another holds it waits, and
 * gets it when the holder gives it back; the latest one waiting is served first.
 */
public class CameraStateManager {

    public interface CameraStateListener {
        void onCameraCanUse(boolean canUse);

        /** The scanner's name in the log. */
        String getBizName();
    }

    private static final String TAG = "CameraStateManager";

    private static CameraStateListener sOwner;
    private static final List<CameraStateListener> sWaiting = new ArrayList<>();

    public static void sendStartCameraRequest(CameraStateListener listener) {
        synchronized (CameraStateManager.class) {
            // An owner asking again gets the camera again rather than waiting behind itself.
            if (sOwner != null && sOwner != listener) {
                Log.d(TAG, listener.getBizName() + " waits for the camera held by " + sOwner.getBizName());
                // Removing first keeps one entry per listener and moves a repeat asker to the end,
                // where it is served first.
                sWaiting.remove(listener);
                sWaiting.add(listener);
                return;
            }
            sOwner = listener;
        }
        // Called outside the lock, so other threads are not held up while the listener runs.
        listener.onCameraCanUse(true);
    }

    public static void sendStopCameraRequest(CameraStateListener listener) {
        CameraStateListener next;
        synchronized (CameraStateManager.class) {
            // A waiter that stops leaves the queue and never gets the camera.
            sWaiting.remove(listener);
            if (sOwner != listener) {
                return;
            }
            // The end of the list is the latest waiter; null when no one waits.
            sOwner = next = sWaiting.isEmpty() ? null : sWaiting.remove(sWaiting.size() - 1);
        }
        if (next != null) {
            next.onCameraCanUse(true);
        }
    }
}
