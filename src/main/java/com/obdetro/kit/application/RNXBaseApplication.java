package com.obdetro.kit.application;

import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.rxbus.RxEvent;
import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.utils.ProcessUtils;
import com.evsafen.standardwormpex.initutils.QUtil;
import com.obdetro.kit.EventConst;
import com.obdetro.react.init.RNXMonitor;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

/**
 * Base of the app's Application: times the cold start around the registered initializers and,
 * once they have run, answers START_INIT_IN_APPLICATION with FINISHED_IN_APPLICATION.
 */
public abstract class RNXBaseApplication extends BaseApplication {

    /**
     * Milliseconds the answer waits, because a waiter subscribes only after it has sent its request.
     */
    private static final long FINISHED_REPLY_DELAY = 100;

    @Override
    public void onCreate() {
        RNXMonitor.App.rnxbaseBegin();
        super.onCreate();
        RNXMonitor.App.rnxbaseEnd(this);
        // Other processes never run applicationOnCreate and never send FINISHED_IN_APPLICATION.
        if (ProcessUtils.isInMainProcess(this)) {
            applicationOnCreate();
            answerInitRequests();
        }
    }

    /**
     * The launch image shown by the splash and the root view.
     */
    public abstract int getSplashImageId();

    /**
     * Hook run in the main process only, after super.onCreate and before any answer is sent.
     */
    protected void applicationOnCreate() {
    }

    private void answerInitRequests() {
        final Runnable finished = new Runnable() {
            @Override
            public void run() {
                RxBus.inst().send(new RxEvent(EventConst.FINISHED_IN_APPLICATION));
            }
        };
        // The subscription lives for the whole process, so every later request is answered too.
        RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                return rxEvent.type == EventConst.START_INIT_IN_APPLICATION;
            }
        }).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent rxEvent) throws Exception {
                // Each request gets its own delayed answer, so a waiter must accept more than one
                // FINISHED_IN_APPLICATION.
                QUtil.rnxDelay(finished, FINISHED_REPLY_DELAY, "FINISHED_IN_APPLICATION");
            }
        });
        // A waiter that asked while the initializers were still running is answered now.
        QUtil.rnxDelay(finished, FINISHED_REPLY_DELAY, "FINISHED_IN_APPLICATION");
    }
}
