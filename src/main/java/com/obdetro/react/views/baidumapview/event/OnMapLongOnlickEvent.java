/*
 * Sends "onLongPress" to JS for the given view tag, carrying the latitude and longitude where the
 * long press happened.
 */
package com.obdetro.react.views.baidumapview.event;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class OnMapLongOnlickEvent extends Event<OnMapLongOnlickEvent> {
  public static final String EVENT_NAME = "onLongPress";
  private LatLng mLatlng;

  public OnMapLongOnlickEvent(int viewId, LatLng latlng) {
    super(viewId);
    this.mLatlng = latlng;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    WritableMap event = Arguments.createMap();
    event.putDouble("latitude", mLatlng.latitude);
    event.putDouble("longitude", mLatlng.longitude);

    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }

  /**
   * Factory with the coordinate first and the view id second, the reverse of the constructor's
   * order.
   */
  public static OnMapLongOnlickEvent of(LatLng latlng, int viewId) {
    return new OnMapLongOnlickEvent(viewId, latlng);
  }

}
