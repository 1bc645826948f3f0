/*
 * Reports a tap on a map marker to JS as "topSelectionChange" for this view tag. The payload holds
 * the marker's position, its title and the "id" string from its extra-info Bundle. The marker is
 * read at dispatch time, not at construction, so the payload reflects the marker's state when the
 * event is sent.
 */
package com.obdetro.react.views.baidumapview.event;

import com.baidu.mapapi.map.Marker;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class AnnotationPressEvent extends Event<AnnotationPressEvent> {
  Marker mMarker;

  public AnnotationPressEvent(int viewId, Marker marker) {
    super(viewId);
    mMarker = marker;
  }

  public void dispatch(RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(),
      serializeEventData());
  }

  private WritableMap serializeEventData() {
    WritableMap event = Arguments.createMap();
    event.putDouble("latitude", mMarker.getPosition().latitude);
    event.putDouble("longitude", mMarker.getPosition().longitude);
    event.putString("title", mMarker.getTitle());
    // The marker must carry an extra-info Bundle. If it does not, the chained getString call
    // throws a NullPointerException during dispatch.
    event.putString("id", mMarker.getExtraInfo().getString("id"));
    return event;
  }

  @Override
  public String getEventName() {
    return "topSelectionChange";
  }

}
