/*
 * Native module RNXMapToolsManager, which gives JS three geometry checks that each settle a
 * Promise: the distance between two coordinates, whether a point lies inside a circle, and whether
 * it lies inside a polygon. Every input map first goes through isInvalid, which requires latitude
 * and longitude keys and otherwise rejects with code "1001". toLatLng then builds the Baidu LatLng
 * values that DistanceUtil and SpatialRelationUtil take. Each rejection is followed by a return,
 * so a promise is settled once.
 */
package com.obdetro.react.views.baidumapview;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.mapapi.utils.SpatialRelationUtil;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

public class MapToolsModule extends ReactContextBaseJavaModule {
  public MapToolsModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNXMapToolsManager";
  }


  @ReactMethod
  public void metersBetweenCoordinates(ReadableMap coordinate, ReadableMap secondCoordinate, Promise promise) {
    // Both coordinates are checked before any LatLng is built, so a missing key leads to a
    // rejection and not to a getDouble failure.
    if(isInvalid(coordinate, promise, "no coordinate.latitude or coordinate.longitude")) {
      return;
    }

    if(isInvalid(secondCoordinate, promise, "no secondCoordinate.latitude or coordinate.longitude")) {
      return;
    }
    // Resolves with the double returned by DistanceUtil.getDistance.
    promise.resolve(DistanceUtil.getDistance(toLatLng(coordinate), toLatLng(secondCoordinate)));

  }

  @ReactMethod
  public void circleContainsCoordinate(ReadableMap coordinate, ReadableMap center, double radius, Promise promise) {
    if(isInvalid(coordinate, promise, "no coordinate.latitude or coordinate.longitude")) {
      return;
    }

    if(isInvalid(center, promise, "no center.latitude or center.longitude")) {
      return;
    }

    // A zero radius is accepted. Only a negative radius is rejected.
    if(radius < 0) {
      promise.reject("1001", "radius < 0");
      return;
    }

    // The int cast drops the fractional part: a radius of 10.9 is tested as 10.
    promise.resolve(SpatialRelationUtil.isCircleContainsPoint(toLatLng(center), (int)radius, toLatLng(coordinate)));

  }

  @ReactMethod
  public void polygonContainsCoordinate(ReadableMap coordinate, ReadableArray polygon, Promise promise) {
    if(isInvalid(coordinate, promise, "no coordinate.latitude or coordinate.longitude")) {
      return;
    }

    // Fewer than three vertices cannot enclose an area, so such input is rejected before any
    // vertex is read.
    if(polygon.size() < 3) {
      promise.reject("1001", "polygon side less than 3");
      return;
    }

    List<LatLng> polygonList = new ArrayList<>();
    // The first vertex without both keys rejects the promise and returns, so later vertices go
    // unchecked and a partial polygon is never tested.
    for (int i = 0; i < polygon.size(); i++) {
      ReadableMap coordinateMap = polygon.getMap(i);
      if(isInvalid(coordinateMap, promise, "polygon point invalid")) {
        return;
      }

      polygonList.add(toLatLng(coordinateMap));
    }

    promise.resolve(SpatialRelationUtil.isPolygonContainsPoint(polygonList, toLatLng(coordinate)));

  }

  /**
   * Returns true after it has already rejected the promise, so the caller must return at once. It
   * checks only that the keys are present. The values are read later by getDouble.
   */
  private boolean isInvalid(ReadableMap coordinate, Promise promise, String msg) {
    if(!coordinate.hasKey("latitude") || !coordinate.hasKey("longitude")) {
      promise.reject("1001", msg);
      return true;
    }

    return false;
  }

  private LatLng toLatLng(ReadableMap coordinate) {
    return new LatLng(coordinate.getDouble("latitude"), coordinate.getDouble("longitude"));
  }


}
