/*
 * Moves a splash view shown natively before React starts into a container view that React creates,
 * then tells JS by emitting topChange on that container. setSplashView records the native view and
 * createViewInstance records each new container; each clears its own field when its view leaves
 * the window. finishAnimation does the hand-over only when both are present; if no splash view
 * exists when a container is created, the event is sent at once instead. The fields are volatile
 * so a write is seen by calls made on other threads.
 */
package com.obdetro.react.rn30.splashview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.init.RNXMonitor;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;

/**
 * RN30 twin of the splash view manager: hands a splash view shown outside React over to a
 * React-created container, then tells JavaScript through a "topChange" event on that container.
 */
@ReactModule(name = SplashViewManager.NAME)
public class SplashViewManager extends SimpleViewManager<FrameLayout> {

    public static final String TAG = "SplashViewManager";
    public static final String NAME = "RNXSplashView";

    /**
     * Holds the most recently created container; set to null after the hand-over or when the
     * container detaches.
     */
    private volatile FrameLayout mSplashViewContainer;
    /**
     * Set by setSplashView and cleared when the splash view detaches from its window.
     */
    private volatile View mSplashView;

    public SplashViewManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
        Log.d(TAG, "Add SplashViewContainer to root view");
        mSplashViewContainer = new FrameLayout(reactContext);
        // With no splash view there is nothing to transfer, so JavaScript is told straight away;
        // the post defers sendEvent until after this method has stored and returned the container.
        if (mSplashView == null) {
            HandlerProvider.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    sendEvent();
                }
            });
        } else {
            // With a splash view present, the container's attach-to-detach span is what the
            // monitor times as the splash.
            mSplashViewContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    RNXMonitor.JS.splashAttached(getReactApplicationContext().getProjectId());
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    Log.d(TAG, "SplashViewContainer has detached from window");
                    // Removing itself makes the listener fire only once, even if the view is
                    // attached again.
                    v.removeOnAttachStateChangeListener(this);
                    mSplashViewContainer = null;
                    RNXMonitor.JS.splashDetached(getReactApplicationContext().getProjectId());
                }
            });
        }
        return mSplashViewContainer;
    }

    public void setSplashView(View splashView) {
        Log.d(TAG, "Add SplashView to root view");
        mSplashView = splashView;
        mSplashView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Log.d(TAG, "SplashView has detached from window");
                v.removeOnAttachStateChangeListener(this);
                // Once this is null, finishAnimation only logs, and a container created afterwards
                // sends its event at once.
                mSplashView = null;
            }
        });
    }

    public void finishAnimation() {
        View splashView = mSplashView;
        FrameLayout splashViewContainer = mSplashViewContainer;
        if (splashView == null) {
            Log.d(TAG, "Cannot find SplashView instance");
        } else if (splashViewContainer == null) {
            Log.d(TAG, "Cannot find SplashViewContainer instance");
        } else {
            Log.d(TAG, "Transfer view to RNX");
            // A view can have only one parent, so it must leave its native parent before addView,
            // which otherwise throws.
            ViewGroup oldParent = (ViewGroup) splashView.getParent();
            oldParent.removeView(splashView);

            splashViewContainer.addView(splashView);
            // Must run before the field is cleared below, because sendEvent reads the container's
            // id from mSplashViewContainer.
            sendEvent();
            mSplashViewContainer = null;
        }
    }

    private void sendEvent() {
        // The container's view id is the event target, so mSplashViewContainer must be non-null
        // when this runs.
        getReactApplicationContext().getJSModule(RCTEventEmitter.class).receiveEvent(
                mSplashViewContainer.getId(),
                "topChange",
                Arguments.createMap()
        );
    }
}
