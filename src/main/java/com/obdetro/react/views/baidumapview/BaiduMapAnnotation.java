/*
 * Holds one map marker's id, position, title and disable flag as public fields.
 */
package com.obdetro.react.views.baidumapview;

import com.baidu.mapapi.model.LatLng;

public class BaiduMapAnnotation {
    public String id;
    public LatLng latlng;
    public String title;
    public boolean disable;
}
