/*
 * Keeps one React Native host per project ID and moves each host through a load state machine
 * driven by RxBus events. An INIT_RNX event first resolves the project's RN version off the main
 * thread. It then creates, rebuilds, answers or queues the host on the main thread. Context
 * initialization, business-bundle loading and success come back as further events, which a
 * main-thread handler accepts only in list order. A third subscriber runs on the resource IO
 * looper and holds back the final success notice while the first hot-update check is running, so a
 * freshly prepared package can replace the loaded one and force a host rebuild. The state shared
 * across threads is the mHostInfo map, which is locked on itself in host creation and most
 * getters, and the loadQueue of repeat requests waiting for success.
 */
package com.obdetro.react.init;

import android.app.Application;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMarker;
import com.facebook.react.bridge.ReactMarkerConstants;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.debug.AnimationsDebugModule;
import com.facebook.react.modules.network.ReactCookieJarContainer;
import com.facebook.rn30.MainReactPackage;
import com.obdetro.adapter.RNXPackage;
import com.obdetro.kit.EventConst;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.reswizard.core.QPIOUtils;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.reswizard.rxevent.FirstUpdateInfoProvider;
import com.obdetro.tool.RNVersion;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.config.ConfigCenter;
import com.evsafen.sdk.okhttp3.OkHttpClientFactory;
import com.evsafen.sdk.recovery.RecoveryModelManager;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.rxbus.RxEvent;
import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.standardwormpex.initutils.QUtil;
import com.evsafen.standardwormpex.toast.ShadowToast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Singleton: all state lives in the one instance created eagerly when the class loads.
 */
public class ReactHostManager {
    private static final ReactHostManager mInstance = new ReactHostManager();
    private Application application;
    private ReactPackage[] customReactPackages;
    /**
     * When true, checkOrCreateHost only records a placeholder HostInfo with no host for the
     * project instead of building one.
     */
    private volatile boolean forceUpdating = false;
    /**
     * Project ID to host record; each record's state follows the order of the states list in
     * registerRNXStateHandler.
     */
    private final Map<String, HostInfo> mHostInfo = new HashMap<>();
    /**
     * Initers that asked for a project whose host was still loading; notifySuccess removes and
     * answers every entry with a matching project ID.
     */
    private List<ReactIniter> loadQueue = new CopyOnWriteArrayList<>();

    private ReactHostManager() {
    }

    public static ReactHostManager getInstance() {
        return mInstance;
    }

    /**
     * Must run before hosts are requested: it stores the Application that every RNXHost is built
     * with and subscribes the three event handlers. The OkHttp client factory installs a
     * ReactCookieJarContainer as the cookie jar.
     */
    public void init(final Application application) {
        this.application = application;
        OkHttpClientProvider.replaceOkHttpClient(new OkHttpClientFactory() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                return builder.cookieJar(new ReactCookieJarContainer()).build();
            }
        });
        registerCreateRNX();
        registerRNXStateHandler();
        registerWaitUpdateHandler();
    }

    /**
     * Defaults used when the app_config or localPackage config lacks its key: whether success
     * waits for the first hot-update check, and the deadline offset that diff adds to the boot
     * time.
     */
    public static boolean waitQPUpdate = false;
    public static int waitQPTimeout;
    private static final String WCONFIG_KEY_APP_CONIG = "app_config";
    private static final String WCONFIG_KEY_ENABLE_WAIT_QP = "delayPushVCByQPFirstCheckUpdate";

    /**
     * Only the listed event types pass the filter, and the consumer runs on the looper of
     * QPIOUtils' IO handler, so its fields, mWorkMap included, are used by that one thread; the
     * chains it posts run on the main looper.
     */
    private void registerWaitUpdateHandler() {
        RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            private final HashSet<Integer> mHandedEvents = new HashSet<>(Arrays.asList(
                    com.obdetro.reswizard.rxevent.EventConst.START_REQUEST_QP_INFOS,
                    com.obdetro.reswizard.rxevent.EventConst.REQUEST_QP_INFOS_FAILED,
                    com.obdetro.reswizard.rxevent.EventConst.UPDATE_NO_QP,
                    com.obdetro.reswizard.rxevent.EventConst.SHOULD_UPDATE_QP,
                    com.obdetro.reswizard.rxevent.EventConst.PREPARE_QP_SUCCESS,
                    com.obdetro.reswizard.rxevent.EventConst.REQUEST_FINISHED,
                    EventConst.LOADED_BUSIESS_QP
            ));

            @Override
            public boolean test(RxEvent event) throws Exception {
                return mHandedEvents.contains(event.type);
            }
        }).observeOn(AndroidSchedulers.from(QPIOUtils.getIOHandler().getLooper())).subscribe(new Consumer<RxEvent>() {
            // Boot timestamp that every deadline is measured from: a chain's deadline is mInitTime
            // plus its timeout, not the time the chain was made.
            private final long mInitTime = BaseApplication.sInitBootTime;
            // Counts START_REQUEST_QP_INFOS events; mQPRequesting starts true so events before the
            // first request still count as inside the first check.
            private int mQPRequestCounter = 0;
            private boolean mQPRequesting = true;
            // Project ID to the chain currently blocking it; a chain with a null initer marks a
            // pending update for a project whose business bundle has not loaded yet.
            private Map<String, CancelableFlowChain> mWorkMap = new HashMap<>();
            private Handler mMainHandler = new Handler(HandlerProvider.getMainHandler().getLooper());
            private Boolean waitQPCache = null;
            private Integer configTimeoutCache = null;

            // Read once from app_config and cached for the consumer's lifetime; a missing config
            // or key falls back to the static waitQPUpdate.
            private boolean waitQPEnabled() {
                if (waitQPCache != null) {
                    return waitQPCache;
                }
                JSONObject appConfig = ConfigCenter.getInstance().getJsonObjectConfig(WCONFIG_KEY_APP_CONIG);
                boolean result = waitQPUpdate;
                if (appConfig != null) {
                    result = appConfig.optBoolean(WCONFIG_KEY_ENABLE_WAIT_QP, result);
                }
                waitQPCache = result;
                return result;
            }

            // True only during the first request: counter 0 with the flag still at its initial
            // true, or counter 1 before a failed, no-update or finished event. A second START
            // makes the counter 2, and this stays false from then on.
            private boolean inFirstQPRequesting() {
                return mQPRequestCounter <= 1 && mQPRequesting;
            }

            // Cached after the first read, like waitQPEnabled: qpUpdateTimeout from the
            // localPackage config, else waitQPTimeout.
            private int getConfigTimeout() {
                if (configTimeoutCache != null) {
                    return configTimeoutCache;
                }
                JSONObject localPkgConfig = ConfigCenter.getInstance().getJsonObjectConfig("localPackage");
                int result = waitQPTimeout;
                if (localPkgConfig != null) {
                    configTimeoutCache = localPkgConfig.optInt("qpUpdateTimeout", result);
                } else {
                    configTimeoutCache = result;
                }
                return configTimeoutCache;
            }

            // Time left before the deadline mInitTime + timeout. For example, mInitTime 1000,
            // timeout 3000 and realTime 2500 give 1500. A realTime of 4500 gives -500, which
            // delayRun treats as already due.
            private long diff(long realTime, int timeout) {
                return mInitTime + timeout - realTime;
            }

            /**
             * 以业务为维度，用CancelableFlowChain串联起某个业务的起始流程和更新流程
             * 当其合并后就不能再分开
             */
            private void delayRun(ReactIniter initer, long realTime, int timeout, long blockingBeginTime) {
                CancelableFlowChain runnable = new CancelableFlowChain(initer.projectID, initer, timeout, blockingBeginTime);
                // A non-positive delay posts the chain at once; either way its run happens on the
                // main thread.
                long delay = diff(realTime, timeout);
                if (delay > 0) {
                    mMainHandler.postDelayed(runnable, delay);
                } else {
                    mMainHandler.post(runnable);
                }
                // The map entry now points at this chain, so later update or release steps act on
                // it.
                mWorkMap.put(initer.projectID, runnable);
            }

            // Called when a business bundle has loaded. If an update placeholder already waits for
            // the project, that package's timeout replaces the config timeout, so blocking lasts
            // until the update's deadline. The blocking begin time is now.
            private void blockingFlow(ReactIniter initer, long realTime, int timeout) {
                CancelableFlowChain preUpdateHeader = mWorkMap.get(initer.projectID);
                delayRun(initer, realTime, preUpdateHeader != null ? preUpdateHeader.maxWaitTime : timeout, realTime);
            }

            // Strips a trailing _android, so abc_android becomes abc; other IDs are returned
            // unchanged.
            private String packageId2ProjectId(String packagdId) {
                if (packagdId.endsWith("_android")) {
                    return packagdId.substring(0, packagdId.length() - "_android".length());
                }
                return packagdId;
            }

            // Called for each package that the first check says must be updated.
            private void updateFlow(final String packageId, long realTime, int timeout) {
                final String projectId = packageId2ProjectId(packageId);
                CancelableFlowChain chain = mWorkMap.get(projectId);
                if (chain == null || chain.initer == null) {  // 之前没有流程
                    mWorkMap.put(projectId, new CancelableFlowChain(projectId, null, timeout, realTime));  // 更新流程的起始时间是已经开始时间后，但需要有串联流程
                    return;
                } else {
                    // A business chain still pending is cancelled and reposted with the package's
                    // timeout. It keeps its original blocking begin time, so the logged blocking
                    // time covers the whole wait. If the chain already ran, the update no longer
                    // holds success back.
                    if (chain.cancelIfUnfinished()) {
                        delayRun(chain.initer, realTime, timeout, chain.blockingBeginTime);
                    }
                }
            }

            // Called when an update package has been prepared. It acts only if that package is
            // already loaded and the project's chain could still be cancelled, so success that was
            // already sent is not followed by a rebuild.
            private void reloadIfPossible(String packageId) {
                final Package pkg = ResWizard.getInstance().getLoadedPackage(packageId);
                if (pkg != null && pkg.isLoaded != 0) {
                    final String projectId = packageId2ProjectId(packageId);
                    CancelableFlowChain ccfc = mWorkMap.get(projectId);
                    if (ccfc != null && ccfc.cancelIfUnfinished()) {
                        if (!ResWizard.getInstance().replaceSinglePackage(packageId)) {
                            return;
                        }
                        // On the main thread, the host is marked LOADING_RNX_ERROR and INIT_RNX is
                        // sent again. checkOrCreateHost then takes its rebuild branch, destroying
                        // the old instance manager and loading the replaced package in a new host.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                HostInfo info = mHostInfo.get(projectId);
                                if (info == null) {
                                    return;
                                }
                                info.mHostState = EventConst.LOADING_RNX_ERROR;
                                RxBus.inst().send(new RxEvent(EventConst.INIT_RNX, info.mReactIniter));
                            }
                        });
                    }
                }
            }

            // Ends all waiting. Each pending chain with an initer is reposted as a fresh chain
            // with timeout 0, so its success check runs on the main thread at once. Placeholder
            // chains are simply dropped.
            private void releaseAllFlow() {
                for (Map.Entry<String, CancelableFlowChain> entry : mWorkMap.entrySet()) {
                    CancelableFlowChain chain = entry.getValue();
                    // Marks the old chain finished and removes it from the main queue, so its
                    // success check cannot also run.
                    if (chain.cancelIfUnfinished()) {
                        if (chain.initer != null) {
                            mMainHandler.post(new CancelableFlowChain(chain.projectId, chain.initer, 0, chain.blockingBeginTime));
                        }
                    }
                }
                mWorkMap.clear();
            }

            @Override
            public void accept(RxEvent event) throws Exception {
                // Every realTime and blocking time below is taken from this elapsedRealtime clock.
                long currentTime = SystemClock.elapsedRealtime();
                if (event.type == com.obdetro.reswizard.rxevent.EventConst.START_REQUEST_QP_INFOS) {
                    mQPRequesting = true;
                    mQPRequestCounter++;
                }
                if (event.type == com.obdetro.reswizard.rxevent.EventConst.REQUEST_QP_INFOS_FAILED
                        || event.type == com.obdetro.reswizard.rxevent.EventConst.UPDATE_NO_QP
                        || event.type == com.obdetro.reswizard.rxevent.EventConst.REQUEST_FINISHED) {
                    mQPRequesting = false;
                }
                // This runs before the enabled check. When waiting is off or the first check is
                // over, releaseAllFlow below flushes the new chain in the same call.
                if (event.type == EventConst.LOADED_BUSIESS_QP) {
                    blockingFlow((ReactIniter) event.data, currentTime, getConfigTimeout());
                }
                if (!waitQPEnabled() || !inFirstQPRequesting()) {
                    releaseAllFlow();
                    return;
                }

                if (event.type == com.obdetro.reswizard.rxevent.EventConst.SHOULD_UPDATE_QP) {
                    // The SHOULD_UPDATE_QP payload is a list whose element at index 1 is the
                    // collection of packages to update.
                    Collection<? extends Package> list4update = (Collection<? extends Package>) ((List) event.data).get(1);
                    for (Package pkg : list4update) {
                        updateFlow(pkg.packageId, currentTime, pkg.timeout);
                    }
                }
                if (event.type == com.obdetro.reswizard.rxevent.EventConst.PREPARE_QP_SUCCESS) {
                    // The PREPARE_QP_SUCCESS payload is a list whose first element is the prepared
                    // package.
                    Package pkg = ((List<Package>) event.data).get(0);
                    reloadIfPossible(pkg.packageId);
                }
            }

            // Links a project's blocking step with its update step. run and cancelIfUnfinished
            // both flip finined from false to true, so whichever comes first wins and the other
            // does nothing.
            class CancelableFlowChain implements Runnable {
                public final AtomicBoolean finined = new AtomicBoolean(false);
                public final int maxWaitTime;
                public final String projectId;
                public final long blockingBeginTime;
                public final ReactIniter initer;

                public CancelableFlowChain(String payloadProjectId, ReactIniter payloadIniter, int payloadMaxWaitTime, long beginTime) {
                    maxWaitTime = payloadMaxWaitTime;
                    projectId = payloadProjectId;
                    initer = payloadIniter;
                    blockingBeginTime = beginTime;
                }

                @Override
                public void run() {
                    UiThreadUtil.assertOnUiThread();
                    if (!finined.compareAndSet(false, true)) {
                        return;
                    }
                    // Placeholder chains from updateFlow carry no initer and have nothing to
                    // release.
                    if (initer == null) {
                        return;
                    }
                    Log.u("wait_qp_update_blocking_time", initer.projectID + ":" + (SystemClock.elapsedRealtime() - blockingBeginTime));
                    final HostInfo info = mHostInfo.get(initer.projectID);
                    // Success is sent only if the host is still at LOADED_BUSIESS_QP; a host that
                    // reloadIfPossible moved to error gets no success from this chain.
                    if (info != null && EventConst.LOADED_BUSIESS_QP == info.mHostState) {
                        notifySuccess(initer);
                    }
                }

                /**
                 * Returns false if the chain had already run or been cancelled. For a placeholder,
                 * it returns true only while the deadline has not passed; with diff at -200 it
                 * returns false, and reloadIfPossible then does nothing.
                 */
                public boolean cancelIfUnfinished() {
                    if (finined.compareAndSet(false, true)) {
                        mMainHandler.removeCallbacks(this);
                        // 没有业务流程的更新流程，超过等待时间后视为未取消
                        return initer != null || diff(SystemClock.elapsedRealtime(), maxWaitTime) >= 0;
                    } else {
                        return false;
                    }
                }
            }
        });
    }

    /**
     * Read by every RNXHost's getPackages and by the rebuild branch of checkOrCreateHost, so it
     * has to be set before the first host is built.
     */
    public ReactPackage[] getCustomReactPackages() {
        return customReactPackages;
    }

    public void setCustomReactPackages(ReactPackage[] reactPackages) {
        customReactPackages = reactPackages;
    }

    /**
     * Announces success for this initer, then for every queued initer with the same project ID.
     * Walking from the end lets remove(i) drop an entry without shifting the entries still to
     * visit.
     */
    private void notifySuccess(ReactIniter initer) {
        RxBus.inst().send(new RxEvent(EventConst.LOAD_RNX_SUCCESS, initer));
        for (int i = loadQueue.size() - 1; i >= 0; i--) {
            final ReactIniter sameIniter = loadQueue.get(i);
            if (initer.projectID.equals(sameIniter.projectID)) {
                loadQueue.remove(i);
                RxBus.inst().send(new RxEvent(EventConst.LOAD_RNX_SUCCESS, sameIniter));
            }
        }
    }

    /**
     * Handles INIT_RNX in two hops. The RN version lookup runs through QUtil.shadowRun, and host
     * creation then runs through QUtil.mainRun under the mHostInfo lock.
     */
    private void registerCreateRNX() {
        RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent event) throws Exception {
                return EventConst.INIT_RNX == event.type;
            }
        }).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(final RxEvent event) throws Exception {
                final ReactIniter data = (ReactIniter) event.data;
                // 先在后台线程获取RN版本号，再回到主线程创建Host
                QUtil.shadowRun(new Runnable() {
                    @Override
                    public void run() {
                        // Has to finish before createHost, because RNXHost chooses its packages
                        // and bundle loader from the version stored here.
                        getRNVersion(data.projectID);
                        QUtil.mainRun(new Runnable() {
                            @Override
                            public void run() {
                                QUtil.traceBegin("CreateReactHost");
                                synchronized (mHostInfo) {
                                    checkOrCreateHost(data);
                                }
                                QUtil.traceEnd();
                            }
                        }, "CreateReactHost");
                    }
                }, "GetRNVersion");
            }
        });
    }

    /**
     * Stores the project's RN version, or the exception from the lookup, in the RNVersion holder.
     * The lookup is skipped when a record exists in any state except LOADING_RNX_ERROR, so a
     * rebuild after an error looks the version up again.
     */
    private void getRNVersion(String projectId) {
        synchronized (mHostInfo) {
            //这里还是要判断一下是否已经添加过的。
            if (mHostInfo.containsKey(projectId) && mHostInfo.get(projectId).mHostState != EventConst.LOADING_RNX_ERROR) {
                return;
            }
            try {
                RNXVersionHelper mVersionHelper = new RNXVersionHelper();
                RNVersion.Version version = mVersionHelper.getRNVersionByProjectId(projectId);
                RNVersion.getRNVersionHolder().set(projectId, version);
            } catch (Exception e) {
                RNVersion.getRNVersionHolder().set(projectId, e);
            }
        }
    }

    /**
     * Decides per project: with no record it builds a host, an errored record is torn down and
     * rebuilt, a finished one is answered at once, and one still loading queues the initer.
     */
    private void checkOrCreateHost(ReactIniter payload) {
        UiThreadUtil.assertOnUiThread();
        ReactIniter initer = payload;
        if (forceUpdating) {
            synchronized (mHostInfo) {
                // The placeholder has a null host, so getReactNativeHost returns null for this
                // project.
                HostInfo info = new HostInfo(null, initer);
                mHostInfo.put(initer.projectID, info);
            }
            return;
        }
        HostInfo info = mHostInfo.get(initer.projectID);
        if (info == null) {
            createHost(initer);
        } else if (info.mHostState == EventConst.LOADING_RNX_ERROR) {
            // Every RNXPackage among the custom packages is reset for this project before the new
            // host is built.
            for (ReactPackage reactPackage : customReactPackages) {
                if (reactPackage instanceof RNXPackage) {
                    ((RNXPackage) reactPackage).resetForProjectId(initer.projectID);
                }
            }
            info.mReactInstanceManager.destroy();
            mHostInfo.remove(info);
            createHost(initer);
        } else if (info.mHostState == EventConst.LOAD_RNX_SUCCESS) {
            notifySuccess(initer);
        } else {
            // The host exists but has not reached LOAD_RNX_SUCCESS; notifySuccess answers this
            // initer later.
            loadQueue.add(initer);
        }
    }

    /**
     * The record goes into the map at INIT_RNX before loading starts, so the state events that
     * follow find it.
     */
    private void createHost(final ReactIniter initer) {
        UiThreadUtil.assertOnUiThread();
        final String projectID = initer.projectID;
        RNXMonitor.RNX.noBizBegin(projectID);
        PreviewBundleLoader.inst.startReadBiz(projectID);
        Assertions.assertNotNull(ApplicationUtil.getApplication(), "Application has been recycled");
        final RNXHost host = new RNXHost(application, initer);
        final HostInfo info = new HostInfo(host, initer);
        mHostInfo.put(projectID, info);
        info.mHostState = EventConst.INIT_RNX;
        info.mReactInstanceManager = host.getReactInstanceManager();
        final ReactInstanceManager reactInstanceManager = host.getReactInstanceManager();
        reactInstanceManager.createReactContextInBackground();
        // The listener fires once: it announces LOADED_RNX_PLATFORM, which advances the state
        // machine, and then removes itself.
        reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext context) {
                RxBus.inst().send(new RxEvent(EventConst.LOADED_RNX_PLATFORM, initer));
                reactInstanceManager.removeReactInstanceEventListener(this);
            }
        });
    }

    private void registerRNXStateHandler() {
        // 状态按列表顺序流转
        final List<Integer> states = Arrays.asList(
                EventConst.INIT_RNX,
                EventConst.LOADED_RNX_PLATFORM,
                EventConst.LOADED_BUSIESS_QP,
                EventConst.LOAD_RNX_SUCCESS,
                EventConst.LOADING_RNX_ERROR
        );
        RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent event) throws Exception {
                return states.contains(event.type);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent event) throws Exception {
                // A state's position in the list is its rank; the filter passes only listed types,
                // so a negative index is a guard.
                int state = states.indexOf(event.type);
                if (state < 0) {
                    return;
                }

                ReactIniter payload = (ReactIniter) event.data;
                HostInfo info = mHostInfo.get(payload.projectID);
                if (info == null) {
                    // 这个判断可能不准确，因为Map不是线程安全的
                    return;
                }

                // 错误事件直接更改节点状态
                if (event.type == EventConst.LOADING_RNX_ERROR) {
                    info.mHostState = event.type;
                    return;
                }

                // A record whose state is not in the list is left unchanged.
                int stateBeforeReceive = states.indexOf(info.mHostState);
                if (stateBeforeReceive < 0) {
                    return;
                }

                // For example, a host at INIT_RNX (0) that receives LOADED_BUSIESS_QP (2) stays at
                // INIT_RNX, while LOADED_RNX_PLATFORM (1) advances it.
                if (state - stateBeforeReceive == 1) {
                    // 只允许事件顺序流转，不管是收到错误的事件或者重复的中间事件，都不更改节点状态
                    info.mHostState = event.type;
                }

                // Runs for every LOADED_RNX_PLATFORM event, whether or not the state advanced;
                // this is what starts the business-bundle step.
                if (event.type == EventConst.LOADED_RNX_PLATFORM) {
                    // In the first recovery model, the business step waits for the first update to
                    // finish. If the sticky listener fires at once, showTip is already false and
                    // no toast is shown.
                    if(RecoveryModelManager.getInstance().isInFirstRecoveryModel()){
                        final ReactIniter initer = payload;
                        final AtomicBoolean showTip = new AtomicBoolean(true);
                        Log.d("RecoveryModelManager", "in first recovery model block flow");
                        FirstUpdateInfoProvider.getInstance().addFirstUpdateListenerWithStick(new FirstUpdateInfoProvider.FirstUpdateFinishLisener() {

                            @Override
                            public void onFirstUpdateFinished() {
                                Log.d("RecoveryModelManager", "first recovery model load biz");
                                showTip.set(false);
                                RxBus.inst().send(new RxEvent(EventConst.LOADED_BUSIESS_QP, initer));
                            }
                        });
                        if(showTip.get()){
                            ShadowToast.show(Toast.makeText(ApplicationUtil.getContext(), "检测到多次崩溃，App正在更新，请稍后...", Toast.LENGTH_LONG));
                        }
                    }else {
                        RxBus.inst().send(new RxEvent(EventConst.LOADED_BUSIESS_QP, payload));
                    }
                }
            }
        });
    }

    /**
     * Null when the project has no record, and also for a forceUpdating placeholder, whose host is
     * null.
     */
    public ReactNativeHost getReactNativeHost(String projectId) {
        synchronized (mHostInfo) {
            HostInfo info = mHostInfo.get(projectId);
            if (info != null) {
                return info.mReactNativeHost;
            }
            return null;
        }
    }

    public ReactInstanceManager getReactInstanceManager(String projectId) {
        ReactNativeHost host = getReactNativeHost(projectId);
        return host == null ? null : host.getReactInstanceManager();
    }

    /**
     * Only hosts at LOAD_RNX_SUCCESS are included.
     */
    public List<ReactInstanceManager> getReactInstanceManagerList() {
        synchronized (mHostInfo) {
            List<ReactInstanceManager> results = new ArrayList<>();
            if (mHostInfo != null) {
                for (HostInfo info : mHostInfo.values()) {
                    if (info != null && info.mHostState == EventConst.LOAD_RNX_SUCCESS) {
                        results.add(info.mReactInstanceManager);
                    }
                }
            }
            return results;
        }
    }

    public boolean hasCompleteReactHost(String projectId) {
        synchronized (mHostInfo) {
            HostInfo info = mHostInfo.get(projectId);
            return info != null && info.mHostState == EventConst.LOAD_RNX_SUCCESS;
        }
    }

    /**
     * Returns the first host whose manager is RESUMED. HashMap iteration order is unspecified, so
     * when several hosts are resumed, which one is returned is arbitrary.
     */
    public ReactInstanceManager getTopReactInstanceManager() {
        synchronized (mHostInfo) {
            for (HostInfo info : mHostInfo.values()) {
                if (LifecycleState.RESUMED.equals(info.mReactInstanceManager.getLifecycleState())) {
                    return info.mReactInstanceManager;
                }
            }
            return null;
        }
    }

    public ReactIniter getReactIniter(String projectId) {
        synchronized (mHostInfo) {
            HostInfo info = mHostInfo.get(projectId);
            if (info != null) {
                return info.mReactIniter;
            }
            return null;
        }
    }

    /**
     * The project's RN version, read from the RNVersion holder, selects both the packages and the
     * bundle loader.
     */
    private static class RNXHost extends ReactNativeHost {

        final private ReactIniter mIniter;
        private final Application mApplication;

        public RNXHost(Application application, ReactIniter initer) {
            super(application);
            mIniter = initer;
            mApplication = application;
        }

        /**
         * Builds the instance manager tagged with the project ID, in the BEFORE_CREATE lifecycle
         * state.
         */
        @Override
        protected ReactInstanceManager createReactInstanceManager() {
            ReactMarker.logMarker(ReactMarkerConstants.BUILD_REACT_INSTANCE_MANAGER_START);
            ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                    .setProjectId(mIniter.projectID)
                    .setApplication(mApplication)
                    .setJSMainModulePath(getJSMainModuleName())
                    .setUseDeveloperSupport(getUseDeveloperSupport())
                    .setRedBoxHandler(getRedBoxHandler())
                    .setJavaScriptExecutorFactory(getJavaScriptExecutorFactory())
                    .setUIImplementationProvider(getUIImplementationProvider())
                    .setJSIModulesPackage(getJSIModulePackage())
                    .setInitialLifecycleState(LifecycleState.BEFORE_CREATE);

            for (ReactPackage reactPackage : getPackages()) {
                builder.addPackage(reactPackage);
            }

            String jsBundleFile = getJSBundleFile();
            JSBundleLoader jsBundleLoader = getJSBundleLoader();
            // getJSBundleLoader in this class never returns null, so the loader branch is the one
            // taken here.
            if (jsBundleLoader != null) {
                builder.setJSBundleLoader(jsBundleLoader);
            } else if (jsBundleFile != null) {
                builder.setJSBundleFile(jsBundleFile);
            } else {
                builder.setBundleAssetName(Assertions.assertNotNull(getBundleAssetName()));
            }

            ReactInstanceManager reactInstanceManager = builder.build();
            ReactMarker.logMarker(ReactMarkerConstants.BUILD_REACT_INSTANCE_MANAGER_END);
            return reactInstanceManager;
        }

        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is on in every environment except product.
            return !GlobalEnv.isProduct();
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // RN30 uses the rn30 main package. Any other version uses the shell main package plus
            // an RNXPackage whose AnimationsDebugModule is bound to this project's dev settings.
            if (RNVersion.get(mIniter.projectID) == RNVersion.Version.RN30) {
                List<ReactPackage> packages = new ArrayList<>();
                packages.add(new MainReactPackage());
                packages.addAll(Arrays.asList(ReactHostManager.getInstance().getCustomReactPackages()));
                return packages;
            } else {
                List<ReactPackage> packages = new ArrayList<>();
                packages.add(new com.facebook.react.shell.MainReactPackage());
                packages.addAll(Arrays.asList(ReactHostManager.getInstance().getCustomReactPackages()));
                packages.add(new RNXPackage() {
                    @Override
                    public List<NativeModule> newNativeModules(ReactApplicationContext reactApplicationContext) {
                        return ArraysAsNativeModules(
                                new AnimationsDebugModule(
                                        reactApplicationContext,
                                        RNXDevSettingImpl.get(reactApplicationContext, RNXHost.this.mIniter.projectID)));
                    }
                });
                return packages;
            }
        }

        @Override
        protected JSBundleLoader getJSBundleLoader() {
            // The loader class follows the same version test as getPackages.
            if (RNVersion.get(mIniter.projectID) == RNVersion.Version.RN30) {
                return new RNXJSBundleLoader30(mIniter);
            } else {
                return new RNXJSBundleLoader63(mIniter);
            }
        }

        @Override
        protected String getBundleAssetName() {
            return "index.bundle";
        }

        @Override
        protected String getJSMainModuleName() {
            return "index.android.js";
        }
    }

    /**
     * Per-project record of host, instance manager, initer and state; the host and manager stay
     * null for forceUpdating placeholders.
     */
    private static class HostInfo {
        private ReactInstanceManager mReactInstanceManager;
        /**
         * Starts at INIT_RNX, the first entry of the state list.
         */
        private int mHostState = EventConst.INIT_RNX;
        private ReactNativeHost mReactNativeHost;
        private ReactIniter mReactIniter;

        public HostInfo(ReactNativeHost reactNativeHost, ReactIniter reactIniter) {
            mReactNativeHost = reactNativeHost;
            mReactIniter = reactIniter;
        }
    }

}
