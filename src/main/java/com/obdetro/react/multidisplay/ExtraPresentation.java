/*
 * Shows a React Native root view on a secondary display as a Presentation. show() runs onCreate,
 * which puts up a splash image and wires dismissal to unmount the React app; bindRNXToPresentation
 * later swaps in the project's root view and resumes its instance manager. onStart and onStop then
 * resume and pause that manager while the presentation is visible.
 */
package com.obdetro.react.multidisplay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.widget.ImageView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.uimanager.ReactRoot;
import com.facebook.rn30.react.R;
import com.obdetro.kit.EventConst;
import com.obdetro.react.ReactRootViewWithSplash;
import com.obdetro.react.init.RNXRootViewManager;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.tool.RNVersion;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.rxbus.RxEvent;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.Log;

public class ExtraPresentation extends Presentation {
    public static final String TAG = "ExtraPresentation";
    /**
     * Null until bindRNXToPresentation runs, so onStart and onStop do nothing before binding.
     */
    private ReactInstanceManager mReactInstanceManager;
    /**
     * Also null before binding; the dismiss handler then skips unmounting.
     */
    private ReactRootViewWithSplash mReactRootView;
    private String mProjectID;
    private Activity mBindActivity;
    private Context mContext;
    private Display mDisplay;
    /**
     * Drawable resource id shown by the splash layout in onCreate.
     */
    private int mLaunchImage;
    /**
     * Caller's dismiss listener, run after the built-in unmount logic.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * On this path the caller sets the overlay window type on the window before show().
     */
    public ExtraPresentation(Context outerContext, Display display, int launchImage) {
        super(outerContext, display);
        Log.e(TAG, "ExtraPresentation.<init>");
        mContext = outerContext;
        mDisplay = display;
        mLaunchImage = launchImage;
    }

    /**
     * From API 30 a presentation's window type is fixed with its display context, so it is given
     * here rather than set on the window afterwards.
     */
    @TargetApi(Build.VERSION_CODES.R)
    public ExtraPresentation(Context outerContext, Display display, int launchImage, int windowType) {
        super(outerContext, display, 0, windowType);
        mContext = outerContext;
        mDisplay = display;
        mLaunchImage = launchImage;
    }

    /**
     * Must run after onCreate, since it replaces the splash layout set there with the React root
     * view.
     */
    public void bindRNXToPresentation(final ReactIniter initer) {
        mProjectID = initer.projectID;
        mReactInstanceManager = ReactHostManager.getInstance().getReactInstanceManager(mProjectID);
        mReactRootView = RNXRootViewManager.getInstance().getRootView(initer);
        // The current top activity is the host passed to onHostResume below.
        mBindActivity = ActivityStackUtil.getCurrentTopActivity();
        setContentView(mReactRootView);

        // When the project uses a launch image, its splash animation is finished through the
        // SplashViewManager of whichever bridge version the project runs on.
        if (initer.launchImageCustomImpl || initer.launchImageId > 0) {
            if (RNVersion.get(mProjectID) == RNVersion.Version.RN30) {
                ReactHostManager.getInstance().getReactInstanceManager(mProjectID).getCurrentReactContext().getNativeModule(com.obdetro.react.rn30.splashview.SplashViewManager.class).finishAnimation();
            } else {
                ReactHostManager.getInstance().getReactInstanceManager(mProjectID).getCurrentReactContext().getNativeModule(com.obdetro.react.views.splashview.SplashViewManager.class).finishAnimation();
            }
        }

        mReactInstanceManager.onHostResume(mBindActivity);

        // Half a second after binding, a CLEAN_FLOW event carrying the initer goes out on the
        // RxBus.
        mReactRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                RxBus.inst().send(new RxEvent(EventConst.CLEAN_FLOW, initer));
            }
        }, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unmount the React application when the presentation is dismissed, then tell the
        // listener that setOnDismissListener was given.
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only this presentation's own dismissal is acted on.
                if (dialog != ExtraPresentation.this) {
                    return;
                }

                if (mReactRootView != null) {
                    ReactRoot reactRoot = mReactRootView.getReactRootView();
                    // The root may belong to the current bridge or the RN30 bridge; anything other
                    // than the current ReactRootView is cast to the RN30 class.
                    if (reactRoot instanceof ReactRootView) {
                        ReactRootView rootView = (ReactRootView) reactRoot;
                        rootView.unmountReactApplication();
                    } else {
                        com.facebook.rn30.ReactRootView rootView = (com.facebook.rn30.ReactRootView) reactRoot;
                        rootView.unmountReactApplication();
                    }

                }
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss(dialog);
                }
            }
        });

        // The splash image fills the display until the React root view replaces it.
        this.setContentView(R.layout.activity_splash);
        ImageView launchImg = (ImageView) findViewById(R.id.splash_image);
        launchImg.setImageResource(mLaunchImage);
    }

    /**
     * Stores the listener instead of registering it, so the wrapper registered in onCreate stays
     * in place and calls it.
     */
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * Resumes with no activity, since a presentation has none of its own.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostResume(null);
        }
    }

    /**
     * Pauses the React host whenever the presentation stops being visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostPause();
        }
    }
}
