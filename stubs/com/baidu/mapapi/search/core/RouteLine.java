// Stand-in for the Baidu map SDK: a found route, distance in metres and duration in seconds.
package com.baidu.mapapi.search.core;

import java.util.List;

public abstract class RouteLine<T extends RouteStep> {
    public abstract int getDistance();

    public abstract int getDuration();

    public abstract List<T> getAllStep();
}
