// Stand-in for the Baidu map SDK: converts WGS-84 (GPS), GCJ-02 (COMMON) and Baidu Mercator
// (BD09MC) coordinates to BD-09 latitude/longitude with the published offset formulas.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

/**
 * convert picks the chain by source type: GPS passes through wgsToGcj then gcjToBd, COMMON through
 * gcjToBd only, and BD09MC through the inverse spherical Mercator alone; the constants are the
 * Krasovsky ellipsoid used for the GCJ-02 offset and the WGS-84 equatorial radius used for
 * Mercator.
 */
public class CoordinateConverter {

    public enum CoordType {
        /** GCJ-02, the coordinates of most Chinese map services. */
        COMMON,
        /** Baidu Mercator metres; undone here as a spherical Mercator. */
        BD09MC,
        /** WGS-84, the coordinates of GPS. */
        GPS
    }

    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    private static final double KRASOVSKY_A = 6378245.0;
    private static final double KRASOVSKY_EE = 0.00669342162296594323;
    private static final double MERCATOR_RADIUS = 6378137.0;

    private CoordType from;
    private LatLng coord;

    public CoordinateConverter from(CoordType from) {
        this.from = from;
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    /** The point in BD-09; null without a point; unchanged when no source type was given. */
    public LatLng convert() {
        if (coord == null) {
            return null;
        }
        if (from == null) {
            return coord;
        }
        switch (from) {
            case GPS:
                return gcjToBd(wgsToGcj(coord));
            case COMMON:
                return gcjToBd(coord);
            default:
                double lng = Math.toDegrees(coord.longitude / MERCATOR_RADIUS);
                double lat = Math.toDegrees(2 * Math.atan(Math.exp(coord.latitude / MERCATOR_RADIUS)) - Math.PI / 2);
                return new LatLng(lat, lng);
        }
    }

    private static LatLng gcjToBd(LatLng gcj) {
        double x = gcj.longitude;
        double y = gcj.latitude;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    /** Outside China GCJ-02 equals WGS-84. */
    private static LatLng wgsToGcj(LatLng wgs) {
        double lat = wgs.latitude;
        double lng = wgs.longitude;
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return wgs;
        }
        double dLat = offsetLat(lng - 105.0, lat - 35.0);
        double dLng = offsetLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - KRASOVSKY_EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((KRASOVSKY_A * (1 - KRASOVSKY_EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (KRASOVSKY_A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(lat + dLat, lng + dLng);
    }

    private static double offsetLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double offsetLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
