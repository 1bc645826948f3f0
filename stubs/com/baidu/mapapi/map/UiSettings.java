// Stand-in for the Baidu map SDK: which touch gestures move the map.
package com.baidu.mapapi.map;

public final class UiSettings {
    boolean scroll = true;
    boolean zoom = true;
    boolean doubleClickZoom = true;

    public void setScrollGesturesEnabled(boolean enabled) {
        scroll = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoom = enabled;
    }

    public void setDoubleClickZoomEnabled(boolean enabled) {
        doubleClickZoom = enabled;
    }

    /** The placeholder has no rotate gesture. */
    public void setRotateGesturesEnabled(boolean enabled) {
    }

    /** The placeholder has no overlook gesture. */
    public void setOverlookingGesturesEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scroll = enabled;
        zoom = enabled;
    }
}
