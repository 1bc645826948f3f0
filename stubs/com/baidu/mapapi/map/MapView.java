// Stand-in for the Baidu map SDK: the map view of layouts (see MapViewBase).
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;

public class MapView extends MapViewBase {

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The placeholder has no map style to load. */
    public static void setCustomMapStylePath(String path) {
    }
}
