/*
 * Holds the style and coordinates of one line overlay for a Baidu map and turns them into a
 * PolylineOptions when asked. Most setters only store a converted value. setCoordinates also calls
 * the inherited update(). options() then builds the polyline from whatever is stored, applying
 * stroke opacity to the color at that point.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.views.baidumapview.overlays.MapOverlay;
import com.obdetro.react.views.baidumapview.utils.ColorUtils;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

import java.util.List;

public class MapPolyline extends MapOverlay {
    /**
     * Null until setCoordinates runs; options() reads its size.
     */
    private List<LatLng> points;
    /**
     * A width in pixels. setStrokeWidth stores the dpToPx result, while this default of 5 is used
     * as it stands.
     */
    private int strokeWidth = 5;
    /**
     * The default has no alpha byte set; options() combines it with strokeOpacity before use.
     */
    private int strokeColor = 0xFFFFFF;
    private double strokeOpacity = 1;
    private boolean isLineDash = false;
    private int fillColor = Color.TRANSPARENT;
    private double fillOpacity = 1;

    public MapPolyline(Context context) {
        super(context);
    }

    public MapPolyline(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MapPolyline(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public void setCoordinates(final ReadableArray coordinates) {
        this.points = TypeUtils.latLngListFrom(coordinates);
        // Within this class only coordinate changes call update(), so style set after the last
        // coordinates waits until update() is called again.
        update();
    }

    public void setStrokeColor(final String color) {
        this.strokeColor = ColorUtils.parseColor(color);
    }

    public void setFillColor(final String color) {
        this.fillColor = ColorUtils.parseColor(color);
    }

    public void setStrokeOpacity(final double strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    public void setFillOpacity(final double fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    public void setStrokeWidth(final int strokeWidth) {
        // Converts density-independent units to pixels: a prop of 3 is stored as dpToPx(3), and
        // any fraction was already dropped by the props setter.
        this.strokeWidth = dpToPx(strokeWidth);
    }

    public void setIsLineDash(final boolean isLineDash) {
        this.isLineDash = isLineDash;
    }

    @Override
    public PolylineOptions options() {
        // With zero or one point it logs and returns null; two points are enough to pass.
        if (this.points.size() < 2) {
            Log.e("MapPolyline", "MapPolyline must have more than two points");
            return null;
        }

        // Opacity is applied here rather than in a setter, so strokeOpacity and strokeColor may
        // arrive in either order.
        int strokeColor = ColorUtils.addAlphaToColor(this.strokeOpacity, this.strokeColor);

        return new PolylineOptions()
                .points(points)
                .color(strokeColor)
                .width(this.strokeWidth)
                .dottedLine(this.isLineDash);
    }
}
