// Stand-in for the Baidu location SDK: a fix, made from the one the device's LocationManager gives.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Coordinates are the device's as they come (WGS-84), labelled with the coordinate type asked
 * for: this stand-in converts none. It holds no address (hasAddr() is false).
 */
public class BDLocation {
    /** Fix types as LocTypeUtil reads them. */
    static final int TYPE_GPS = 61, TYPE_CRITERIA_EXCEPTION = 62, TYPE_NETWORK = 161;

    /**
     * No field here tells whether a fix came with an address, because the Baidu SDK's address
     * lookup has no counterpart in this stub.
     */
    private double latitude;
    private double longitude;
    private double altitude = Double.MIN_VALUE;
    private float radius;
    private float direction;
    private float speed;
    private String coorType;
    private String time;
    private int locType;
    private String networkLocationType;

    public BDLocation() {
    }

    public BDLocation(BDLocation other) {
        latitude = other.latitude;
        longitude = other.longitude;
        altitude = other.altitude;
        radius = other.radius;
        direction = other.direction;
        speed = other.speed;
        coorType = other.coorType;
        time = other.time;
        locType = other.locType;
        networkLocationType = other.networkLocationType;
    }

    /** A device fix, or for null the answer that no fix can be had (type 62). */
    BDLocation(Location fix, String coorType) {
        this.coorType = coorType;
        this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix == null ? System.currentTimeMillis() : fix.getTime()));
        if (fix == null) {
            locType = TYPE_CRITERIA_EXCEPTION;
            return;
        }
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        // Altitude is kept whenever the device fix has one, whatever
        // LocationClientOption.setIsNeedAltitude says; the Baidu SDK fills it only after that
        // option is set to true.
        if (fix.hasAltitude()) {
            altitude = fix.getAltitude();
        }
        radius = fix.getAccuracy();
        direction = fix.getBearing();
        speed = fix.getSpeed();
        locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TYPE_GPS : TYPE_NETWORK;
        // Holds the Android provider name ("gps" or "network"), whereas the Baidu SDK reports its
        // own codes for how a network fix was made.
        networkLocationType = fix.getProvider();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getDirection() {
        return direction;
    }

    public float getSpeed() {
        return speed;
    }

    public String getCoorType() {
        return coorType;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** "yyyy-MM-dd HH:mm:ss" */
    public String getTime() {
        return time;
    }

    public int getLocType() {
        return locType;
    }

    public String getNetworkLocationType() {
        return networkLocationType;
    }

    public boolean hasAddr() {
        return false;
    }

    public String getCountry() {
        return null;
    }

    public String getProvince() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getStreet() {
        return null;
    }

    public String getStreetNumber() {
        return null;
    }
}
