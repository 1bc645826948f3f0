// Stand-in for the Baidu map SDK: route search. Routes come from Baidu's servers, which can't be
// had here, so every search answers, on the main thread, with its NETWORK_ERROR result.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Every search ignores its option, unlike Baidu's, which plans from it; the NETWORK_ERROR answer
 * is posted to the main looper, and destroy drops answers not yet delivered.
 */
public final class RoutePlanSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean walkingSearch(WalkingRoutePlanOption option) {
        final WalkingRouteResult result = new WalkingRouteResult();
        result.error = SearchResult.ERRORNO.NETWORK_ERROR;
        return answer(new Runnable() {
            @Override
            public void run() {
                listener.onGetWalkingRouteResult(result);
            }
        });
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        final DrivingRouteResult result = new DrivingRouteResult();
        result.error = SearchResult.ERRORNO.NETWORK_ERROR;
        return answer(new Runnable() {
            @Override
            public void run() {
                listener.onGetDrivingRouteResult(result);
            }
        });
    }

    private boolean answer(Runnable delivery) {
        if (listener == null) {
            return false;
        }
        handler.post(delivery);
        return true;
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
