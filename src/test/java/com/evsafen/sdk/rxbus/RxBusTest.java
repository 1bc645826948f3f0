package com.evsafen.sdk.rxbus;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event bus hands each event sent to the subscribers of its type. */
@RunWith(RobolectricTestRunner.class)
public class RxBusTest {

    @Test
    public void subscribersGetTheEventsOfTheirType() {
        // Both observers subscribe before the send. An RxEvent is not a String, so the typed
        // stream stays empty.
        TestObserver<RxEvent> events = RxBus.inst().toObserver().test();
        TestObserver<String> strings = RxBus.inst().toObserver(String.class).test();
        RxEvent event = new RxEvent(7, "payload");
        RxBus.inst().send(event);
        events.assertValue(event);
        strings.assertNoValues();
    }
}
