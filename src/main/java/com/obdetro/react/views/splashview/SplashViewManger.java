package com.obdetro.react.views.splashview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.evsafen.sdk.log.DebugLogger;
import com.evsafen.sdk.utils.AppContext;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.InitMonitor;

/**
 * Hands a splash view shown outside React over to a React-created container, then tells JavaScript
 * through a "topChange" event on that container.
 */
public class SplashViewManger extends SimpleViewManager<FrameLayout> {

    public static final String TAG = "SplashViewManger";

    /**
     * Both fields are volatile and cleared from detach listeners, so readers copy them to locals
     * before use.
     */
    private volatile FrameLayout mSplashViewContainer;
    private volatile View mSplashView;

    public SplashViewManger(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXSplashView";
    }

    @Override
    protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
        DebugLogger.getInstance(AppContext.getContext()).log(TAG, "Add SplashViewContainer to root view");
        mSplashViewContainer = new FrameLayout(reactContext);
        // With no splash view there is nothing to transfer, so JavaScript is told straight away;
        // the post defers sendEvent until after this method has stored and returned the container,
        // because sendEvent reads mSplashViewContainer.
        if (mSplashView == null) {
            HandlerUtil.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    sendEvent();
                }
            });
        } else {
            // With a splash view present, the container's attach-to-detach span is timed as the
            // VIEW_ATTACH step, and the init monitor finishes one second after the container
            // leaves the window.
            mSplashViewContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    InitMonitor.getInstance().startStep(InitMonitor.Step.VIEW_ATTACH);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    DebugLogger.getInstance(AppContext.getContext()).log(TAG, "SplashViewContainer has detached from window");
                    // The listener removes itself so a reattached container does not report the
                    // step again.
                    v.removeOnAttachStateChangeListener(this);
                    mSplashViewContainer = null;
                    InitMonitor.getInstance().endStep(InitMonitor.Step.VIEW_ATTACH);
                    InitMonitor.getInstance().finishDelayed(1000L);
                }
            });
        }
        return mSplashViewContainer;
    }

    public void setSplashView(View splashView) {
        DebugLogger.getInstance(AppContext.getContext()).log(TAG, "Add SplashView to root view");
        mSplashView = splashView;
        // Clearing the field on detach lets finishAnimation tell that the view is gone rather than
        // move a stale view.
        mSplashView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                DebugLogger.getInstance(AppContext.getContext()).log(TAG, "SplashView has detached from window");
                v.removeOnAttachStateChangeListener(this);
                mSplashView = null;
            }
        });
    }

    public void finishAnimation() {
        View splashView = mSplashView;
        FrameLayout splashViewContainer = mSplashViewContainer;
        // Nothing happens unless both the splash view and the container still exist; each missing
        // case is only logged.
        if (splashView == null) {
            DebugLogger.getInstance(AppContext.getContext()).log(TAG, "Cannot find SplashView instance");
        } else if (splashViewContainer == null) {
            DebugLogger.getInstance(AppContext.getContext()).log(TAG, "Cannot find SplashViewContainer instance");
        } else {
            DebugLogger.getInstance(AppContext.getContext()).log(TAG, "Transfer view to RNX");
            ViewGroup oldParent = (ViewGroup) splashView.getParent();
            // A view can have only one parent, so it is removed from its current parent before
            // being added to the container.
            oldParent.removeView(splashView);

            splashViewContainer.addView(splashView);
            // sendEvent reads mSplashViewContainer, so the field is cleared only after the event
            // is sent.
            sendEvent();
            mSplashViewContainer = null;
        }
    }

    private void sendEvent() {
        getReactApplicationContext().getJSModule(RCTEventEmitter.class).receiveEvent(
                mSplashViewContainer.getId(),
                "topChange",
                Arguments.createMap()
        );
    }
}
