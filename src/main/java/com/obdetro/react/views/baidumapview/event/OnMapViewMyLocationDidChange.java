/*
 * Carries a position from the native map to React Native as a JS event. The constructor stores the
 * coordinates, and dispatch copies them into a map that is sent to the view with the event's tag.
 */
package com.obdetro.react.views.baidumapview.event;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class OnMapViewMyLocationDidChange extends Event<OnMapViewMyLocationDidChange> {
    public static final String EVENT_NAME = "topOnMapViewMyLocationDidChange";

    private double latitude;
    private double longtitude;

    public OnMapViewMyLocationDidChange(int viewTag,double latitude,double longtitude) {
        super(viewTag);
        this.latitude=latitude;
        this.longtitude=longtitude;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        WritableMap event = Arguments.createMap();
        event.putDouble("latitude",latitude);
        // The payload key is "longitude", which differs from the field name, so JS listeners must
        // read "longitude".
        event.putDouble("longitude",longtitude);
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
    }
}
