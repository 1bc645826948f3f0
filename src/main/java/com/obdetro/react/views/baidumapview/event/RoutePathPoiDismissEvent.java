/*
 * Sends a JS event named by EVENT_NAME to the view with the given tag. A coordinate is taken at
 * construction.
 */
package com.obdetro.react.views.baidumapview.event;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class RoutePathPoiDismissEvent extends Event<RoutePathPoiDismissEvent> {
    public static final String EVENT_NAME = "topMapPoiPress";
    private LatLng mLatlng;
    public RoutePathPoiDismissEvent(int viewTag,LatLng latLng) {
        super(viewTag);
        this.mLatlng=latLng;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        // The payload is null, so JS gets the event name and target view only.
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), null);
    }
}
