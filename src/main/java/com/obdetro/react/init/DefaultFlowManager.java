/*
 * Runs one startup flow for a ReactIniter as a chain of RxBus events. Each step is a one-shot
 * subscription that waits for the previous step's event and sends the next one: START_FLOW, then
 * FINISH_INIT_IN_APPLICATION, then debug-button loading, then INIT_RNX, then LOAD_RNX_SUCCESS,
 * then CREATE_ROOT_VIEW or CLEAN_FLOW, then INITIALIZED_ROOT_VIEW, and finally the activity start.
 * Only one flow runs at a time across all instances: start queues later flows in a static queue,
 * and dispose, reached through CLEAN_FLOW, frees the slot and starts the next queued flow.
 * Subclasses supply the initer and the UI through the empty hook methods.
 */
package com.obdetro.react.init;

import com.obdetro.kit.EventConst;
import com.obdetro.react.activityfork.ActivityHolder;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.rxbus.RxEvent;
import com.evsafen.standardwormpex.initutils.QUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DefaultFlowManager {

    /**
     * Shared by every instance. Both this queue and running are only changed while holding this
     * queue's lock.
     */
    private static final Queue<DefaultFlowManager> waittings = new LinkedList<>();
    private static volatile DefaultFlowManager running = null;

    /**
     * Collects every subscription made by the register methods, so dispose can cancel the whole
     * flow at once.
     */
    protected List<Disposable> willDisposeObservers = new ArrayList<>();

    protected ReactIniter mReactIniter;

    public final void start() {
        // If another flow is running, this one is queued without registering anything. It is
        // started again from the running flow's dispose.
        synchronized (waittings) {
            if (running != null) {
                waittings.add(this);
                return;
            }
            running = this;
        }

        QUtil.traceBegin("startFlow");
        registerSendCrashStarter();
        registerLoadQpProgressHandler();
        registerLoadDebugButtonStarter();
        registerInitRNXStarter();
        registerInitRootViewStarter();
        registerStartActivityStarter();
        registerRNXProgressHandler();
        registerFlowCloser();
        registerErrorReceiver();

        // START_FLOW is sent only after all subscriptions exist. If it were sent earlier, the
        // take(1) chains would miss it and the flow would stall.
        startEvent();
        QUtil.traceEnd();
    }

    protected void startEvent() {
        RxBus.inst().send(new RxEvent(com.obdetro.kit.EventConst.START_FLOW));
    }

    protected void registerSendCrashStarter() {
        Disposable disposable = RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                return rxEvent.type == EventConst.START_FLOW;
            }
        }).take(1).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent event) throws Exception {
                RxBus.inst().send(new RxEvent(com.obdetro.kit.EventConst.FINISH_INIT_IN_APPLICATION));
            }
        });
        pushObserver(disposable);
    }

    protected void registerLoadQpProgressHandler() {
        /**
         * 显示qp加载下载进度的dialog
         */
        Disposable showLoadingDisposable = RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                // The progress dialog appears on the first of three events: a forced update; a
                // suggested update whose first list element is above 4000; or a progress event
                // whose second list element is true.
                return rxEvent.type == com.obdetro.reswizard.rxevent.EventConst.START_FORCE_UPDATE_QP ||
                        (rxEvent.type == com.obdetro.reswizard.rxevent.EventConst.SHOULD_UPDATE_QP
                                && (Integer) ((List) rxEvent.data).get(0) > 4000) ||
                        (rxEvent.type == com.obdetro.reswizard.rxevent.EventConst.UPDATE_QP_LOADING_PROGRESS
                                && (Boolean) ((List) rxEvent.data).get(1));
            }
        }).take(1).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent event) throws Exception {
                showLoadQpProgress();
            }
        });

        /**
         * 更新dialog展示进度
         */
        Disposable updateLoadingProgressDisposable = RxBus.inst().toObserver().map(new Function<RxEvent, RxEvent>() {
            @Override
            public RxEvent apply(RxEvent rxEvent) throws Exception {
                if (rxEvent.type == EventConst.LOADED_RNX_PLATFORM) {
                    return new RxEvent(com.obdetro.reswizard.rxevent.EventConst.UPDATE_QP_LOADING_PROGRESS,
                            Arrays.asList((Serializable) 85, false));
                } else if (rxEvent.type == EventConst.LOADED_BUSIESS_QP) {
                    return new RxEvent(com.obdetro.reswizard.rxevent.EventConst.UPDATE_QP_LOADING_PROGRESS,
                            Arrays.asList((Serializable) 100, false));
                }
                return rxEvent;

            }
        }).filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                return rxEvent.type == com.obdetro.reswizard.rxevent.EventConst.UPDATE_QP_LOADING_PROGRESS;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent event) throws Exception {
                // The first element of the data list is the progress value. The second element is
                // the flag tested above.
                updateProgress((Integer) ((List) event.data).get(0));
            }
        });
        pushObserver(showLoadingDisposable);
        pushObserver(updateLoadingProgressDisposable);
    }

    protected void showLoadQpProgress() {

    }

    protected void updateProgress(int loadingProgress) {

    }

    protected void registerLoadDebugButtonStarter() {
        Disposable disposable = RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                // Either event starts this step. take(1) keeps the second one from loading the
                // debug button again.
                return EventConst.FINISH_INIT_IN_APPLICATION == rxEvent.type ||
                        EventConst.FINISHED_IN_APPLICATION == rxEvent.type;
            }
        }).take(1).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent event) throws Exception {
                afterSendCrash();

                // Non-product builds load the debug-button configuration. Product builds skip
                // loading and send the success event directly with the same project ID, so
                // registerInitRNXStarter continues in both cases.
                if (!GlobalEnv.isProduct()) {
                    RxBus.inst().send(new RxEvent(com.obdetro.kit.EventConst.LOAD_DEBUG_BUTTON, bindedIniter().projectID));
                } else {
                    RxBus.inst().send(new RxEvent(com.obdetro.kit.EventConst.LOAD_DEBUG_BUTTON_SUCCESS, bindedIniter().projectID));
                }
            }
        });
        pushObserver(disposable);
    }

    protected void afterSendCrash() {

    }

    /**
     * Creates the initer on first use and caches it, so every predicate compares against the same
     * object. It is synchronized because predicates run on whichever thread emits. The base
     * getReactIniter returns null, so a subclass must override it before start, since the filters
     * dereference the result.
     */
    protected final synchronized ReactIniter bindedIniter() {
        if (mReactIniter == null) {
            mReactIniter = getReactIniter();
        }

        return mReactIniter;
    }

    protected ReactIniter getReactIniter() {
        return null;
    }

    protected void registerInitRNXStarter() {
        Disposable disposable = RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                // The success event is matched by projectID equality, while the later steps match
                // by identity with this flow's initer.
                return EventConst.LOAD_DEBUG_BUTTON_SUCCESS == rxEvent.type
                        && bindedIniter().projectID.equals(rxEvent.data);
            }
        }).take(1).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent event) throws Exception {
                RxBus.inst().send(new RxEvent(EventConst.INIT_RNX, bindedIniter()));
            }
        });
        pushObserver(disposable);
    }

    protected void registerInitRootViewStarter() {
        Disposable disposable = RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                // The identity check ignores LOAD_RNX_SUCCESS events sent for other initers, even
                // ones with the same project.
                return rxEvent.type == EventConst.LOAD_RNX_SUCCESS && rxEvent.data == bindedIniter();
            }
        }).take(1).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent event) throws Exception {
                // When no view is wanted, the flow ends right after loading by going straight to
                // CLEAN_FLOW.
                if (bindedIniter().shouldInitView) {
                    RxBus.inst().send(new RxEvent(EventConst.CREATE_ROOT_VIEW, event.data));
                } else {
                    RxBus.inst().send(new RxEvent(EventConst.CLEAN_FLOW, event.data));
                }
            }
        });
        pushObserver(disposable);
    }

    protected void registerStartActivityStarter() {
        Disposable disposable = RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                return EventConst.INITIALIZED_ROOT_VIEW == rxEvent.type &&
                        rxEvent.data == bindedIniter();
            }
        }).take(1).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent event) throws Exception {
                ReactIniter reactIniter = (ReactIniter) event.data;
                RNXMonitor.JS.activityStart(reactIniter.projectID);

                Class activityClass;
                if (reactIniter.transparentContainer) {
                    activityClass = ActivityHolder.getInstance().getTransparentActivityClass(reactIniter.projectID);
                } else {
                    activityClass = ActivityHolder.getInstance().getEmptyActivityClass(reactIniter.projectID);
                }

                // Listeners get the initer and the chosen activity class before the startActivity
                // hook runs.
                RxBus.inst().send(new RxEvent(EventConst.JUMP_TO_REACT_ACTIVITY,
                        Arrays.asList((Serializable) reactIniter, activityClass)));

                startActivity(reactIniter, activityClass);
            }
        });
        pushObserver(disposable);
    }

    protected void startActivity(ReactIniter reactIniter, Class reactActivityClass) {

    }

    protected void registerRNXProgressHandler() {
        Disposable showDialogDisposable = RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                return rxEvent.type == EventConst.INIT_RNX && rxEvent.data == bindedIniter();
            }
        }).take(1).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent event) throws Exception {
                ReactIniter reactIniter = (ReactIniter) event.data;
                showRNXProgressDialog(reactIniter.emptyProgressDialog);
            }
        });
        pushObserver(showDialogDisposable);

        Disposable hideDialogDisposable = RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                // The dialog is hidden by whichever comes first among success, error and clean-up,
                // so a failure never leaves it showing.
                return (rxEvent.type == EventConst.LOAD_RNX_SUCCESS
                        || rxEvent.type == EventConst.LOADING_RNX_ERROR ||
                        rxEvent.type == EventConst.CLEAN_FLOW)
                        && rxEvent.data == bindedIniter();
            }
        }).take(1).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent event) throws Exception {
                ReactIniter reactIniter = (ReactIniter) event.data;
                hideRNXProgressDialog(reactIniter.emptyProgressDialog);
            }
        });
        pushObserver(hideDialogDisposable);
    }

    protected void showRNXProgressDialog(boolean useEmpty) {

    }

    protected void hideRNXProgressDialog(boolean useEmpty) {

    }

    private void registerErrorReceiver() {
        Disposable disposable = RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                return rxEvent.type == EventConst.LOADING_RNX_ERROR
                        && rxEvent.data == bindedIniter();
            }
        }).take(1).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent event) throws Exception {
                // Marking the initer as failed makes the flow closer skip closeSelf when it
                // receives the CLEAN_FLOW sent next.
                bindedIniter().initSuccess = false;
                RxBus.inst().send(new RxEvent(EventConst.CLEAN_FLOW, event.data));
            }
        });

        pushObserver(disposable);
    }

    protected void registerFlowCloser() {
        Disposable disposable = RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                // The closer matches by uuid rather than by identity, so any ReactIniter carrying
                // this flow's uuid closes it.
                return EventConst.CLEAN_FLOW == rxEvent.type
                        && bindedIniter().uuid.equals(((ReactIniter) rxEvent.data).uuid);
            }
        }).take(1).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent event) throws Exception {
                QUtil.traceBegin("cleanFlow");
                // dispose cancels this subscription along with all the others and hands the
                // running slot to the next queued flow. closeSelf then runs only for a successful
                // initialisation.
                dispose();
                ReactIniter cleanInit = (ReactIniter) event.data;
                if (cleanInit.initSuccess) {
                    closeSelf();
                }
                QUtil.traceEnd();
            }
        });
        pushObserver(disposable);
    }

    protected void pushObserver(Disposable disposable) {
        willDisposeObservers.add(disposable);
    }

    public void dispose() {
        // An empty list means the flow was already disposed or never registered. It returns
        // without touching running or the queue, so only the first dispose after start releases
        // the slot.
        if (willDisposeObservers.isEmpty()) {
            return;
        }

        for (Disposable disposable : willDisposeObservers) {
            if (disposable == null || disposable.isDisposed()) {
                continue;
            }

            disposable.dispose();
        }

        willDisposeObservers.clear();

        DefaultFlowManager next = null;
        // running is cleared under the lock, but the next flow is started outside it. If another
        // thread starts a flow in between, next simply queues itself again.
        synchronized (waittings) {
            running = null;
            if (!waittings.isEmpty()) {
                next = waittings.poll();
            }
        }

        if (next != null) {
            next.start();
        }
    }

    protected void closeSelf() {

    }
}
