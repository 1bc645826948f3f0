/*
 * Turns loosely typed React Native bridge maps and arrays into map SDK coordinates, bounds and
 * overlay objects. The read helpers return a value or a fallback, accepting either a number or a
 * numeric string, and the builders rely on them. Each list builder calls the matching single-item
 * builder for every element and drops the elements that builder rejects with null. The returned
 * lists can therefore be shorter than their input and never contain null.
 */
package com.obdetro.react.views.baidumapview.utils;

import android.content.Context;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapAnnotation;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapPolyline;
import com.evsafen.sdk.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class TypeUtils {

    /**
     * Accepts a JS number or a numeric string. A missing key, another type, or a string that does
     * not parse yields defaultValue: "12.5" gives 12.5, while "abc" gives defaultValue.
     */
    public static double readDouble(ReadableMap readableMap, String key, double defaultValue) {
        if (readableMap.hasKey(key)) {
            if (ReadableType.Number == readableMap.getType(key)) {
                return readableMap.getDouble(key);
            } else if (ReadableType.String == readableMap.getType(key)) {
                try {
                    return Double.parseDouble(readableMap.getString(key));
                } catch (Throwable e) {
                }
            }
        }
        return defaultValue;
    }

    /**
     * Only a real string is returned; a number stored under the key yields defaultValue, not its
     * text.
     */
    public static String readString(ReadableMap readableMap, String key, String defaultValue) {
        if (readableMap.hasKey(key) && ReadableType.String == readableMap.getType(key)) {
            return readableMap.getString(key);
        }
        return defaultValue;
    }

    /**
     * A string must parse as a whole integer, so "3.5" fails Integer.parseInt and yields
     * defaultValue.
     */
    public static int readInt(ReadableMap readableMap, String key, int defaultValue) {
        if (readableMap.hasKey(key)) {
            if (ReadableType.Number == readableMap.getType(key)) {
                return readableMap.getInt(key);
            } else if (ReadableType.String == readableMap.getType(key)) {
                try {
                    return Integer.parseInt(readableMap.getString(key));
                } catch (Throwable e) {
                }
            }
        }
        return defaultValue;
    }

    /**
     * A number counts as true only when getInt is positive, so 0 and negative values give false.
     * Boolean.parseBoolean returns false for any text other than "true" (in any case) and does not
     * throw, so a string value never falls back to defaultValue.
     */
    public static boolean readBoolean(ReadableMap readableMap, String key, boolean defaultValue) {
        if (readableMap.hasKey(key)) {
            if (ReadableType.Boolean == readableMap.getType(key)) {
                return readableMap.getBoolean(key);
            } else if (ReadableType.Number == readableMap.getType(key)) {
                return readableMap.getInt(key) > 0;
            } else if (ReadableType.String == readableMap.getType(key)) {
                try {
                    return Boolean.parseBoolean(readableMap.getString(key));
                } catch (Throwable e) {
                }
            }
        }
        return defaultValue;
    }

    /**
     * Only the presence of both keys is checked. A value that cannot be read still becomes 0
     * through readDouble, so {"latitude":"x","longitude":1} yields (0, 1) rather than null.
     */
    public static LatLng latLngFrom(ReadableMap coordinate) {

        if (!coordinate.hasKey("latitude") || !coordinate.hasKey("longitude")) {
            Log.w("TypeUtils", "there no key latitude or latitude or both of them in the param");
            return null;
        }

        double latitude = TypeUtils.readDouble(coordinate, "latitude", 0);
        double longitude = TypeUtils.readDouble(coordinate, "longitude", 0);

        return new LatLng(latitude, longitude);
    }

    /**
     * x and y are read with getInt directly, with no string conversion or default as readInt would
     * give.
     */
    public static Point pointFrom(ReadableMap point) {
      if (!point.hasKey("x") || !point.hasKey("y")) {
          return null;
      }
      int x = point.getInt("x");
      int y = point.getInt("y");
      return new Point(x, y);
    }

    public static List<LatLng> latLngListFrom(ReadableArray coordinates) {

        List<LatLng> latLngList = new ArrayList<>();

        for (int idx = 0; idx < coordinates.size(); ++idx) {
            ReadableMap coordinate = coordinates.getMap(idx);
            LatLng latLng = latLngFrom(coordinate);
            if (null != latLng) {
                latLngList.add(latLng);
            }
        }
        return latLngList;
    }

    /**
     * The region is a centre plus full spans, and the corners are the centre plus or minus half of
     * each span. For example, latitude 30 with latitudeDelta 2 gives a southwest latitude of 29
     * and a northeast latitude of 31. All four keys are read with getDouble and have no defaults.
     */
    public static LatLngBounds latLngBoundsFrom(ReadableMap region) {
        double centerLongitude = region.getDouble("longitude");
        double centerLatitude = region.getDouble("latitude");
        double longitudeSpan = region.getDouble("longitudeDelta");
        double latitudeSpan = region.getDouble("latitudeDelta");

        LatLng southwest = new LatLng(centerLatitude - (latitudeSpan / 2), centerLongitude - (longitudeSpan / 2));
        LatLng northeast = new LatLng(centerLatitude + (latitudeSpan / 2), centerLongitude + (longitudeSpan / 2));

        LatLngBounds latLngBounds = new LatLngBounds.Builder().include(southwest).include(northeast).build();

        return latLngBounds;
    }

    /**
     * Both coordinate keys must be present before anything is built.
     */
    public static MapAnnotation annotationFrom(ReadableMap params, Context context) {

        if (!params.hasKey("latitude") || !params.hasKey("longitude")) {
            return null;
        }

        double lat = TypeUtils.readDouble(params, "latitude", 0);
        double lng = TypeUtils.readDouble(params, "longitude", 0);

        // also rejects NaN coordinates
        if (!(Math.abs(lat) > 0 && Math.abs(lng) > 0)) {
            // An annotation is rejected when either coordinate reads as exactly 0. This covers
            // values that failed to parse and fell back to 0, and also points lying on latitude 0
            // or longitude 0.
            return null;
        }

        MapAnnotation mapAnnotation = new MapAnnotation(context);

        mapAnnotation.setCoordinate(new LatLng(lat, lng));
        // title and id default to an empty string, and disable defaults to false.
        mapAnnotation.setTitle(TypeUtils.readString(params, "title", ""));
        mapAnnotation.setOverlayId(TypeUtils.readString(params, "id", ""));
        mapAnnotation.setDisable(TypeUtils.readBoolean(params, "disable", false));

        return mapAnnotation;
    }

    public static List<MapAnnotation> annotationListFrom(ReadableArray markerParams, Context context) {

        List<MapAnnotation> markers = new ArrayList<>();

        for (int idx = 0; idx < markerParams.size(); ++idx) {
            ReadableMap markerMap = markerParams.getMap(idx);
            MapAnnotation marker = annotationFrom(markerMap, context);
            if (null != marker) {
                markers.add(marker);
            }
        }
        return markers;
    }


    /**
     * Only the presence of "coordinates" is checked. The first element of that array, itself an
     * array, becomes the point list, so input is expected in the shape [[{latitude, longitude},
     * ...]].
     */
    public static MapPolyline polylineFrom(ReadableMap params, Context context) {

        if (!params.hasKey("coordinates")) {
            return null;
        }

        MapPolyline mapPolyline = new MapPolyline(context);

        mapPolyline.setCoordinates(params.getArray("coordinates").getArray(0));
        mapPolyline.setFillColor(TypeUtils.readString(params, "fillColor", ""));
        // fillOpacity is read as an integer with default 1, so the string "0.5" falls back to 1.
        // strokeOpacity below is read as a double.
        mapPolyline.setFillOpacity(TypeUtils.readInt(params, "fillOpacity", 1));
        mapPolyline.setStrokeColor(TypeUtils.readString(params, "strokeColor", ""));
        mapPolyline.setStrokeOpacity(TypeUtils.readDouble(params, "strokeOpacity", 1));
        // strokeWidth defaults to 0 when absent or unreadable.
        mapPolyline.setStrokeWidth(TypeUtils.readInt(params, "strokeWidth",0));

        return mapPolyline;
    }

    public static List<MapPolyline> polylineListFrom(ReadableArray polylineParams, Context context) {

        List<MapPolyline> polylines = new ArrayList<>();

        for (int idx = 0; idx < polylineParams.size(); ++idx) {
            ReadableMap polylineMap = polylineParams.getMap(idx);
            MapPolyline polyline = polylineFrom(polylineMap, context);
            if (null != polyline) {
                polylines.add(polyline);
            }
        }
        return polylines;
    }
}
