/*
 * A plain View base for views that place one Baidu map overlay. Subclasses supply the overlay
 * description through options(), and this class adds it to a TextureMapView, swaps it on update
 * and takes it off in removeFromMap. The map reference survives removeFromMap, so update after
 * removal puts the overlay back. The id is only held for getOverlayId.
 */
package com.obdetro.react.views.baidumapview.overlays;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;

public class MapOverlay extends View implements GarronixOverlay {

    protected Context mContext;
    private TextureMapView mMapView;
    private Overlay mOverlay;
    private String mOverlayId;

    public TextureMapView getMapView() {
        return mMapView;
    }

    public void setMapView(TextureMapView mMapView) {
        this.mMapView = mMapView;
    }

    public MapOverlay(Context context) {
        super(context);
        mContext = context;
    }

    public MapOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MapOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * Does nothing, and leaves the map view unrecorded, when options() is null. In that case
     * update stays inert until setMapView is called.
     */
    public void addToMap(TextureMapView mapView) {
        OverlayOptions options = options();
        if (options != null) {
            mMapView = mapView;
            mOverlay = mMapView.getMap().addOverlay(options);
        }
    }

    public void removeFromMap() {
        if (mOverlay != null) {
            mOverlay.remove();
            mOverlay = null;
        }
    }

    /**
     * Without a map view this is a no-op. Otherwise the old overlay is removed first and replaced
     * by one built from fresh options. synchronized serialises concurrent updates of mOverlay.
     */
    public synchronized void update()
    {
        if (mMapView != null) {
            OverlayOptions options = options();
            if (options != null) {
                if (mOverlay != null) {
                    mOverlay.remove();
                }
                mOverlay = mMapView.getMap().addOverlay(options);
            }
        }
    }

    /**
     * Returns null here, which disables adding and updating. Subclasses return the options to
     * draw.
     */
    protected OverlayOptions options() {
        return null;
    }

    /**
     * Uses physical xdpi against the 160 baseline. For example, 20 dp at xdpi 240 gives
     * Math.round(20 * 1.5) = 30 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    @Override
    public String getOverlayId() {
        return mOverlayId;
    }

    /**
     * 设置该覆盖物的id
     */
    public void setOverlayId(String id) {
        this.mOverlayId = id;
    }
}
