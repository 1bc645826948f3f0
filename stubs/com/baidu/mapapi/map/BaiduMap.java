// Stand-in for the Baidu map SDK: the map's state (camera, overlays, location layer, listeners),
// with the camera worked out on a Web-Mercator plane of 256 px tiles; it has no tiles, and its
// map view draws it as a placeholder.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NONE = 3;

    private static final double TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    public interface OnMapStatusChangeListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapDoubleClickListener {
        void onMapDoubleClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapViewBase view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Overlay> overlays = new ArrayList<>();

    private LatLng target = new LatLng(39.915, 116.404);
    private float zoom = 12;
    private float rotate;
    private float overlook;
    private float minZoom = 3;
    private float maxZoom = 21;
    private LatLngBounds limits;
    private final Rect padding = new Rect();

    int mapType = MAP_TYPE_NORMAL;
    boolean myLocationEnabled;
    private MyLocationData locationData;
    private MyLocationConfiguration.LocationMode locationMode = MyLocationConfiguration.LocationMode.NORMAL;

    private OnMapStatusChangeListener statusListener;
    OnMarkerClickListener markerClickListener;
    OnMapClickListener clickListener;
    OnMapLongClickListener longClickListener;
    OnMapDoubleClickListener doubleClickListener;
    OnMapLoadedCallback loadedCallback;

    BaiduMap(MapViewBase view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public MapStatus getMapStatus() {
        return new MapStatus(target, zoom, rotate, overlook, visibleBounds());
    }

    /** Applies the change at once (there is no animation) and reports it to the listener. */
    public void setMapStatus(MapStatusUpdate update) {
        LatLng newTarget = target;
        float newZoom = zoom;
        float newRotate = rotate;
        float newOverlook = overlook;
        if (update.status != null) {
            MapStatus s = update.status;
            newTarget = s.target != null ? s.target : target;
            newZoom = Float.isNaN(s.zoom) ? zoom : s.zoom;
            newRotate = Float.isNaN(s.rotate) ? rotate : s.rotate;
            newOverlook = Float.isNaN(s.overlook) ? overlook : s.overlook;
        }
        if (update.bounds != null) {
            newTarget = update.bounds.getCenter();
            int width = update.width > 0 ? update.width : view.getWidth() - padding.left - padding.right;
            int height = update.height > 0 ? update.height : view.getHeight() - padding.top - padding.bottom;
            newZoom = fitZoom(update.bounds, width, height);
        }
        newZoom = Math.max(minZoom, Math.min(maxZoom, newZoom));
        newTarget = limit(newTarget);
        if (newTarget.latitude == target.latitude && newTarget.longitude == target.longitude
                && newZoom == zoom && newRotate == rotate && newOverlook == overlook) {
            return;
        }
        startChange(OnMapStatusChangeListener.REASON_DEVELOPER_ANIMATION);
        target = newTarget;
        zoom = newZoom;
        rotate = newRotate;
        overlook = newOverlook;
        view.invalidate();
        if (statusListener != null) {
            statusListener.onMapStatusChange(getMapStatus());
        }
        finishChange();
    }

    /**
     * Calls setMapStatus, so the camera jumps at once and the listener gets start, change and
     * finish in one call. The Baidu SDK instead animates the move over time.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void setMapStatusLimits(LatLngBounds bounds) {
        limits = bounds;
        target = limit(target);
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
        if (min > max) {
            return;
        }
        maxZoom = max;
        minZoom = min;
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public void setViewPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
    }

    /** The placeholder keeps the target in the middle of the view whatever the padding. */
    public void setUpdateTargetScreenPtWhenMapPaddingChanged(boolean update) {
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /** The placeholder draws no buildings. */
    public void setBuildingsEnabled(boolean enabled) {
    }

    /** The placeholder has no points of interest. */
    public void showMapPoi(boolean show) {
    }

    /** The placeholder has no traffic layer. */
    public void setTrafficEnabled(boolean enabled) {
    }

    /** The placeholder draws no compass. */
    public void setCompassPosition(Point position) {
    }

    /** The placeholder draws no compass. */
    public void setCompassIcon(Bitmap icon) {
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay(this);
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    public List<Overlay> addOverlays(List<OverlayOptions> options) {
        List<Overlay> added = new ArrayList<>();
        for (OverlayOptions o : options) {
            added.add(addOverlay(o));
        }
        return added;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        view.invalidate();
    }

    public void clear() {
        overlays.clear();
        view.invalidate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        // Only the location mode is kept, and the custom marker and other settings in the
        // configuration are ignored. The Baidu SDK draws the location layer with them.
        locationMode = configuration.locationMode;
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    /** In FOLLOWING and COMPASS mode the map moves its centre to the location. */
    public void setMyLocationData(MyLocationData data) {
        locationData = data;
        view.invalidate();
        if (data != null && locationMode != MyLocationConfiguration.LocationMode.NORMAL) {
            setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(data.latitude, data.longitude)));
        }
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMapDoubleClickListener(OnMapDoubleClickListener listener) {
        doubleClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    /** The picture of the map view, handed to the callback on the UI thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        snapshotScope(null, callback);
    }

    public void snapshotScope(final Rect rect, final SnapshotReadyCallback callback) {
        view.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(view.picture(rect));
            }
        });
    }

    void startChange(int reason) {
        if (statusListener != null) {
            statusListener.onMapStatusChangeStart(getMapStatus());
            statusListener.onMapStatusChangeStart(getMapStatus(), reason);
        }
    }

    void finishChange() {
        if (statusListener != null) {
            statusListener.onMapStatusChangeFinish(getMapStatus());
        }
    }

    /** Moves the centre by a drag of dx, dy pixels. */
    void dragBy(float dx, float dy) {
        target = limit(fromScreen(view.getWidth() / 2f + dx, view.getHeight() / 2f + dy));
        view.invalidate();
        if (statusListener != null) {
            statusListener.onMapStatusChange(getMapStatus());
        }
    }

    /** The marker whose icon covers the pixel, the top one first; null when there is none. */
    Marker markerAt(float x, float y) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i) instanceof Marker) {
                Marker marker = (Marker) overlays.get(i);
                MarkerOptions o = (MarkerOptions) marker.options;
                PointF p = toScreen(o.position);
                float left = p.x - o.anchorX * o.icon.bitmap.getWidth();
                float top = p.y - o.anchorY * o.icon.bitmap.getHeight();
                if (x >= left && x <= left + o.icon.bitmap.getWidth()
                        && y >= top && y <= top + o.icon.bitmap.getHeight()) {
                    return marker;
                }
            }
        }
        return null;
    }

    private double scale() {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    PointF toScreen(LatLng point) {
        double s = scale();
        return new PointF((float) ((mercatorX(point.longitude) - mercatorX(target.longitude)) * s + view.getWidth() / 2.0),
                (float) ((mercatorY(point.latitude) - mercatorY(target.latitude)) * s + view.getHeight() / 2.0));
    }

    LatLng fromScreen(float x, float y) {
        double s = scale();
        double mx = mercatorX(target.longitude) + (x - view.getWidth() / 2.0) / s;
        double my = mercatorY(target.latitude) + (y - view.getHeight() / 2.0) / s;
        return new LatLng(latitudeOf(my), mx * 360 - 180);
    }

    private LatLngBounds visibleBounds() {
        return new LatLngBounds.Builder()
                .include(fromScreen(0, 0))
                .include(fromScreen(view.getWidth(), view.getHeight()))
                .build();
    }

    private float fitZoom(LatLngBounds bounds, int width, int height) {
        if (width <= 0 || height <= 0) {
            return zoom;
        }
        double dx = mercatorX(bounds.northeast.longitude) - mercatorX(bounds.southwest.longitude);
        double dy = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
        if (dx <= 0 && dy <= 0) {
            return maxZoom;
        }
        double fit = Math.min(dx > 0 ? width / (TILE_SIZE * dx) : Double.MAX_VALUE,
                dy > 0 ? height / (TILE_SIZE * dy) : Double.MAX_VALUE);
        return (float) (Math.log(fit) / Math.log(2));
    }

    private LatLng limit(LatLng point) {
        if (limits == null || limits.contains(point)) {
            return point;
        }
        return new LatLng(Math.max(limits.southwest.latitude, Math.min(limits.northeast.latitude, point.latitude)),
                Math.max(limits.southwest.longitude, Math.min(limits.northeast.longitude, point.longitude)));
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }
}
