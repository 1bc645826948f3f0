/*
 * Builds and shows a platform alert dialog with one or two buttons in a single call. Each button
 * handler first forwards to the caller's listener, if one is given, and then dismisses the dialog.
 * Callers therefore never dismiss it themselves, and passing null gives a button that only closes
 * the dialog. The isCancel flag goes to setCancelable and decides whether the back key may dismiss
 * the dialog.
 */
package com.evsafen.sdk.videolib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {
    /**
     * Shows the dialog at once and returns nothing, so the caller keeps no handle to it.
     */
    public static void showOneButtonDialog(Context context, String msg, CharSequence buttonText,
                                           boolean isCancel, final DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                        // Dismiss runs after the listener, so the listener still sees an open
                        // dialog.
                        dialog.dismiss();
                    }
                })
                .setCancelable(isCancel)
                .show();
    }

    public static void showTwoButtonDialog(Context context, String msg, String positive,
                                           String negative, boolean isCancel,
                                           final DialogInterface.OnClickListener listener,
                                           final DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Mirrors the positive button but routes to cancelListener. Cancelling by
                        // the back key does not reach cancelListener, because no cancel listener
                        // is set on the builder.
                        if (cancelListener != null) {
                            cancelListener.onClick(dialog, which);
                        }
                        dialog.dismiss();
                    }
                })
                .setCancelable(isCancel)
                .show();
    }
}
