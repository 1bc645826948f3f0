/*
 * Sends "topOnMapViewDidDeselectAnnotationView" to JS for the given view tag, with an optional
 * coordinate taken from the LatLng passed in at construction.
 */
package com.obdetro.react.views.baidumapview.event;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class DidDeselectAnnotationViewEvent extends Event<DidDeselectAnnotationViewEvent> {
  public static final String EVENT_NAME = "topOnMapViewDidDeselectAnnotationView";

  private LatLng mLatlng;

  public DidDeselectAnnotationViewEvent(int viewId, LatLng latlng) {
    super(viewId);
    this.mLatlng = latlng;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    WritableMap event = Arguments.createMap();

    // A null LatLng still produces the event, but with an empty payload. JS listeners must allow
    // latitude and longitude to be missing.
    if (mLatlng != null) {
      event.putDouble("latitude", mLatlng.latitude);
      event.putDouble("longitude", mLatlng.longitude);
    }

    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }

}
