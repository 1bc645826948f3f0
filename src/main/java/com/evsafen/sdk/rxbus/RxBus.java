/*
 * Sends events through one process-wide serialized PublishSubject, from which subscribers take
 * Observables filtered by class. send logs each event with the calling thread unless its type was
 * registered as silent.
 */
package com.evsafen.sdk.rxbus;

import com.evsafen.sdk.utils.Log;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class RxBus {
    public static final String TAG = "RxBus";
    private volatile static RxBus instance;

    private Subject bus;
    private Set<Integer> noLogSet = new HashSet<>();

    private RxBus() {
        // toSerialized lets send be called from several threads while subscribers still receive
        // onNext calls one at a time.
        bus = PublishSubject.create().toSerialized();
    }

    public static RxBus inst() {
        // Double-checked locking; the volatile field makes the built instance visible to threads
        // that skip the lock.
        if(instance == null) {
            synchronized (RxBus.class) {
                if(instance == null) {
                    instance = new RxBus();
                }
            }
        }

        return instance;
    }

    public void send(RxEvent rxEvent) {
        String s = rxEvent + "\t" + Thread.currentThread();

        if(!noLogSet.contains(rxEvent.type)) {
            Log.u(TAG, s);
        }

        bus.onNext(rxEvent);
    }

    public static String getNow() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");
        return format.format(new Date());
    }

    public <T> io.reactivex.Observable<T> toObserver(Class<T> cls) {
        // ofType passes only items that are instances of cls, cast to T; a PublishSubject delivers
        // only events sent after subscribing.
        return bus.ofType(cls);
    }

    public io.reactivex.Observable<RxEvent> toObserver() {
        return toObserver(RxEvent.class);
    }

    /**
     * 添加不需要日志的事件，想打印自己打印，不检查type合法，随便写
     */
    public void addNoUELogEvents(int... ids) {
        if (ids != null && ids.length != 0) {
            for (int i : ids) {
                noLogSet.add(i);
            }
        }
    }
}
