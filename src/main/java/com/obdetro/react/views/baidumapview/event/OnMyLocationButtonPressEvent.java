/*
 * Reports a press as a JS event with no data. The event is sent to the view that matches the tag,
 * and `of` builds it the same way as the constructor does.
 */
package com.obdetro.react.views.baidumapview.event;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class OnMyLocationButtonPressEvent extends Event<OnMyLocationButtonPressEvent> {
    public static final String EVENT_NAME = "topOnMyLocationButtonPress";
    public OnMyLocationButtonPressEvent(int viewTag) {
        super(viewTag);

    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        // An empty map is sent rather than null, so the JS handler gets an event object with no
        // fields.
        WritableMap event = Arguments.createMap();
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
    }

    public static OnMyLocationButtonPressEvent of(int viewTag) {
        return new OnMyLocationButtonPressEvent(viewTag);
    }
}
