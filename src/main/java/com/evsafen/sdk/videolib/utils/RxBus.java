package com.evsafen.sdk.videolib.utils;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Event bus of the video screens and their modules (RxJava 1): what is posted reaches every
 * subscriber of its type at that moment.
 */
public class RxBus {
    private static final RxBus sDefault = new RxBus();

    /**
     * The serialized subject lets post be called from any thread. Delivery runs on the posting
     * thread, and nothing is replayed to later subscribers.
     */
    private final Subject<Object, Object> mBus = new SerializedSubject<>(PublishSubject.create());

    public static RxBus getDefault() {
        return sDefault;
    }

    public void post(Object event) {
        mBus.onNext(event);
    }

    public <T> Observable<T> toObserverable(Class<T> eventType) {
        // Subscribers to a supertype also receive events of its subclasses.
        return mBus.ofType(eventType);
    }
}
