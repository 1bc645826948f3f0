// Stand-in for the Baidu map SDK: what MapView and TextureMapView share. It draws a placeholder (a
// solid ground in the colour of the map type, the markers' icons, the location as a dot) and turns
// taps, double taps, long presses and drags into the map's events.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

abstract class MapViewBase extends View {

    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private boolean dragging;
    private boolean loaded;

    MapViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Marker marker = map.markerAt(e.getX(), e.getY());
                if (marker != null && map.markerClickListener != null
                        && map.markerClickListener.onMarkerClick(marker)) {
                    return true;
                }
                if (map.clickListener != null) {
                    map.clickListener.onMapClick(map.fromScreen(e.getX(), e.getY()));
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (map.doubleClickListener != null) {
                    map.doubleClickListener.onMapDoubleClick(map.fromScreen(e.getX(), e.getY()));
                }
                UiSettings ui = map.getUiSettings();
                if (ui.zoom && ui.doubleClickZoom) {
                    map.setMapStatus(MapStatusUpdateFactory.newMapStatus(
                            new MapStatus.Builder().zoom(map.getMapStatus().zoom + 1).build()));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map.longClickListener != null) {
                    map.longClickListener.onMapLongClick(map.fromScreen(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!map.getUiSettings().scroll) {
                    return false;
                }
                if (!dragging) {
                    dragging = true;
                    map.startChange(BaiduMap.OnMapStatusChangeListener.REASON_GESTURE);
                }
                map.dragBy(dx, dy);
                return true;
            }
        });
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Empty in this stub, whereas the SDK's MapView.onResume resumes the map's rendering and is
     * meant to be called from the activity's onResume.
     */
    public void onResume() {
    }

    /**
     * Empty in this stub, whereas the SDK's MapView.onPause pauses the map's rendering.
     */
    public void onPause() {
    }

    /**
     * Here this only clears the overlays, whereas the SDK's onDestroy releases the map view
     * itself.
     */
    public void onDestroy() {
        map.clear();
    }

    /** The placeholder draws no logo. */
    public void setLogoPosition(LogoPosition position) {
    }

    /** The placeholder draws no scale bar, so its size is 0 x 0. */
    public void showScaleControl(boolean show) {
    }

    /**
     * The point is ignored because no scale bar is drawn, whereas the SDK moves its scale bar to
     * this position.
     */
    public void setScaleControlPosition(android.graphics.Point position) {
    }

    public int getScaleControlViewWidth() {
        return 0;
    }

    public int getScaleControlViewHeight() {
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            map.finishChange();
        }
        return handled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!loaded && w > 0 && h > 0) {
            loaded = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (map.loadedCallback != null) {
                        map.loadedCallback.onMapLoaded();
                    }
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.mapType == BaiduMap.MAP_TYPE_SATELLITE ? 0xFF3B5B41
                : map.mapType == BaiduMap.MAP_TYPE_NONE ? 0xFFE0E0E0 : 0xFFF2EFE9);
        for (Overlay overlay : map.overlays) {
            if (overlay instanceof Marker) {
                MarkerOptions o = (MarkerOptions) overlay.options;
                PointF p = map.toScreen(o.position);
                canvas.drawBitmap(o.icon.bitmap, p.x - o.anchorX * o.icon.bitmap.getWidth(),
                        p.y - o.anchorY * o.icon.bitmap.getHeight(), null);
            }
        }
        MyLocationData location = map.getLocationData();
        if (map.myLocationEnabled && location != null) {
            PointF p = map.toScreen(new com.baidu.mapapi.model.LatLng(location.latitude, location.longitude));
            paint.setColor(0xFF2979FF);
            canvas.drawCircle(p.x, p.y, 6 * getResources().getDisplayMetrics().density, paint);
        }
    }

    /** What the view shows, whole or within the rectangle. */
    Bitmap picture(Rect rect) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        if (rect == null || !rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }
}
