// Stand-in for the Baidu map SDK: the routes a walking search found.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.Collections;
import java.util.List;

public class WalkingRouteResult extends SearchResult {
    /**
     * Always empty in this stub, unlike the Baidu SDK, which returns the routes found.
     */
    public List<WalkingRouteLine> getRouteLines() {
        return Collections.emptyList();
    }
}
