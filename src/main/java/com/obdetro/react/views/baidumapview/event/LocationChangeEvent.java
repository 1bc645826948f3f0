/*
 * Turns a Baidu MapStatus into a "topChange" event for JS. The payload holds the center
 * coordinate, the half-span of the visible bounds along each axis in degrees, the smaller of those
 * two half-spans converted to meters, and the zoom level.
 */
package com.obdetro.react.views.baidumapview.event;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.model.LatLngBounds;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class LocationChangeEvent extends Event<LocationChangeEvent> {
  MapStatus mStatus;
  /**
   * Earth radius in meters. It scales degrees of arc into ground distance for the "delta" field.
   */
  public static final double EARTH_RADIUS = 6370996.81;

  public LocationChangeEvent(int viewId, MapStatus status) {
    super(viewId);
    mStatus = status;
  }

  public void dispatch(RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(),
      serializeEventData());
  }

  private WritableMap serializeEventData() {
    WritableMap event = Arguments.createMap();
    event.putDouble("latitude", mStatus.target.latitude);
    event.putDouble("longitude", mStatus.target.longitude);

    LatLngBounds latLngBounds = mStatus.bound;
    // Half the span between the corners. The abs keeps the result positive whichever corner holds
    // the larger value.
    double latitudeDelta = Math.abs((latLngBounds.northeast.latitude - latLngBounds.southwest.latitude) / 2);
    double longitudeDelta = Math.abs((latLngBounds.northeast.longitude - latLngBounds.southwest.longitude) / 2);
    // Takes the smaller half-span, so "delta" describes the tighter axis of the visible area.
    double delta = latitudeDelta < longitudeDelta ? latitudeDelta : longitudeDelta;
    // Converts degrees to meters along a great circle. For example, 0.01 × 6370996.81 × π/180 ≈
    // 1111.9 m.
    double deltaInMeters = delta * EARTH_RADIUS * Math.PI / 180;

    event.putDouble("latitudeDelta", latitudeDelta);
    event.putDouble("longitudeDelta", longitudeDelta);
    event.putDouble("delta", deltaInMeters);

    event.putDouble("zoom", mStatus.zoom);
    return event;
  }

  @Override
  public String getEventName() {
    return "topChange";
  }

}
