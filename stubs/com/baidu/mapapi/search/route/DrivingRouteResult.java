// Stand-in for the Baidu map SDK: the routes a driving search found.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.Collections;
import java.util.List;

public class DrivingRouteResult extends SearchResult {
    /**
     * Always empty in this stub, while the SDK's result lists the routes found.
     */
    public List<DrivingRouteLine> getRouteLines() {
        return Collections.emptyList();
    }
}
