/*
 * Map overlay that describes a circle with a center, a radius, a stroke and a fill. The setters
 * store raw values, and options() combines the colors with their opacities whenever it builds the
 * options.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.obdetro.react.views.baidumapview.overlays.MapOverlay;
import com.obdetro.react.views.baidumapview.utils.ColorUtils;

public class MapCircle extends MapOverlay {

    private LatLng center;
    /**
     * Stays 0 until setRadius is called.
     */
    private int radius;
    private int strokeWidth = 1;
    private int strokeColor = 0xFFFFFF;
    private double strokeOpacity = 1.f;
    private int fillColor = 0;
    /**
     * Applied to fillColor only inside options(), so the stored color keeps no alpha of its own.
     */
    private double fillOpacity = 1.f;

    public MapCircle(Context context) {
        super(context);
    }


    public MapCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = ColorUtils.parseColor(strokeColor);
    }

    public void setFillColor(String fillColor) {
        this.fillColor = ColorUtils.parseColor(fillColor);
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
    public CircleOptions options() {
        // Each color gets its opacity added as alpha. The stroke pairs its width with the adjusted
        // color, and the fields are then copied into CircleOptions as they are, so the center is
        // whatever was last set.
        int strokeColor = ColorUtils.addAlphaToColor(strokeOpacity, this.strokeColor);
        Stroke stroke = new Stroke(strokeWidth, strokeColor);
        int fillColor = ColorUtils.addAlphaToColor(fillOpacity, this.fillColor);
        return new CircleOptions()
                .fillColor(fillColor)
                .stroke(stroke)
                .center(center)
                .radius(radius);
    }
}
