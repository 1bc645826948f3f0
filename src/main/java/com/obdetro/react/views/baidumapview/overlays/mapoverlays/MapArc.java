/*
 * Map overlay that draws an arc through three coordinates using the stroke color, width and
 * opacity set from React. The setters only store values. options() reads them when overlay options
 * are requested, so the setters can be called in any order.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.mapapi.map.ArcOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.obdetro.react.views.baidumapview.overlays.MapOverlay;
import com.obdetro.react.views.baidumapview.utils.ColorUtils;
import com.evsafen.sdk.utils.Log;

import java.util.List;

public class MapArc extends MapOverlay {

    private int strokeColor = 0xFFFFFF;
    private int strokeWidth = 1;
    /**
     * Combined with strokeColor only when options() runs, so changing opacity alone still takes
     * effect the next time options() builds the arc.
     */
    private double strokeOpacity = 1;

    private List<LatLng> points;

    public MapArc(Context context) {
        super(context);
    }

    public MapArc(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapArc(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = ColorUtils.parseColor(strokeColor);
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setStrokeOpacity(double strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    public void setCoordinates(List<LatLng> points) {
        this.points = points;
    }

    @Override
    protected OverlayOptions options() {
        // With a null list or fewer than three points, the problem is logged and no options are
        // returned. Only the first three points are used, so a list of five draws the same arc as
        // its first three.
        if (points == null || points.size() < 3) {
            Log.e("MapArc", "MapArc must have three points");
            return null;
        }
        // The opacity is folded into the color's alpha channel here, leaving the stored
        // strokeColor unchanged for later rebuilds.
        int strokeColor = ColorUtils.addAlphaToColor(strokeOpacity, this.strokeColor);
        return new ArcOptions()
                .color(strokeColor)
                .width(strokeWidth)
                .points(points.get(0), points.get(1), points.get(2));
    }
}
