/*
 * Holds the vertices and styling of a polygon overlay and turns them into Baidu PolygonOptions in
 * options(). Colors arrive as strings parsed by ColorUtils. Opacities are stored separately and
 * merged into the colors only when options() builds the stroke and fill.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.views.baidumapview.overlays.MapOverlay;
import com.obdetro.react.views.baidumapview.utils.ColorUtils;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

import java.util.List;

public class MapPolygon extends MapOverlay {

    /**
     * Stays null until setCoordinates runs, and options() returns null while it is null or has
     * fewer than three points.
     */
    private List<LatLng> points;
    private int strokeWidth = 1;
    /**
     * Both colors get their alpha from the matching opacity through addAlphaToColor in options(),
     * so the stored value acts as the RGB part.
     */
    private int strokeColor = 0xFFFFFF;
    private double strokeOpacity = 1;
    private int fillColor = 0;
    private double fillOpacity = 1;

    public MapPolygon(Context context) {
        super(context);
    }

    public MapPolygon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapPolygon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCoordinates(ReadableArray coordinates) {
        points = TypeUtils.latLngListFrom(coordinates);
    }

    public void setStrokeColor(String color) {
        this.strokeColor = ColorUtils.parseColor(color);
    }

    public void setFillColor(String color) {
        this.fillColor = ColorUtils.parseColor(color);
    }

    public void setStrokeOpacity(double strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    public void setFillOpacity(double fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public PolygonOptions options() {
        // With two points or none, null is returned and no polygon options are built.
        if (points == null || points.size() < 3) {
            Log.e("MapPolygon", "MapPolygon must have more than three points");
            return null;
        }
        // Opacity is applied at build time, so changing either the color or the opacity takes
        // effect only on the next options() call.
        int strokeColor = ColorUtils.addAlphaToColor(strokeOpacity, this.strokeColor);
        Stroke stroke = new Stroke(strokeWidth, strokeColor);
        int fillColor = ColorUtils.addAlphaToColor(fillOpacity, this.fillColor);
        return new PolygonOptions()
                .points(points)
                .fillColor(fillColor)
                .stroke(stroke);
    }
}
