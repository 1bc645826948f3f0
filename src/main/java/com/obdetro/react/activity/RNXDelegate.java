/*
 * Bridges an Android activity to the React Native instance registered for one project ID,
 * forwarding lifecycle, key, permission, activity-result and configuration callbacks to the
 * instance manager. onCreate must run first: it takes the project ID, module name and root view
 * from the ReactIniter and looks up the instance manager by project ID, and later callbacks skip
 * the manager when it is null. onStart captures an instance key that both the show event and
 * onStop's hide event carry. Context-menu listeners are static and shared by every delegate, while
 * permission listeners belong to one delegate.
 */
package com.obdetro.react.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.garronix.rnx_adr.R;
import com.facebook.infer.annotation.Assertions;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.devsupport.DoubleTapReloadRecognizer;
import com.facebook.react.modules.common.ModuleRestorer;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionListener;
import com.obdetro.kit.EventConst;
import com.obdetro.react.init.RNPageStack;
import com.obdetro.react.init.RNXMonitor;
import com.obdetro.react.init.RNXRootViewManager;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.rn30.splashview.SplashViewManager;
import com.obdetro.react.utils.EventUtils;
import com.obdetro.tool.ProjectIdHolder;
import com.obdetro.tool.RNVersion;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.rxbus.RxEvent;
import com.evsafen.sdk.uelog.DeviceInfoHelper;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.PermissionManager;
import com.evsafen.sdk.utils.ScreenShotTools;
import com.evsafen.standardwormpex.initutils.QUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class RNXDelegate extends ActivityDelegate implements ProjectIdHolder {

    public interface ContextItemSelectedListener {
        boolean onContextItemSelected(MenuItem item);
    }

    /**
     * Static, so a listener added here receives context-menu selections from every RNXDelegate
     * instance; the copy-on-write set lets a listener be added or removed while
     * onContextItemSelected is iterating, since iteration runs over a snapshot.
     */
    private static CopyOnWriteArraySet<ContextItemSelectedListener> sContextItemSelectedListeners = new CopyOnWriteArraySet<>();

    /**
     * Adding a listener that is already present leaves a single entry.
     */
    public static void addContextItemSelectedListener(ContextItemSelectedListener listener) {
        if (sContextItemSelectedListeners.contains(listener)) {
            return;
        }

        sContextItemSelectedListeners.add(listener);
    }

    public static void removeContextItemSelectedListener(ContextItemSelectedListener listener) {
        sContextItemSelectedListeners.remove(listener);
    }

    private static final String TAG = "RNXDelegate";
    public static final String HYBRID_ID = "react_native_hybrid_id";
    public static final String MAIN_MODULE_NAME = "react_native_main_module_name";

    private ReactInstanceManager mReactInstanceManager;

    private DoubleTapReloadRecognizer mDoubleTapReloadRecognizer;

    private String mProjectID;
    protected View mReactRootView;
    private String mMainModuleName;
    protected final ReactIniter mReactIniter;

    private ReactNativeHost mReactNativeHost;


    private final List<PermissionListener> mPermissionListeners;

    /**
     * 用来唯一标记Activity实例
     */
    private int instanceKey;

    private DispatchKeyEventHandler mDispatchKeyEventHandler;


    public RNXDelegate(Activity activity, ReactIniter initer) {
        super(activity);
        mReactIniter = initer;
        mPermissionListeners = new ArrayList<>();
        mDispatchKeyEventHandler = new DispatchKeyEventHandler();
    }

    /**
     * When the initer yields no root view, no content view is set and no splash listener is added,
     * but the reload recognizer, device info request and CLEAN_FLOW event still happen.
     */
    protected void onCreate(Bundle savedInstanceState) {
        RNXMonitor.JS.activityEnter(mReactIniter.projectID);
        RNPageStack.inst().recordProjectId(mActivity, mReactIniter.projectID);
        mReactRootView = RNXRootViewManager.getInstance().getRootView(mReactIniter);

        mProjectID = mReactIniter.projectID;
        mMainModuleName = mReactIniter.moduleName;
        mReactInstanceManager = ReactHostManager.getInstance().getReactInstanceManager(mProjectID);

        if (mReactRootView != null) {
            this.mActivity.setContentView(mReactRootView);

            // The listener removes itself, so the splash is finished at most once, on the root
            // view's first pre-draw; it looks up the React context at draw time, so a context
            // created after onCreate is seen, and with no context yet the splash is left alone.
            if (mReactIniter.launchImageCustomImpl || mReactIniter.launchImageId > 0) {
                mReactRootView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                QUtil.traceBegin("finishAnimation");
                                mReactRootView.getViewTreeObserver().removeOnPreDrawListener(this);
                                ReactContext reactContext = ReactHostManager.getInstance().getReactInstanceManager(mProjectID)
                                        .getCurrentReactContext();
                                // RN30 projects use the splash module from the rn30 package; any
                                // other version uses the one from the views package.
                                if (reactContext != null && RNVersion.get(mProjectID) == RNVersion.Version.RN30) {
                                    reactContext
                                            .getNativeModule(SplashViewManager.class)
                                            .finishAnimation();
                                } else if (reactContext != null) {
                                    reactContext
                                            .getNativeModule(com.obdetro.react.views.splashview.SplashViewManager.class)
                                            .finishAnimation();
                                }
                                QUtil.traceEnd();
                                return true;
                            }
                        });
            }
        }
        mDoubleTapReloadRecognizer = new DoubleTapReloadRecognizer();
        DeviceInfoHelper.getInstance(mActivity.getApplicationContext()).requestIfNeed();

        RxBus.inst().send(new RxEvent(EventConst.CLEAN_FLOW, mReactIniter));

        QUtil.traceEnd();
    }

    /**
     * Restores module state for processId when a context exists, then detaches the root view from
     * any old parent before setting it again, because Android refuses to add a view that already
     * has a parent.
     */
    public void onCreateForRestoreActivity(int processId) {
        if (mReactInstanceManager != null && mReactInstanceManager.getCurrentReactContext() != null) {
            ModuleRestorer.onMultiTaskRestoreState(mReactInstanceManager.getCurrentReactContext().getCatalystInstance(), mActivity, processId);
        }
        if (mReactRootView != null) {
            ViewParent parentView = mReactRootView.getParent();
            if (parentView instanceof ViewGroup) {
                ((ViewGroup) parentView).removeView(mReactRootView);
            }
            mActivity.setContentView(mReactRootView);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Clearing the bundle drops whatever else was saved, so only the project ID and module
        // name survive, under HYBRID_ID and MAIN_MODULE_NAME.
        outState.clear();
        outState.putString(HYBRID_ID, mProjectID);
        outState.putString(MAIN_MODULE_NAME, mMainModuleName);
    }

    protected  void onStart(){
        // The key is read on each start and reused by onStop, so rnx_internal_onShow and
        // rnx_internal_onHide carry the same key for the same activity instance.
        instanceKey = ActivityStackUtil.getHolder(mActivity).uniqueKey;

        EventUtils.sendEventByProjectId(mActivity.getApplicationContext(), mProjectID, "rnx_internal_onShow", instanceKey);
    }

    protected void onResume() {
        if (mReactInstanceManager != null) {
            // The host activity must implement DefaultHardwareBackBtnHandler, or resume throws
            // ClassCastException; this is checked only when an instance manager exists.
            if (!(mActivity instanceof DefaultHardwareBackBtnHandler)) {
                throw new ClassCastException("Host Activity does not implement DefaultHardwareBackBtnHandler");
            }
            mReactInstanceManager.onHostResume(mActivity, (DefaultHardwareBackBtnHandler) mActivity);
        }
    }

    protected void onPause() {
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostPause(mActivity);
        }

    }

    @Override
    protected void onStop() {
        EventUtils.sendEventByProjectId(mActivity.getApplicationContext(), mProjectID, "rnx_internal_onHide", instanceKey);
    }

    public void onDestroy() {
        RxBus.inst().send(new RxEvent(EventConst.REACT_ACTIVITY_ON_DISTORY));
        // Clearing the activity is posted to the main handler, so it runs after the current
        // destroy callback has returned rather than during it.
        HandlerProvider.getMainHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        setActivity(null);
                    }
                });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is first broadcast as a map of requestCode, resultCode and data, then passed
        // to the screenshot tool and, if present, the instance manager.
        RxBus.inst().send(new RxEvent(
                EventConst.REACT_ACTIVITY_ON_ACTIVITY_RESULT,
                MapBuilder.of(
                        "requestCode", Integer.valueOf(requestCode),
                        "resultCode", Integer.valueOf(resultCode),
                        "data", data)));
        ScreenShotTools.onActivityResult(mActivity, requestCode, resultCode, data);
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onActivityResult(mActivity, requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        // With an instance manager, back is always reported as handled and React decides; React
        // Native calls invokeDefaultOnBackPressed when JS does not consume it.
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onBackPressed();
            return true;
        }
        return false;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only in developer mode does a fast-forward key-down start tracking, which lets the
        // system deliver onKeyLongPress for that key.
        if (getReactNativeHost().hasInstance() && getReactNativeHost().getUseDeveloperSupport() && keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            event.startTracking();
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return shouldShowDevMenuOrReload(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (getReactNativeHost().hasInstance() && getReactNativeHost().getUseDeveloperSupport() && keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            getReactNativeHost().getReactInstanceManager().showDevOptionsDialog();
            return true;
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (getReactNativeHost().hasInstance()) {
            getReactNativeHost().getReactInstanceManager().onWindowFocusChange(hasFocus);
        }
    }

    /**
     * Casts the activity to RNXActivity, so the host must be one.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        ((RNXActivity) mActivity).invokeDefaultOnBackPressed();
    }

    /**
     * A project with no instance manager, or no current React context, does not handle the intent.
     */
    protected boolean onNewIntent(Intent intent) {
        if (mReactInstanceManager != null && mReactInstanceManager.getCurrentReactContext() != null) {
            mReactInstanceManager.onNewIntent(intent);
            return true;
        }
        return false;
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        // The listener is stored before the request, so it is in the list when the result arrives.
        addPermissionListener(listener);

        this.mActivity.requestPermissions(permissions, requestCode);
    }

    private void addPermissionListener(PermissionListener listener) {
        synchronized (this) {
            if (!mPermissionListeners.contains(listener)) {
                mPermissionListeners.add(listener);
            }
        }
    }

    private void removePermissionListener(PermissionListener listener) {
        synchronized (this) {
            mPermissionListeners.remove(listener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        synchronized (this) {
            // PermissionManager sees every result before any per-call listener.
            PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);

            // A listener that returns true is removed and i is decremented so the element shifted
            // into slot i is checked; with [A, B] and A returning true, A is removed, i goes 0 to
            // -1 to 0, and B is checked at index 0. The nested remove re-enters the same lock,
            // which Java allows.
            for (int i = 0; i < mPermissionListeners.size(); i++) {
                PermissionListener listener = mPermissionListeners.get(i);
                if (listener != null && listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                    this.removePermissionListener(listener);
                    i--;
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mDispatchKeyEventHandler.dispatchKeyEvent(event, mProjectID, mActivity.getApplicationContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final int oritation;
        // Landscape maps to 2, portrait to 1, any other orientation to -1, sent as "orientation"
        // in the deviceOritationUpdate event.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                oritation = 2;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                oritation = 1;
                break;
            default:
                oritation = -1;
                break;
        }

        WritableMap map = Arguments.createMap();
        map.putInt("orientation", oritation);

        EventUtils.sendEventByProjectId(mActivity, mProjectID, "deviceOritationUpdate", map);
    }

    public boolean onContextItemSelected(MenuItem item) {
        if (sContextItemSelectedListeners.isEmpty()) {
            return false;
        }

        // Listeners are asked in set order, and the first one returning true ends the loop.
        for (ContextItemSelectedListener listener : sContextItemSelectedListeners) {
            if (listener.onContextItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    public void finish() {
        // With no initer no transition is overridden; FROM_TOP uses the slide_up exit animation,
        // and any other style sets both animations to 0.
        if (mReactIniter == null) {
            return;
        }
        switch (mReactIniter.transitionStyle) {
            case FROM_TOP:
                mActivity.overridePendingTransition(0, R.anim.slide_up);
                break;
            default:
                mActivity.overridePendingTransition(0, 0);
                break;
        }
    }

    /**
     * Works only in developer mode: the menu key opens the dev options dialog, otherwise a
     * double-tap R detected on the focused view reloads the JS bundle; anything else returns
     * false.
     */
    public boolean shouldShowDevMenuOrReload(int keyCode, KeyEvent event) {
        if (getReactNativeHost().hasInstance() && getReactNativeHost().getUseDeveloperSupport()) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                getReactNativeHost().getReactInstanceManager().showDevOptionsDialog();
                return true;
            }
            boolean didDoubleTapR = Assertions.assertNotNull(mDoubleTapReloadRecognizer).didDoubleTapR(keyCode, mActivity.getCurrentFocus());
            if (didDoubleTapR) {
                getReactNativeHost().getReactInstanceManager().getDevSupportManager().handleReloadJS();
                return true;
            }
        }
        return false;
    }

    /**
     * Looked up on first call and cached; call only after onCreate, since the lookup uses
     * mProjectID.
     */
    protected ReactNativeHost getReactNativeHost() {
        if (mReactNativeHost == null) {
            mReactNativeHost = ReactHostManager.getInstance().getReactNativeHost(mProjectID);
        }
        return mReactNativeHost;
    }

    /**
     * Saves module state only when a React context exists; onCreateForRestoreActivity restores it
     * with the same processId.
     */
    public void onMultiTaskSaveState(int processId) {
        if (mReactInstanceManager != null && mReactInstanceManager.getCurrentReactContext() != null) {
            ModuleRestorer.onMultiTaskSaveState(mReactInstanceManager.getCurrentReactContext().getCatalystInstance(), mActivity, processId);
        }
    }

    public View getContentView() {
        return mReactRootView;
    }

    public String getProjectId() {
        return mProjectID;
    }
}
