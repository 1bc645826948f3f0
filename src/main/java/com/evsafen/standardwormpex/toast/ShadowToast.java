package com.evsafen.standardwormpex.toast;

import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * Shows a Toast. On Android 7.1 the toast's handler throws BadTokenException when the window token
 * is gone; there its handler is wrapped in a CaughtCallback first.
 */
public class ShadowToast {

    public static void show(Toast toast) {
        // Only Android 7.1 (API 25) is patched; every other version shows the toast as it is.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            hook(toast);
        }
        toast.show();
    }

    private static void hook(Toast toast) {
        try {
            // Reads the private fields mTN and mHandler. If either is missing, the catch below
            // leaves the toast unwrapped.
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            Handler handler = (Handler) handlerField.get(tn);
            Field callbackField = Handler.class.getDeclaredField("mCallback");
            callbackField.setAccessible(true);
            // Handler.dispatchMessage tries mCallback first, so the toast's messages go through
            // CaughtCallback.
            callbackField.set(handler, new CaughtCallback(handler));
        } catch (Exception e) {
            // The toast is shown unwrapped.
        }
    }
}
