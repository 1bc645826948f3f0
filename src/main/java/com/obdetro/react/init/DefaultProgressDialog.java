/*
 * Shows a rotating image in a Dialog, always built on the UI thread. While it is shown, the dialog
 * follows the foreground activity. The public show registers activity lifecycle callbacks, so each
 * resumed activity gets a fresh dialog with that activity as its context, and any destroyed
 * activity hides it. The public hide unregisters the callbacks and dismisses the dialog. The
 * callbacks call the private overloads with false, so they never register or unregister
 * themselves.
 */
package com.obdetro.react.init;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.rn30.react.R;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;

public class DefaultProgressDialog implements ProgressDialog {
    private static final String TAG = "DefaultProgressDialog";
    private Dialog mDialog;
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The dialog is rebuilt with the resumed activity as its context. The false argument
            // avoids registering the callbacks a second time.
            showProgressDialog(activity, false);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // This hides the dialog but keeps the callbacks registered, so the next resumed
            // activity shows it again until the public hide is called.
            hideProgressDialog(false);
        }
    };

    @Override
    public void showProgressDialog(final Context context) {
        showProgressDialog(context, true);
    }

    /**
     * A true flag means a public call, which registers the lifecycle callbacks. A false flag comes
     * from the callbacks themselves.
     */
    private void showProgressDialog(final Context context, final boolean cancelActivityLifecycleCallback) {
        Runnable dialogCreate = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "showProgressDialog() called");
                if (cancelActivityLifecycleCallback) {
                    ApplicationUtil.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
                }
                ImageView imageView = new ImageView(context);
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate_progress);
                animation.setInterpolator(new LinearInterpolator());
                imageView.setAnimation(animation);
                Resources res = context.getResources();
                imageView.setImageDrawable(res.getDrawable(R.drawable.progress_loading));
                // Each show dismisses the previous mDialog before replacing it.
                if (mDialog != null) {
                    try {
                        mDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
                mDialog = new Dialog(context, R.style.pub_react_AlertViewStyle);
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setContentView(imageView);
                mDialog.show();
            }
        };
        // Runs at once when already on the UI thread, and is otherwise posted to the main handler.
        // That makes the method callable from any thread, but a posted show happens later.
        if (UiThreadUtil.isOnUiThread()) {
            dialogCreate.run();
        } else {
            HandlerProvider.getMainHandler().post(dialogCreate);
        }
    }

    @Override
    public void hideProgressDialog() {
        hideProgressDialog(true);
    }

    private void hideProgressDialog(final boolean cancelActivityLifecycleCallback) {
        Runnable dispose = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "hideProgressDialog() called");
                if (cancelActivityLifecycleCallback) {
                    ApplicationUtil.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
                }
                // Any exception from dismiss is swallowed, including the one from a null mDialog
                // when hide runs before any show.
                try {
                    mDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        };

        if (UiThreadUtil.isOnUiThread()) {
            dispose.run();
        } else {
            HandlerProvider.getMainHandler().post(dispose);
        }
    }


}
