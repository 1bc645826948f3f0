/*
 * Implements ProgressDialog with no visible UI, only logging each show and hide call; sInstance is
 * a shared instance for callers wanting no progress display.
 */
package com.obdetro.react.init;

import android.content.Context;

import com.evsafen.sdk.utils.Log;

public class EmptyProgressDialog implements ProgressDialog {
    public static final ProgressDialog sInstance = new EmptyProgressDialog();

    private static final String TAG = "EmptyProgressDialog";

    @Override
    public void showProgressDialog(Context context) {
        Log.d(TAG, "showProgressDialog() called");
    }

    @Override
    public void hideProgressDialog() {
        Log.d(TAG, "hideProgressDialog() called");
    }
}
