// Stand-in for the Baidu map SDK: an arc through a start, a middle and an end point.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class ArcOptions extends OverlayOptions {
    LatLng start;
    LatLng middle;
    LatLng end;
    int color = 0xFF000000;
    int width = 5;

    public ArcOptions color(int color) {
        this.color = color;
        return this;
    }

    public ArcOptions width(int width) {
        this.width = width;
        return this;
    }

    public ArcOptions points(LatLng start, LatLng middle, LatLng end) {
        this.start = start;
        this.middle = middle;
        this.end = end;
        return this;
    }
}
