// Stand-in for the Baidu map SDK: a camera change, applied by BaiduMap.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    final MapStatus status;
    final LatLngBounds bounds;
    /** Size to fit the bounds into; 0 means the map's own size less its padding. */
    final int width;
    final int height;

    MapStatusUpdate(MapStatus status, LatLngBounds bounds, int width, int height) {
        this.status = status;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
    }

    static MapStatusUpdate of(LatLng target) {
        return new MapStatusUpdate(new MapStatus.Builder().target(target).build(), null, 0, 0);
    }
}
