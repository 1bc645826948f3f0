/*
 * A ViewGroup base for views that place one Baidu map overlay. Subclasses describe the overlay
 * through options(), and the base adds it to a TextureMapView, replaces it on update and removes
 * it. removeFromMap only drops the overlay and keeps the map reference, so a later update adds it
 * again. The overlay id is only stored and returned.
 */
package com.obdetro.react.views.baidumapview.overlays;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;

public class MapCustomOverlay extends ViewGroup implements GarronixOverlay {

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

    public MapCustomOverlay(Context context) {
        super(context);
        mContext = context;
    }

    public MapCustomOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MapCustomOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * If options() returns null, nothing is added and the map view is not recorded. Later update
     * calls then do nothing unless setMapView is called.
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
     * Removes the previous overlay before adding a fresh one built from the current options. It
     * needs a map view from addToMap or setMapView first. synchronized keeps two callers from
     * interleaving their changes to mOverlay.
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
     * The base returns null, which makes addToMap and update do nothing. Subclasses override it to
     * describe their overlay.
     */
    protected OverlayOptions options() {
        return null;
    }

    /**
     * Empty, so child views are given no positions.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * Scales by horizontal physical dpi over the 160 baseline. For example, 10 dp at xdpi 320
     * gives Math.round(10 * 2.0) = 20 px.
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
