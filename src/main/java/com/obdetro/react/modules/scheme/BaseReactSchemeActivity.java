package com.obdetro.react.modules.scheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.kit.CommandQueue;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.obdetro.react.init.ReactHostRegistry;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.reswizard.core.ResourceRegistry;
import com.evsafen.sdk.event.EventBus;
import com.evsafen.sdk.event.ReactPageEvent;
import com.evsafen.sdk.log.DebugLogger;
import com.evsafen.sdk.utils.ActivityTracker;
import com.evsafen.sdk.utils.AppRestarter;
import com.evsafen.sdk.utils.MainHandler;
import com.evsafen.sdk.utils.LogUtil;

import io.reactivex.annotations.e;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

/**
 * Concrete subclasses only have to supply getScheme; the host, paths and query keys are fixed
 * here.
 */
public abstract class BaseReactSchemeActivity extends BaseSplashActivity {

    private static final String TAG = "BaseReactSchemeActivity";

    /**
     * Every accepted URI must have exactly this host; the comparison is case-sensitive.
     */
    private static final String HOST_REACT = "react";
    /**
     * /open builds an initer with initial props from the query, while /biz and /rnplus build one
     * without props and also send the URL to JavaScript once it is ready.
     */
    private static final String PATH_OPEN = "/open";
    private static final String PATH_BIZ = "/biz";
    private static final String PATH_RNPLUS = "/rnplus";

    /**
     * Set only when this activity is the root of the main task; it drives shouldShowSplash and the
     * splash layout passed to the initer.
     */
    private boolean mShowSplash = false;
    /**
     * Holds the initer from createIniter, or null for an unknown path; it is also the payload of
     * the delayed CLOSE_SPLASH event.
     */
    private ReactIniter mIniter = null;
    /**
     * Assigned only at the end of a successful handleSchemeIntent, so both stay null on every
     * early-return path.
     */
    private String mPath = null;
    private Uri mUri = null;
    /**
     * Kept in a field so checkProjectId can cancel the running task.
     */
    private ReactSplashTask mSplashTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance is finished rather than rebuilt, so a scheme launch is never
        // replayed from saved state after the process returns from the background. The base
        // class still gets onCreate; its saved REPEAT_TAG stops it before any init flow.
        if (savedInstanceState != null) {
            LogUtil.e("RNXInit", "Scheme activity is recover from background");
            super.onCreate(savedInstanceState);
            finish();
        } else {
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    protected boolean handleSchemeIntent() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri == null) {
            LogUtil.e("RNXInit", "Scheme uri is null, return");
            return true;
        }
        LogUtil.e("RNXInit", "Get scheme: " + uri.toString());

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        // The emptiness checks run first so equals is never called on a null scheme or host.
        if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host) || !scheme.equals(getScheme()) || !host.equals(HOST_REACT)) {
            LogUtil.e("RNXInit", "Scheme or host not match");
            return true;
        }

        if (TextUtils.isEmpty(uri.getQueryParameter("projectId"))) {
            LogUtil.e("RNXInit", "ProjectId is null");
            // Only a missing projectId sets RESULT_CANCELED; a scheme or host mismatch returns
            // without setting a result.
            setResult(Activity.RESULT_CANCELED);
            return true;
        }

        // When no tracked activity exists and this one is outside the main task, a copy of the
        // intent is started in a new task instead of continuing here.
        if (!ActivityTracker.isInMainTask(this) && ActivityTracker.getActivities().isEmpty()) {    // App is not started, create a new task
            LogUtil.e("RNXInit", "Not in main activity task, transforming..");
            Intent copy = new Intent(intent);
            // setFlags replaces every flag the incoming intent carried with FLAG_ACTIVITY_NEW_TASK
            // alone.
            copy.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(copy);
            return true;
        }

        if (isTaskRoot() && ActivityTracker.isInMainTask(this)) {
            LogUtil.e("RNXInit", "Show splash");
            mShowSplash = true;
            showSplash();
        }

        // Registration lets SchemeModule.schemeCallback find this activity through getLatest and
        // set its result; onDestroy undoes it.
        SchemeRegistry.getInstance().register(this);
        mPath = path;
        mUri = uri;
        return false;
    }

    @Override
    protected void startSplashTask() {
        // Assigned before start so checkProjectId can reach it through the field.
        mSplashTask = new ReactSplashTask();
        mSplashTask.start();
    }


    /**
     * Builds a map with the URL, two fresh random UUIDs (adrToken and callbackId) and, when extras
     * exist, the extras converted while ignoring unknown value types, then emits it as
     * rnx_internal_receiveScheme. Neither UUID is stored on this side.
     */
    private void sendSchemeEvent(Uri uri, ReactContext reactContext, Bundle extras) {
        String adrToken = UUID.randomUUID().toString();
        String callbackId = UUID.randomUUID().toString();

        WritableMap map = Arguments.createMap();
        map.putString("url", uri.toString());
        map.putString("adrToken", adrToken);
        map.putString("callbackId", callbackId);
        if (extras != null) {
            map.putMap("data", Arguments.fromBundleIgnoreUnknown(extras));
        }
        LogUtil.e("Scheme", "给 JS 发送scheme消息: url=" + uri.toString());
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("rnx_internal_receiveScheme", map);
    }

    /**
     * Compared with String.equals against the URI scheme, so case must match exactly.
     */
    protected abstract String getScheme();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal happens after the base class teardown and runs for every instance, including
        // restored ones finished in onCreate.
        SchemeRegistry.getInstance().unregister(this);
    }

    @Override
    protected boolean shouldShowSplash() {
        return mShowSplash;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes IsFirstLaunch as false into the saved state after the base class has written its
        // own values.
        outState.putBoolean("IsFirstLaunch", false);
    }

    protected class ReactSplashTask extends SplashTask {
        protected ReactSplashTask() {
            super();
        }

        @Override
        protected ReactIniter createIniter() {
            // For /open, moduleName defaults to "naive", and initView and initProps are added only
            // when non-empty. Example: ?projectId=p1&moduleName=home&initView=Detail gives module
            // "home" and props {view: "Detail"}; initProps is passed through as a raw string.
            if (PATH_OPEN.equals(mPath)) {
                String moduleName = mUri.getQueryParameter("moduleName");
                if (moduleName == null) {
                    moduleName = "naive";
                }
                HashMap<String, Serializable> initialProps = new HashMap<>();
                String viewName = mUri.getQueryParameter("initView");
                String initialPropsString = mUri.getQueryParameter("initProps");
                if (!TextUtils.isEmpty(viewName)) {
                    initialProps.put("view", viewName);
                }
                if (!TextUtils.isEmpty(initialPropsString)) {
                    initialProps.put("initialProps", initialPropsString);
                }
                // A splash layout of -1 is passed when no splash is shown.
                mIniter = ReactIniter.getBuilder()
                        .setProjectId(getProjectId())
                        .setModuleName(moduleName)
                        .setFromScheme(true)
                        .setSplashLayout(shouldShowSplash() ? getSplashLayoutId() : -1)
                        .setExtraProps(initialProps)
                        .build();
            } else if (PATH_BIZ.equals(mPath) || PATH_RNPLUS.equals(mPath)) {
                String moduleName = mUri.getQueryParameter("moduleName");
                if (moduleName == null) {
                    moduleName = "naive";
                }
                mIniter = ReactIniter.getBuilder()
                        .setProjectId(getProjectId())
                        .setModuleName(moduleName)
                        .setSplashLayout(shouldShowSplash() ? getSplashLayoutId() : -1)
                        .setFromScheme(true)
                        .build();
            } else {
                // For any other path the base initer is used instead.
                mIniter = null;
            }
            return mIniter != null ? mIniter : super.createIniter();
        }

        @Override
        protected void checkProjectId() {
            super.checkProjectId();
            if (ResourceRegistry.getInstance().getProject(mUri.getQueryParameter("projectId") + "_android") == null) {
                mSplashTask.cancel();
                setResult(Activity.RESULT_CANCELED);
                finish();
                LogUtil.e("RNXInit", "ProjectId is not in this project");
            }
        }

        @Override
        protected void listenForProjectReady() {
            // Every object on the bus is cast to ReactPageEvent, and only INITER_READY events
            // whose data is this task's initer (reference equality) pass c. The stream then goes
            // through f(1L), and the disposable returned by j is handed to addDisposable.
            addDisposable(EventBus.getInstance().toObservable().c(new Predicate<Object>() {
                @Override
                public boolean test(@e Object o) throws Exception {
                    ReactPageEvent reactPageEvent = (ReactPageEvent) o;
                    return reactPageEvent.type == CommandQueue.INITER_READY && reactPageEvent.data == getIniter();
                }
            }).f(1L).j(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    ReactPageEvent event = (ReactPageEvent) o;
                    // For /biz and /rnplus the URL is delivered to the JavaScript runtime of the
                    // ready initer's project. It is sent with the current React context and this
                    // intent's extras, and this happens only when a top activity exists; otherwise
                    // the case is only logged.
                    if (PATH_BIZ.equals(mPath) || PATH_RNPLUS.equals(mPath)) {
                        ReactIniter bizIniter = (ReactIniter) event.data;
                        Activity activity = ActivityTracker.getTopActivity();
                        if (activity != null) {
                            AppRestarter.ensureRunning(getApplicationContext());
                            ReactInstanceManager reactInstanceManager = ReactHostRegistry.getInstance().getReactInstanceManager(bizIniter.projectID);
                            sendSchemeEvent(mUri, reactInstanceManager.getCurrentReactContext(), getIntent().getExtras());
                            // CLOSE_SPLASH is posted 500 ms later through the main handler, not
                            // immediately, and it carries mIniter, not the event's initer.
                            MainHandler.get().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getInstance().post(new ReactPageEvent(CommandQueue.CLOSE_SPLASH, mIniter));
                                }
                            }, 500);
                        } else {
                            DebugLogger.getInstance(getApplicationContext()).log("AppBehavior", "Cannot find top activity");
                            LogUtil.e(com.obdetro.react.init.ReactInitLog.TAG, "Cannot find top activity");
                        }
                    } else {
                        // Other paths hand the ready initer straight to LAUNCH_PAGE.
                        EventBus.getInstance().post(new ReactPageEvent(CommandQueue.LAUNCH_PAGE, event.data));
                    }
                }
            }));
        }
    }
}
