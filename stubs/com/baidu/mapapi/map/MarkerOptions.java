// Stand-in for the Baidu map SDK: a marker's position, icon, title and extra data.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {

    /**
     * Only none and grow exist here; the Baidu SDK's enum also has drop and jump.
     */
    public enum MarkerAnimateType {
        none, grow
    }

    LatLng position;
    BitmapDescriptor icon;
    String title;
    Bundle extraInfo;
    float anchorX = 0.5f;
    float anchorY = 1f;
    int zIndex;
    MarkerAnimateType animateType = MarkerAnimateType.none;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions anchor(float x, float y) {
        this.anchorX = x;
        this.anchorY = y;
        return this;
    }

    public MarkerOptions extraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
        return this;
    }

    public MarkerOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions animateType(MarkerAnimateType type) {
        this.animateType = type;
        return this;
    }

    @Override
    Overlay newOverlay(BaiduMap map) {
        if (position == null || icon == null) {
            throw new IllegalArgumentException("marker position and icon can not be null");
        }
        return new Marker(map, this);
    }
}
