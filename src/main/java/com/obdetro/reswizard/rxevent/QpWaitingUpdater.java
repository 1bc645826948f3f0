/*
 * Reduces the first QP update round to a single result on an AsyncSubject. init waits up to 3
 * seconds for the first request outcome. A failure or no-update event completes the subject with
 * that event, a timeout completes it with REQUEST_QP_TIMEOUT, and SHOULD_UPDATE_QP starts
 * downloadQP. downloadQP waits up to the reported timeout for the first download failure or
 * replace success, then completes the subject with DOWNLOAD_QP_FINISH or DOWNLOAD_QP_TIMEOUT.
 * Callers of getResult receive that one last value once the subject completes.
 */
package com.obdetro.reswizard.rxevent;

import com.obdetro.reswizard.core.QPLog;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.rxbus.KeyGenerator;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.rxbus.RxEvent;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.AsyncSubject;
import io.reactivex.subjects.Subject;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class QpWaitingUpdater {

    public final static String TAG = "QpWaitingUpdater";


    // 请求QP信息超时
    public static final int REQUEST_QP_TIMEOUT = KeyGenerator.getUniqueKey("请求QP信息超时");
    // 下载QP包超时
    public static final int DOWNLOAD_QP_TIMEOUT = KeyGenerator.getUniqueKey("下载QP包超时");
    // 下载QP包结束
    public static final int DOWNLOAD_QP_FINISH = KeyGenerator.getUniqueKey("下载QP包结束");


    /**
     * An AsyncSubject emits only its last value, and only after onComplete. Subscribers that
     * arrive late still get it, and values pushed after completion are ignored.
     */
    private static final AsyncSubject<RxEvent> sAsyncSubject = AsyncSubject.<RxEvent>create();

    public static void init() {
        QPLog.e(TAG, "QpWaitingUpdater init()");
        // take(1) comes before timeout, so the 3-second limit covers only the wait for the first
        // matching event.
        RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                return rxEvent.type == EventConst.REQUEST_QP_INFOS_FAILED ||
                        rxEvent.type == EventConst.SHOULD_UPDATE_QP ||
                        rxEvent.type == EventConst.UPDATE_NO_QP;
            }
        }).take(1).timeout(3, TimeUnit.SECONDS).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent rxEvent) throws Exception {
                QPLog.e(TAG, "Receive event " + rxEvent.toString());
                // 只要SHOULD_UPDATE_QP才需要下载QP
                if (rxEvent.type == EventConst.SHOULD_UPDATE_QP) {
                    // Index 0 is the longest package timeout in milliseconds, as built by
                    // QpUpdater.
                    List<Object> list = (List<Object>) rxEvent.data;
                    int timeout = (int) list.get(0);
                    downloadQP(timeout);
                } else {
                    sAsyncSubject.onNext(rxEvent);
                    sAsyncSubject.onComplete();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // RxBus.timeout,规则上作为QP请求结果失败处理
                if (throwable instanceof TimeoutException) {
                    QPLog.e(TAG, "Request qp info timeout");
                    sAsyncSubject.onNext(new RxEvent(REQUEST_QP_TIMEOUT));
                    sAsyncSubject.onComplete();
                } else {
                    // error
                    QPLog.e(TAG, "Error while request qp info :" + ErrorStackUtil.getCrashStack(throwable));
                }
            }
        });
    }

    /**
     * Example: a timeout of 8000 waits 8 seconds. With several packages, the first failure or
     * replace success ends the wait, and a download failure is also reported as
     * DOWNLOAD_QP_FINISH.
     */
    private static void downloadQP(long timeout) {
        RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                return rxEvent.type == EventConst.DOWNLOAD_QP_FAILURE ||
                        rxEvent.type == EventConst.REPLACE_QP_SUCCESS ;
            }
        }).take(1).timeout(timeout, TimeUnit.MILLISECONDS).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent rxEvent) throws Exception {
                QPLog.e(TAG, "Receive event " + rxEvent.toString());
                sAsyncSubject.onNext(new RxEvent(DOWNLOAD_QP_FINISH));
                sAsyncSubject.onComplete();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // 下载超时
                if (throwable instanceof TimeoutException) {
                    QPLog.e(TAG, "Download qp timeout");
                    sAsyncSubject.onNext(new RxEvent(DOWNLOAD_QP_TIMEOUT));
                    sAsyncSubject.onComplete();
                } else {
                    // error
                    QPLog.e(TAG, "Error while download qp info: " + ErrorStackUtil.getCrashStack(throwable));
                }
            }
        });
    }

    public static Subject<RxEvent> getResult() {
        return sAsyncSubject;
    }
}
