/*
 * Sends a JS event with no data, named by EVENT_NAME, to the view with the given tag. It is built
 * from the tag alone, and dispatch sends an empty map.
 */
package com.obdetro.react.views.baidumapview.event;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * 移动事件
 */
public class RegionWillChangeEvent extends Event<RegionWillChangeEvent> {

    public static final String EVENT_NAME = "topMapViewRegionWillChange";

    public RegionWillChangeEvent(int viewTag) {
        super(viewTag);
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        // An empty map rather than null, so the JS handler still gets an event object.
        WritableMap event = Arguments.createMap();
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

}
