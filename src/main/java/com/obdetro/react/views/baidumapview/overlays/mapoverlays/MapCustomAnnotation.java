/*
 * Builds a Baidu map marker whose icon is a snapshot of this view's own rendered content.
 * options() checks the coordinate and the measured size, then draws the view into a bitmap via
 * createBitmapFromView. It wraps that bitmap in a BitmapDescriptor and adds the z-index, the
 * anchor and an extras bundle holding the overlay id and type. The setters only store state, so a
 * change appears only when options() is called after it. getHash joins the coordinate, id and
 * z-index into a string key.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.obdetro.react.views.baidumapview.overlays.MapCustomOverlay;

public class MapCustomAnnotation extends MapCustomOverlay {

    private static String TAG = "MapCustomAnnotation";

    //baidu map sdk
    private LatLng mCoordinate;
    /**
     * This string is returned in the marker's extras under "type", but only when an overlay id is
     * set.
     */
    private String mType; //app's type

    //app's property
    private int mZIndex = 1;
    /**
     * Anchors are fractions of the icon size. The defaults of 0.5 and 1 put the icon's bottom
     * center on the coordinate.
     */
    private float xAnchor = 0.5f;
    private float yAnchor = 1.f;
    /**
     * Only presence matters here: any non-empty value selects the grow animation in options().
     */
    private String animationType;

    public MapCustomAnnotation(Context context) {
        super(context);
    }

    public MapCustomAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapCustomAnnotation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public MarkerOptions options() {
        if (mCoordinate == null) {
            return null;
        }
        Log.d(TAG,"{latitude:" + mCoordinate.latitude + ",longitude:" + mCoordinate.longitude + "}");
        Bundle bundle = new Bundle();
        // Id and type are written together only when an id exists, so a marker without an id
        // carries an empty bundle.
        if (getOverlayId() != null) {
            bundle.putString("id", getOverlayId());
            bundle.putString("type", mType);
        }

        int mChildWidth = getMeasuredWidth();
        int mChildHeight = getMeasuredHeight();

        // A view that layout has not yet sized cannot be snapshotted, so null is returned until it
        // has a positive measured width and height.
        if (mChildWidth <= 0 || mChildHeight <= 0) {
            Log.d(TAG, "mChildWidth or mChildHeight invalid");
            return null;
        }
        Log.d(TAG,"{width:" + mChildWidth + ",height:" + mChildHeight + "}");
        Bitmap viewBitmap = createBitmapFromView(this, 1.0f);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                .fromBitmap(viewBitmap);
        if (viewBitmap != null) {
            // recycle frees the snapshot's pixel memory once the descriptor has been made from it.
            viewBitmap.recycle();
        }
        if (null == bitmapDescriptor) {
            Log.d(TAG, "BitmapDescriptor is null ");
            return null;
        }
        MarkerOptions markerOptions = new MarkerOptions().position(mCoordinate)
                .icon(bitmapDescriptor)
                .zIndex(mZIndex)
                .anchor(xAnchor, yAnchor)
                .extraInfo(bundle);
        if (!TextUtils.isEmpty(animationType)) {
            markerOptions.animateType(MarkerOptions.MarkerAnimateType.grow);
        }
        return markerOptions;
    }

    /**
     * Example: coordinate (39.9, 116.4), id "a" and z-index 3 give "LAT39.9LNG116.4aZ3". At the
     * default z-index of 1 or below, the Z part is left out. With no coordinate and no id, the key
     * is empty.
     */
    public String getHash() {

        String key = "";
        if (mCoordinate != null) {
            key = "LAT" + mCoordinate.latitude + "LNG" + mCoordinate.longitude;
        }

        if (!TextUtils.isEmpty(getOverlayId())) {
            key = key + getOverlayId();
        }

        if (mZIndex > 1) {
            key += "Z" + mZIndex;
        }

        return key;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getType() {
        return mType;
    }

    public LatLng coordinate() {
        return mCoordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        mCoordinate = coordinate;
    }

    @Override
    public int dpToPx(int dp) {
        // Density is taken from xdpi divided by the 160-dpi baseline, so on a screen with an xdpi
        // of 320, 10 dp becomes 20 px.
        float density = getContext().getResources().getDisplayMetrics().xdpi/ DisplayMetrics.DENSITY_DEFAULT;
        return Math.round((float) dp * density);
    }

    public void setZIndex(int index) {
        this.mZIndex = index;
    }

    public void setAnimationType(String type) {
        this.animationType = type;
    }

    /**
     * One Canvas is reused for every snapshot. The synchronized block keeps two threads from
     * swapping its target bitmap during a draw.
     */
    private static final Canvas sCanvas = new Canvas();

    public static Bitmap createBitmapFromView(View view, float scaleFactor) {
        // An ImageView holding a BitmapDrawable returns that drawable's own bitmap, without
        // drawing into a new one.
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        // Clear focus so the snapshot is drawn without a focused state.
        view.clearFocus();
        // Scaled sizes are truncated to int. A retry count of 1 allows one extra attempt after a
        // forced GC.
        Bitmap bitmap = createBitmapSafely((int) (view.getWidth() * scaleFactor),
                (int) (view.getHeight() * scaleFactor), Bitmap.Config.ARGB_8888,
                1);
        if (bitmap != null) {
            synchronized (sCanvas) {
                Canvas canvas = sCanvas;
                canvas.setBitmap(bitmap);
                canvas.save();
                // Clearing to color 0 makes any pixel the view leaves undrawn transparent.
                canvas.drawColor(0);
                canvas.scale(scaleFactor, scaleFactor);
                view.draw(canvas);
                // restore undoes the scale, and setBitmap(null) detaches the bitmap so the shared
                // canvas keeps no reference to it.
                canvas.restore();
                canvas.setBitmap(null);
            }
        }
        return bitmap;
    }

    /**
     * Attempt to call {@link Bitmap#createBitmap(int, int, Bitmap.Config)} catching any
     * {@link OutOfMemoryError} exception and retrying after having forced GC to happen.
     */
    public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config,
                                            int retryCount) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // Each failure lowers retryCount by one, so there are at most retryCount + 1 attempts
            // before null is returned. A call with 1 makes 2 attempts.
            if (retryCount > 0) {
                System.gc();
                return createBitmapSafely(width, height, config, retryCount - 1);
            }
            return null;
        }
    }

    public void setAnchorX(float x) {
        // A value outside [0, 1] is ignored and the previous anchor is kept; for example, 1.5
        // leaves the default 0.5.
        if (x > 1 || x < 0) {
            return;
        }
        this.xAnchor = x;
    }

    public void setAnchorY(float y) {
        // The same range check applies here: -0.2 leaves yAnchor at its previous value, 1.0 by
        // default.
        if (y > 1 || y < 0) {
            return;
        }
        this.yAnchor = y;
    }
}
