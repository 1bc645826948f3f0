/*
 * Sends a JS event named by EVENT_NAME to the view with the given tag. A coordinate is taken at
 * construction.
 */
package com.obdetro.react.views.baidumapview.event;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class RoutePathBlankDismissEvent extends Event<RoutePathBlankDismissEvent> {

    public static final String EVENT_NAME = "topMapBlankPress";
    private LatLng mLatlng;

    public RoutePathBlankDismissEvent(int viewTag, LatLng latLng) {
        super(viewTag);
        this.mLatlng=latLng;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        // Passes null as the payload, so the event carries only its name and view tag.
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), null);
    }
}
