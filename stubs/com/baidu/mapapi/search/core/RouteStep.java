// Stand-in for the Baidu map SDK: one step of a route.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public abstract class RouteStep {
    public abstract List<LatLng> getWayPoints();
}
