/*
 * Loads a debug-button online configuration whenever a LOAD_DEBUG_BUTTON event appears on the
 * RxBus, and answers with a success or error event that carries the same data. init sets up two
 * subscriptions that form a loop. The first handles load requests on the main thread. The second
 * turns each error event back into a load request three seconds later, so a failing configuration
 * keeps being retried. Each call to init adds two more subscriptions, so it is meant to run once.
 */
package com.obdetro.react.init;

import android.widget.Toast;

import com.obdetro.debugbutton.DebugButton;
import com.obdetro.debugbutton.config.ConfigLoadingListener;
import com.obdetro.kit.EventConst;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.rxbus.RxEvent;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.standardwormpex.toast.ShadowToast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

public class DebugButtonManager {
    public static final int DEFAULT_LOAD_STRATEGY = 0; // default load strategy
    private static final DebugButtonManager instance = new DebugButtonManager();

    public static DebugButtonManager getInstance() {
        return instance;
    }

    public void init() {
        RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                return rxEvent.type == com.obdetro.kit.EventConst.LOAD_DEBUG_BUTTON;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(final RxEvent event) throws Exception {
                // The event data is cast to String and passed as the configuration key. The same
                // object is echoed in the result events, so listeners can match the result to
                // their own request.
                DebugButton.getInstance().registerOnlineConfig((String) event.data, new ConfigLoadingListener() {
                    @Override
                    public void onSuccess() {
                        RxBus.inst().send(new RxEvent(EventConst.LOAD_DEBUG_BUTTON_SUCCESS, event.data));
                    }

                    @Override
                    public void onFailure(final String errMsg) {
                        // The toast is posted to the main handler, so it is shown on the UI thread
                        // whichever thread calls onFailure.
                        HandlerProvider.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                ShadowToast.show(Toast.makeText(ApplicationUtil.getApplication(),
                                        "秘密花园配置文件加载" + event.data + "失败:" + errMsg,
                                        Toast.LENGTH_LONG));
                            }
                        });
                        // Sending the error event also triggers the delayed retry subscription
                        // below, which re-sends LOAD_DEBUG_BUTTON with this same data.
                        RxBus.inst().send(new RxEvent(EventConst.LOAD_DEBUG_BUTTON_ERROR, event.data));
                    }
                }, DEFAULT_LOAD_STRATEGY);
            }
        });

        RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                return rxEvent.type == com.obdetro.kit.EventConst.LOAD_DEBUG_BUTTON_ERROR;
            }
        }).delay(3, TimeUnit.SECONDS).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent event) throws Exception {
                RxBus.inst().send(new RxEvent(EventConst.LOAD_DEBUG_BUTTON, event.data));
            }
        });
    }
}
