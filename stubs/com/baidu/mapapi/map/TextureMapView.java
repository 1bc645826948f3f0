// Stand-in for the Baidu map SDK: the map view that React overlays are drawn on (see MapViewBase).
package com.baidu.mapapi.map;

import android.content.Context;

public class TextureMapView extends MapViewBase {

    public TextureMapView(Context context) {
        super(context, null);
    }
}
