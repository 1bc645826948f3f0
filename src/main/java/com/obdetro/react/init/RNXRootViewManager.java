/*
 * Creates and tracks the React root views for launch requests sent over RxBus. init must run
 * first: it stores the Application and subscribes to two events. CREATE_ROOT_VIEW makes
 * initRootView run on the main thread, and CLEAN_FLOW removes a view by the request's uuid.
 * initRootView chooses the RN30 or newer root view class by project version and attaches any
 * splash. It then measures the view and starts the React application. The wrapper is registered in
 * the map, and INITIALIZED_ROOT_VIEW is sent, only when the root view gets its first child.
 */
package com.obdetro.react.init;

import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.uimanager.ReactRoot;
import com.facebook.rn30.ReactRootView;
import com.facebook.rn30.react.R;
import com.facebook.rn30.react.uimanager.DisplayMetricsHolder;
import com.obdetro.adapter.ArgumentsExt;
import com.obdetro.kit.EventConst;
import com.obdetro.react.CustomSplashProvider;
import com.obdetro.react.ReactRootViewWithSplash;
import com.obdetro.react.rn30.splashview.SplashViewManager;
import com.obdetro.tool.RNVersion;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.rxbus.RxEvent;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppUtils;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;
import com.evsafen.standardwormpex.initutils.QUtil;
import com.evsafen.standardwormpex.toast.ShadowToast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.HashMap;
import java.util.Map;

public class RNXRootViewManager {
    private static final RNXRootViewManager instance = new RNXRootViewManager();
    /**
     * Keyed by ReactIniter.uuid. An entry exists only from the first child added to a root view
     * until a CLEAN_FLOW event for the same request.
     */
    private final Map<String, ReactRootViewWithSplash> rootViewMap = new HashMap();
    private Application application;

    public static RNXRootViewManager getInstance() {
        return instance;
    }

    /**
     * Each call adds two more subscriptions, so calling it twice would handle every event twice.
     * The stored application is used as the context for every view created later.
     */
    public void init(Application application) {
        this.application = application;
        RxBus.inst().toObserver()
                .filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(RxEvent rxEvent) throws Exception {
                        return EventConst.CREATE_ROOT_VIEW == rxEvent.type;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RxEvent>() {
                    @Override
                    public void accept(RxEvent rxEvent) throws Exception {
                        initRootView((ReactIniter) rxEvent.data);
                    }
                });

        RxBus.inst().toObserver()
                .filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(RxEvent rxEvent) throws Exception {
                        return EventConst.CLEAN_FLOW == rxEvent.type &&
                                rxEvent.data instanceof ReactIniter;
                    }
                }).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent rxEvent) throws Exception {
                ReactIniter initer = (ReactIniter) rxEvent.data;
                rootViewMap.remove(initer.uuid);
            }
        });
    }

    /**
     * Needs a React host for initer.projectID. When a splash is configured, it also needs that
     * host's current React context to exist, because the native module is fetched from it
     * directly.
     */
    private void initRootView(final ReactIniter initer) {
        QUtil.traceBegin("createRootView");

        final ReactRootViewWithSplash reactRootViewWithSplash = new ReactRootViewWithSplash(new ContextThemeWrapper(application, R.style.Theme_ReactNative_AppCompat_Light));
        ReactInstanceManager reactInstanceManager = ReactHostManager.getInstance().getReactNativeHost(initer.projectID).getReactInstanceManager();
        ReactRoot reactRootView = null;
        if (RNVersion.get(initer.projectID) == RNVersion.Version.RN30) {
            reactRootView = new ReactRootView(new ContextThemeWrapper(application, R.style.Theme_ReactNative_AppCompat_Light)) {
                // The flag makes the registration below run once per root view, on the first
                // child; later children return right after the super call.
                private boolean firstIn = true;

                @Override
                public void onViewAdded(View child) {
                    super.onViewAdded(child);
                    if (firstIn == false) {
                        return;
                    }
                    firstIn = false;

                    QUtil.traceBegin("rootViewInited");
                    RNXMonitor.JS.rootViewAdded(initer.projectID);

                    // Because the entry is added only here, getRootView returns null until React
                    // content has actually been added to the view.
                    rootViewMap.put(initer.uuid, reactRootViewWithSplash);
                    RxBus.inst().send(new RxEvent(EventConst.INITIALIZED_ROOT_VIEW, initer));
                    QUtil.traceEnd();
                }
            };
        } else {
            reactRootView = new com.facebook.react.ReactRootView(new ContextThemeWrapper(application, R.style.Theme_ReactNative_AppCompat_Light)) {
                private boolean firstIn = true;

                @Override
                public void onViewAdded(View child) {
                    super.onViewAdded(child);
                    if (firstIn == false) {
                        return;
                    }
                    firstIn = false;

                    QUtil.traceBegin("rootViewInited");
                    RNXMonitor.JS.rootViewAdded(initer.projectID);

                    rootViewMap.put(initer.uuid, reactRootViewWithSplash);
                    RxBus.inst().send(new RxEvent(EventConst.INITIALIZED_ROOT_VIEW, initer));
                    QUtil.traceEnd();
                }
            };
        }
        reactRootViewWithSplash.setReactRootView(reactRootView);

        // A custom splash takes precedence over launchImageId, but only when the Application
        // implements CustomSplashProvider. For example, with launchImageCustomImpl true, a plain
        // Application and launchImageId 5, the image branch is used instead.
        if (initer.launchImageCustomImpl && application instanceof CustomSplashProvider) {
            reactRootViewWithSplash.setSplashView(
                    ((CustomSplashProvider) application).setCustomSplashImpl(application));
            // The splash view is passed to the SplashViewManager native module that matches the
            // project's RN version.
            if (RNVersion.get(initer.projectID) == RNVersion.Version.RN30) {
                ReactHostManager.getInstance().getReactInstanceManager(initer.projectID).getCurrentReactContext().
                        <SplashViewManager>getNativeModule(SplashViewManager.class).
                        setSplashView(reactRootViewWithSplash.getSplashView());
            } else {
                ReactHostManager.getInstance().getReactInstanceManager(initer.projectID).getCurrentReactContext().
                        <com.obdetro.react.views.splashview.SplashViewManager>getNativeModule(com.obdetro.react.views.splashview.SplashViewManager.class).
                        setSplashView(reactRootViewWithSplash.getSplashView());
            }

        } else if (initer.launchImageId > 0) {
            reactRootViewWithSplash.setSplashImage(initer.launchImageId);

            if (RNVersion.get(initer.projectID) == RNVersion.Version.RN30) {
                ReactHostManager.getInstance().getReactInstanceManager(initer.projectID).getCurrentReactContext().
                        <SplashViewManager>getNativeModule(SplashViewManager.class).
                        setSplashView(reactRootViewWithSplash.getSplashImage());
            } else {
                ReactHostManager.getInstance().getReactInstanceManager(initer.projectID).getCurrentReactContext().
                        <com.obdetro.react.views.splashview.SplashViewManager>getNativeModule(com.obdetro.react.views.splashview.SplashViewManager.class).
                        setSplashView(reactRootViewWithSplash.getSplashImage());
            }
        }

        // Measure the root view against the screen size, retrying up to three times; restart the app if all attempts fail
        int retryCount = 3;
        // Display metrics are read again on each attempt. Success on the first try breaks with
        // retryCount still 3. Two failures followed by a success leave it at 1. Three failures
        // bring it to 0.
        while (retryCount > 0) {
            final DisplayMetrics screenDisplayMetrics = DisplayMetricsHolder.getScreenDisplayMetrics();
            try {
                reactRootViewWithSplash.measure(
                        View.MeasureSpec.makeMeasureSpec(screenDisplayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(screenDisplayMetrics.heightPixels, View.MeasureSpec.AT_MOST));
                break;
            } catch (Throwable e) {
                Log.u("StartReactApplicationDebug", "invoke_measure_error", e);
            }
            retryCount--;
        }

        // This is reached only after three caught measurement failures. The restart is posted 2000
        // ms later, and this method still goes on to start the React application.
        if (retryCount < 1) {
            ShadowToast.show(Toast.makeText(application, "故障：重新启动...", Toast.LENGTH_LONG));
            HandlerProvider.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.restartApp(application);
                }
            }, 2000);
        }

        Bundle launchOptions = ArgumentsExt.toBundle(initer.launchOptions);
        // Each launch gets a fresh "vcTag" value from ActivityStackUtil in its launch options.
        launchOptions.putInt("vcTag", ActivityStackUtil.getNextUniquekey());
        // The cast follows the runtime class chosen above, so each version's startReactApplication
        // receives the same manager, module name and options.
        if (reactRootView instanceof ReactRootView) {
            ((ReactRootView) reactRootView).startReactApplication(
                    reactInstanceManager, initer.moduleName, launchOptions);
        } else {
            ((com.facebook.react.ReactRootView) reactRootView).startReactApplication(
                    reactInstanceManager, initer.moduleName, launchOptions);
        }
        // The second argument is true whenever either kind of splash was requested.
        RNXMonitor.JS.runAppBegin(
                initer.projectID,
                initer.launchImageId > 0 || initer.launchImageCustomImpl);
        QUtil.traceEnd();
    }

    /**
     * Looks up by the request's uuid, so only the same ReactIniter instance, or a deserialized
     * copy of it, finds its view.
     */
    public synchronized ReactRootViewWithSplash getRootView(ReactIniter reactIniter) {
        return rootViewMap.get(reactIniter.uuid);
    }
}
