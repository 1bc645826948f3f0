/*
 * Wraps a Baidu TextureMapView in a ViewGroup that fills its whole area with the map and puts a
 * fixed-size my-location button in the bottom-right corner. Map callbacks become React events
 * through dispatch. Annotations sit in an insertion-ordered map keyed by their hash, so
 * setAnnotations can compare a new list with what is shown. Selection is a single overlay id in
 * mSelectedId, shared by marker taps, blank-map taps and the select and deselect commands.
 * onHostResume, onHostPause and onHostDestroy lead to onActived, onDeactived and recycle, which
 * drive the map view and a lazily built location client. Route searches and snapshots answer
 * through promises, and at most one walking and one driving search stay pending in fields until
 * the search listener settles them.
 */
package com.obdetro.react.views.baidumapview;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteStep;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.Event;
import com.facebook.rn30.react.R;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.obdetro.react.views.baidumapview.event.AnnotationPressEvent;
import com.obdetro.react.views.baidumapview.event.DidAddAnnotationViewsEvent;
import com.obdetro.react.views.baidumapview.event.DidDeselectAnnotationViewEvent;
import com.obdetro.react.views.baidumapview.event.DidFinishLoadingEvent;
import com.obdetro.react.views.baidumapview.event.LocationChangeEvent;
import com.obdetro.react.views.baidumapview.event.OnMapBlankOnClickEvent;
import com.obdetro.react.views.baidumapview.event.OnMapDoubleOnlickEvent;
import com.obdetro.react.views.baidumapview.event.OnMapLongOnlickEvent;
import com.obdetro.react.views.baidumapview.event.OnMapPoiOnlickEvent;
import com.obdetro.react.views.baidumapview.event.OnMapViewClusterChange;
import com.obdetro.react.views.baidumapview.event.OnMapViewMyLocationDidChange;
import com.obdetro.react.views.baidumapview.event.OnMyLocationButtonPressEvent;
import com.obdetro.react.views.baidumapview.event.RegionWillChangeEvent;
import com.obdetro.react.views.baidumapview.overlays.MapCustomOverlay;
import com.obdetro.react.views.baidumapview.overlays.MapOverlay;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapAnnotation;
import com.obdetro.react.views.baidumapview.utils.BMapClusterItem;
import com.evsafen.sdk.LocTypeUtil;
import com.evsafen.sdk.bdmap.LocationClientCreater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import clusterutil.clustering.ClusterManager;

/**
 * The view of RNXMapView: a Baidu TextureMapView with a my-location button over it. Annotations from
 * the props and commands, and the overlay children React adds, are put on the map; status changes,
 * taps, location fixes and clusters go to JS as the events BMapViewManager exports.
 */
public class BMapView extends ViewGroup implements LifecycleEventListener {

    private static final String TAG = "BMapView";

    /** Points closer than this many dp on the screen form one cluster, unless "distance" says otherwise. */
    private static final int DEFAULT_CLUSTER_DISTANCE = 100;

    /**
     * Size of the button and its gap from the right and bottom edges, both in dp; onLayout turns
     * them into pixels with dpToPx.
     */
    private static final int MY_LOCATION_BUTTON_SIZE = 44;
    private static final int MY_LOCATION_BUTTON_MARGIN = 12;

    /**
     * Events are dispatched through this context, while the views themselves are built on the
     * first constructor argument.
     */
    private final ThemedReactContext mReactContext;
    private final TextureMapView mMapView;
    private final BaiduMap mMap;
    private final ImageButton mMyLocationButton;
    /**
     * This is the map's status listener, set in setMapListeners; the listener that turns status
     * changes into events is added to it rather than set on the map directly.
     */
    private final MapStatusListenerDispatcher mStatusDispatcher = new MapStatusListenerDispatcher();

    /**
     * Holds children in React's order, overlays included. Only the plain views among them are real
     * child views, after the map and the button, so an index here is not an index for getChildAt.
     */
    private final List<View> mReactChildren = new ArrayList<>();

    /**
     * Annotations on the map, from the annotations prop and the add commands, by their hash. The
     * prop replaces them all, so an annotation added by a command stays only until the next prop.
     */
    private final Map<String, MapAnnotation> mAnnotations = new LinkedHashMap<>();
    /**
     * Overlay id of the selected annotation, or null. A tap on a marker with no extra info, or no
     * "id" in it, also leaves this null.
     */
    private String mSelectedId;

    /**
     * Built on the first startLocation, stopped on pause and released in recycle; the listener is
     * kept so recycle can unregister it.
     */
    private LocationClient mLocationClient;
    private BDLocationListener mLocationListener;
    /**
     * Last usable fix, null until the first one, so the button and animateToMyLocation do nothing
     * before then.
     */
    private LatLng mMyLocation;

    /**
     * Kept only so getCompassSize can report the image's size.
     */
    private Bitmap mCompassIcon;
    /**
     * Null while clustering is off; resetClusterItems creates it and clears it again when given
     * null points.
     */
    private ClusterManager<BMapClusterItem> mClusterManager;

    /**
     * Created on the first route search by routePlanSearch and destroyed in recycle.
     */
    private RoutePlanSearch mRoutePlanSearch;
    /**
     * The pending search's promise, taken and cleared by the result listener; a new search rejects
     * the old one before it replaces it.
     */
    private Promise mWalkingPromise;
    private Promise mDrivingPromise;

    public BMapView(ThemedReactContext context, ThemedReactContext reactContext) {
        super(context);
        mReactContext = reactContext;

        // The map is added before the button, so the button is drawn over the map.
        mMapView = new TextureMapView(context);
        addView(mMapView);
        mMap = mMapView.getMap();
        // Turns on the location layer that setMyLocationData in onLocation feeds.
        mMap.setMyLocationEnabled(true);

        mMyLocationButton = new ImageButton(context);
        mMyLocationButton.setImageResource(R.drawable.map_my_location);
        mMyLocationButton.setBackground(null);
        mMyLocationButton.setScaleType(ImageButton.ScaleType.FIT_CENTER);
        mMyLocationButton.setContentDescription(context.getString(R.string.map_my_location));
        // Hidden until setShowMyLocationButton(true).
        mMyLocationButton.setVisibility(GONE);
        mMyLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The press event goes out even when there is no fix yet; only the animation waits
                // for mMyLocation.
                dispatch(OnMyLocationButtonPressEvent.of(getId()));
                animateToMyLocation();
            }
        });
        addView(mMyLocationButton);

        setMapListeners();
    }

    private void setMapListeners() {
        mMap.setOnMapStatusChangeListener(mStatusDispatcher);
        mStatusDispatcher.addListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
                // Only this overload sends RegionWillChangeEvent; the overload with a reason and
                // onMapStatusChange send nothing.
                dispatch(new RegionWillChangeEvent(getId()));
            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                // The event carries the status at the end of the change, after gestures and
                // animations have settled.
                dispatch(new LocationChangeEvent(getId(), mapStatus));
                // Clusters depend on the zoom, so they are worked out again for the new status.
                if (mClusterManager != null) {
                    // Clusters depend on the zoom, so they are sent again after every finished
                    // change.
                    dispatch(new OnMapViewClusterChange(getId(), mClusterManager.getClusters()));
                }
            }
        });
        mMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Bundle extra = marker.getExtraInfo();
                // The id comes from the marker's extra Bundle under "id"; with no bundle it is
                // null, and the selection becomes null too.
                String id = extra != null ? extra.getString("id") : null;
                // The old selection is deselected first, so JS gets DidDeselect for the old marker
                // before AnnotationPress for the new one; tapping the already selected marker
                // sends only the press.
                if (mSelectedId != null && !mSelectedId.equals(id)) {
                    deselectAnnotation(mSelectedId, true);
                }
                mSelectedId = id;
                dispatch(new AnnotationPressEvent(getId(), marker));
                return true;
            }
        });
        mMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on blank map clears any selection, with its DidDeselect event, before the
                // blank-click event.
                if (mSelectedId != null) {
                    deselectAnnotation(mSelectedId, true);
                }
                dispatch(OnMapBlankOnClickEvent.of(latLng, getId()));
            }

            @Override
            public void onMapPoiClick(MapPoi mapPoi) {
                // A tap on a map POI leaves the selection as it is.
                dispatch(OnMapPoiOnlickEvent.of(mapPoi.getPosition(), getId()));
            }
        });
        mMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                dispatch(OnMapLongOnlickEvent.of(latLng, getId()));
            }
        });
        mMap.setOnMapDoubleClickListener(new BaiduMap.OnMapDoubleClickListener() {
            @Override
            public void onMapDoubleClick(LatLng latLng) {
                dispatch(OnMapDoubleOnlickEvent.of(latLng, getId()));
            }
        });
        mMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Reports the map centre at the moment loading finished.
                dispatch(new DidFinishLoadingEvent(getId(), mMap.getMapStatus().target));
            }
        });
    }

    private void dispatch(Event event) {
        // Every event of this view goes through here, tied to the React context passed to the
        // constructor.
        UIManagerAdapter.dispatchEvent(mReactContext, event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // The map is measured here at exactly the view's size, because React sets the frame
        // through layout.
        mMapView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mMapView.layout(0, 0, width, height);
        int size = dpToPx(MY_LOCATION_BUTTON_SIZE);
        int margin = dpToPx(MY_LOCATION_BUTTON_MARGIN);
        mMyLocationButton.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        // Example: at width 1080 and density 3, size is 132 and margin 36, so the button spans x
        // 912 to 1044 and sits 36 px above the bottom.
        mMyLocationButton.layout(width - margin - size, height - margin - size, width - margin, height - margin);
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel, for example 44 dp at density 2.75 gives 121.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // ---- the location layer ----

    @Override
    public void onHostResume() {
        onActived();
    }

    @Override
    public void onHostPause() {
        onDeactived();
    }

    @Override
    public void onHostDestroy() {
        recycle();
    }

    public void onActived() {
        // The map resumes rendering first, then location starts or restarts.
        mMapView.onResume();
        startLocation();
    }

    public void onDeactived() {
        mMapView.onPause();
        // The client is stopped but kept with its listener, so the next startLocation only starts
        // it again.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
    }

    /** Fixes come in bd09ll, the coordinates of the map, once a second while the map is active. */
    private void startLocation() {
        // The client and its options are set up once; if creation throws, the field stays null and
        // the next call tries again.
        if (mLocationClient == null) {
            try {
                mLocationClient = LocationClientCreater.newClient(getContext().getApplicationContext());
            } catch (Exception e) {
                Log.e(TAG, "no location client", e);
                return;
            }
            mLocationListener = new BDLocationListener() {
                @Override
                public void onReceiveLocation(final BDLocation location) {
                    // Each fix is handed to the UI thread before it touches the map or dispatches
                    // an event.
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLocation(location);
                        }
                    });
                }
            };
            mLocationClient.registerLocationListener(mLocationListener);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            option.setCoorType("bd09ll");
            // Asks for a fix every 1000 ms.
            option.setScanSpan(1000);
            mLocationClient.setLocOption(option);
        }
        // The check keeps a resume from starting a client that is already running.
        if (!mLocationClient.isStarted()) {
            mLocationClient.start();
        }
    }

    private void onLocation(BDLocation location) {
        // LocTypeUtil decides which location types count as usable; an unusable or null fix leaves
        // the last mMyLocation in place.
        if (location == null || !LocTypeUtil.canUse(location.getLocType())) {
            return;
        }
        mMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
        // In the follow and compass modes the map itself moves to the new location.
        mMap.setMyLocationData(new MyLocationData.Builder()
                .accuracy(location.getRadius())
                .latitude(location.getLatitude())
                .longitude(location.getLongitude())
                .build());
        // JS gets every usable fix, at the rate set in startLocation.
        dispatch(new OnMapViewMyLocationDidChange(getId(), location.getLatitude(), location.getLongitude()));
    }

    public void setUserTrackingMode(MyLocationConfiguration.LocationMode mode) {
        // Direction display is on, with no custom icon.
        mMap.setMyLocationConfiguration(new MyLocationConfiguration(mode, true, null));
    }

    public void animateToMyLocation() {
        if (mMyLocation != null) {
            animateToCoordinate(mMyLocation, true);
        }
    }

    public void isUserLocationVisible(Promise promise) {
        // Resolves false before the first fix; otherwise it tells whether the fix lies inside the
        // bounds now shown.
        promise.resolve(mMyLocation != null && mMap.getMapStatus().bound.contains(mMyLocation));
    }

    public void setShowMyLocationButton(boolean show) {
        mMyLocationButton.setVisibility(show ? VISIBLE : GONE);
    }

    // ---- camera ----

    private void setStatus(MapStatus status) {
        // Applies the status at once, without animation.
        mMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(status));
    }

    private void move(MapStatusUpdate update, boolean animated) {
        if (animated) {
            mMap.animateMapStatus(update);
        } else {
            mMap.setMapStatus(update);
        }
    }

    public void setLocation(LatLng location) {
        // Only the target is set, so the zoom and other fields stay as they are.
        setStatus(new MapStatus.Builder().target(location).build());
    }

    public void setZoomLevel(float zoomLevel) {
        setStatus(new MapStatus.Builder().zoom(zoomLevel).build());
    }

    public void setMaxZoomLevel(float maxZoomLevel) {
        // Keeps the current minimum and replaces only the maximum; setMinZoomLevel does the
        // reverse.
        mMap.setMaxAndMinZoomLevel(maxZoomLevel, mMap.getMinZoomLevel());
    }

    public void setMinZoomLevel(float minZoomLevel) {
        mMap.setMaxAndMinZoomLevel(mMap.getMaxZoomLevel(), minZoomLevel);
    }

    /** Only the fields the status sets change; an empty status changes nothing. */
    public void updateMapStatus(MapStatus status) {
        setStatus(status);
    }

    public void setCenterCoordinate(LatLng coordinate, float zoomLevel) {
        // A null coordinate changes nothing, the zoom included.
        if (coordinate != null) {
            setStatus(new MapStatus.Builder().target(coordinate).zoom(zoomLevel).build());
        }
    }

    public void animateToCoordinate(LatLng coordinate, boolean animated) {
        if (coordinate != null) {
            move(MapStatusUpdateFactory.newLatLng(coordinate), animated);
        }
    }

    /** Shows the whole region, at the zoom that fits it. */
    public void animateToRegion(LatLngBounds region) {
        move(MapStatusUpdateFactory.newLatLngBounds(region), true);
    }

    /** Moves to the middle of the region and keeps the zoom. */
    public void animateToRegionWithNoFit(LatLngBounds region) {
        // Unlike animateToRegion, the region's size is ignored; only its centre is used.
        move(MapStatusUpdateFactory.newLatLng(region.getCenter()), true);
    }

    public void fitToSuppliedAnnotations(List<MapAnnotation> annotations, boolean includePadding) {
        List<LatLng> coordinates = new ArrayList<>();
        // Annotations with no coordinate give null here, and boundsOf skips them.
        for (MapAnnotation annotation : annotations) {
            coordinates.add(annotation.coordinate());
        }
        fitToCoordinates(coordinates, includePadding);
    }

    /** With includePadding the coordinates fit in the map less its padding, else in the whole view. */
    public void fitToCoordinates(List<LatLng> coordinates, boolean includePadding) {
        LatLngBounds bounds = boundsOf(coordinates);
        // With no usable coordinate the camera stays where it is.
        if (bounds == null) {
            return;
        }
        move(includePadding ? MapStatusUpdateFactory.newLatLngBounds(bounds)
                : MapStatusUpdateFactory.newLatLngBounds(bounds, getWidth(), getHeight()), true);
    }

    public void showAnnotations(LatLng[] coordinates, boolean animated) {
        // Moves to fit the points with the map's own padding, animated only when asked.
        LatLngBounds bounds = boundsOf(Arrays.asList(coordinates));
        if (bounds != null) {
            move(MapStatusUpdateFactory.newLatLngBounds(bounds), animated);
        }
    }

    /**
     * Returns the smallest box holding every non-null point, or null when there is none, so
     * callers never build bounds from an empty builder. Example: (31.1, 121.4) and (31.3, 121.6)
     * give southwest (31.1, 121.4) and northeast (31.3, 121.6).
     */
    private static LatLngBounds boundsOf(List<LatLng> coordinates) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean any = false;
        for (LatLng coordinate : coordinates) {
            if (coordinate != null) {
                builder.include(coordinate);
                any = true;
            }
        }
        return any ? builder.build() : null;
    }

    public void zoomIn() {
        move(MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().zoom(mMap.getMapStatus().zoom + 1).build()), true);
    }

    public void zoomOut() {
        move(MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().zoom(mMap.getMapStatus().zoom - 1).build()), true);
    }

    public void setLimitMapRegion(LatLngBounds region) {
        // Sets the region the map's limits are built from.
        mMap.setMapStatusLimits(region);
    }

    /** Resolves the centre and the full spans of what the map shows, as latLngBoundsFrom reads them. */
    public void getMapRegion(Promise promise) {
        MapStatus status = mMap.getMapStatus();
        WritableMap region = Arguments.createMap();
        region.putDouble("latitude", status.target.latitude);
        region.putDouble("longitude", status.target.longitude);
        // Deltas are the full height and width of the visible bounds, for example northeast 31.3
        // and southwest 31.1 give a latitudeDelta of 0.2.
        region.putDouble("latitudeDelta", status.bound.northeast.latitude - status.bound.southwest.latitude);
        region.putDouble("longitudeDelta", status.bound.northeast.longitude - status.bound.southwest.longitude);
        promise.resolve(region);
    }

    // ---- map settings ----

    public void setMapType(Integer mapType) {
        // A null map type leaves the current type.
        if (mapType != null) {
            mMap.setMapType(mapType);
        }
    }

    public void setZoomEnabled(boolean enabled) {
        mMap.getUiSettings().setZoomGesturesEnabled(enabled);
    }

    public void setScrollEnabled(boolean enabled) {
        mMap.getUiSettings().setScrollGesturesEnabled(enabled);
    }

    public void setRetateEnabled(boolean enabled) {
        mMap.getUiSettings().setRotateGesturesEnabled(enabled);
    }

    public void setOverlookEnabled(boolean enabled) {
        mMap.getUiSettings().setOverlookingGesturesEnabled(enabled);
    }

    public void setGesturesEnabled(boolean enabled) {
        mMap.getUiSettings().setAllGesturesEnabled(enabled);
    }

    public void setZoomEnabledWithTap(boolean enabled) {
        mMap.getUiSettings().setDoubleClickZoomEnabled(enabled);
    }

    public void setMapPadding(int left, int top, int right, int bottom) {
        // This padding is also what fitToCoordinates with includePadding fits inside.
        mMap.setViewPadding(left, top, right, bottom);
    }

    public void setUpdateTargetScreenPtWhenMapPaddingChanged(boolean enabled) {
        mMap.setUpdateTargetScreenPtWhenMapPaddingChanged(enabled);
    }

    public void setBuildingsEnabled(boolean enabled) {
        mMap.setBuildingsEnabled(enabled);
    }

    public void setShowMapPoi(boolean show) {
        mMap.showMapPoi(show);
    }

    public void setTrafficEnabled(boolean enabled) {
        mMap.setTrafficEnabled(enabled);
    }

    public void setCompassPosition(Point position) {
        mMap.setCompassPosition(position);
    }

    public void setCompassImage(Bitmap icon) {
        // Stored so getCompassSize can report its size; the map gets the same bitmap.
        mCompassIcon = icon;
        mMap.setCompassIcon(icon);
    }

    /** The size of the compass image set by setCompassImage; 0 x 0 before one is set. */
    public Point getCompassSize() {
        return mCompassIcon == null ? new Point(0, 0) : new Point(mCompassIcon.getWidth(), mCompassIcon.getHeight());
    }

    public void setShowMapScaleBar(boolean show) {
        mMapView.showScaleControl(show);
    }

    public void setMapScaleBarPosition(Point position) {
        mMapView.setScaleControlPosition(position);
    }

    public Pair<Integer, Integer> getMapScaleBarSize() {
        // Width first, height second, both as the map view reports them.
        return new Pair<>(mMapView.getScaleControlViewWidth(), mMapView.getScaleControlViewHeight());
    }

    public void setLogoPosition(LogoPosition position) {
        // A null position leaves the logo where it is.
        if (position != null) {
            mMapView.setLogoPosition(position);
        }
    }

    // ---- annotations ----

    /** Keeps the annotations whose hash is still listed, removes the others and adds the new ones. */
    public void setAnnotations(List<MapAnnotation> annotations) {
        // Builds the new set keyed by hash. When a hash is listed twice, the later annotation wins
        // but keeps the first one's place in the order.
        Map<String, MapAnnotation> next = new LinkedHashMap<>();
        for (MapAnnotation annotation : annotations) {
            next.put(annotation.getHash(), annotation);
        }
        // Annotations no longer listed are taken off the map and out of mAnnotations before any
        // new ones are added.
        Iterator<Map.Entry<String, MapAnnotation>> it = mAnnotations.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MapAnnotation> entry = it.next();
            if (!next.containsKey(entry.getKey())) {
                entry.getValue().removeFromMap();
                it.remove();
            }
        }
        // addAnnotation skips hashes already shown, so kept annotations are not redrawn. Example:
        // shown {A, B} and a new list {B, C} removes A, leaves B untouched and adds C.
        for (MapAnnotation annotation : next.values()) {
            addAnnotation(annotation);
        }
    }

    /** A null annotation (one annotationFrom could not read) or one already shown is skipped. */
    public void addAnnotation(MapAnnotation annotation) {
        if (annotation == null || mAnnotations.containsKey(annotation.getHash())) {
            return;
        }
        // The map view must be set before update so the annotation has a map to draw on.
        mAnnotations.put(annotation.getHash(), annotation);
        annotation.setMapView(mMapView);
        annotation.update();
        // One DidAddAnnotationViews event per annotation actually added, carrying its coordinate.
        dispatch(new DidAddAnnotationViewsEvent(getId(), annotation.coordinate()));
    }

    public void removeAnnotation(MapAnnotation annotation) {
        if (annotation != null) {
            // Lookup is by hash, so the instance removed from the map is the shown one, which need
            // not be the object passed in.
            MapAnnotation shown = mAnnotations.remove(annotation.getHash());
            if (shown != null) {
                shown.removeFromMap();
            }
        }
    }

    /**
     * Removes every annotation with this overlay id, not just the first; a null id matches none.
     */
    public void removeAnnotation(String id) {
        Iterator<MapAnnotation> it = mAnnotations.values().iterator();
        while (it.hasNext()) {
            MapAnnotation annotation = it.next();
            if (annotation.getOverlayId() != null && annotation.getOverlayId().equals(id)) {
                annotation.removeFromMap();
                it.remove();
            }
        }
    }

    /**
     * Returns the first match in insertion order, or null.
     */
    private MapAnnotation findAnnotation(String id) {
        for (MapAnnotation annotation : mAnnotations.values()) {
            if (annotation.getOverlayId() != null && annotation.getOverlayId().equals(id)) {
                return annotation;
            }
        }
        return null;
    }

    /** Selecting an annotation deselects the one selected before and moves the map to it. */
    public void selectAnnotation(String id, boolean animated) {
        MapAnnotation annotation = findAnnotation(id);
        // An unknown id changes nothing, not even the current selection.
        if (annotation == null) {
            return;
        }
        // Reselecting the same id sends no deselect event but still moves the map.
        if (mSelectedId != null && !mSelectedId.equals(id)) {
            deselectAnnotation(mSelectedId, animated);
        }
        mSelectedId = id;
        // Unlike a marker tap, this sends no AnnotationPressEvent.
        animateToCoordinate(annotation.coordinate(), animated);
    }

    public void deselectAnnotation(String id, boolean animated) {
        // Only the currently selected id can be deselected; any other id is ignored.
        if (id == null || !id.equals(mSelectedId)) {
            return;
        }
        mSelectedId = null;
        MapAnnotation annotation = findAnnotation(id);
        // The coordinate is null when the annotation was removed after it was selected.
        dispatch(new DidDeselectAnnotationViewEvent(getId(), annotation != null ? annotation.coordinate() : null));
    }

    /** Resolves [{id, title, latitude, longitude}] of the annotations inside the bounds. */
    public void getAnnotationsInCoordinateBounds(LatLngBounds bounds, Promise promise) {
        WritableArray result = Arguments.createArray();
        for (MapAnnotation annotation : mAnnotations.values()) {
            // Only annotations whose coordinate lies inside the bounds are returned, in insertion
            // order.
            if (bounds.contains(annotation.coordinate())) {
                WritableMap map = Arguments.createMap();
                map.putString("id", annotation.getOverlayId());
                map.putString("title", annotation.title());
                map.putDouble("latitude", annotation.coordinate().latitude);
                map.putDouble("longitude", annotation.coordinate().longitude);
                result.pushMap(map);
            }
        }
        promise.resolve(result);
    }

    /** Puts every annotation and overlay child on the map again. */
    public void mapForceRefresh() {
        for (MapAnnotation annotation : mAnnotations.values()) {
            // Each annotation is drawn again, including ones already on the map.
            annotation.update();
        }
        for (View child : mReactChildren) {
            // Only overlay children are refreshed; plain child views need nothing from the map.
            if (child instanceof MapOverlay) {
                ((MapOverlay) child).update();
            } else if (child instanceof MapCustomOverlay) {
                ((MapCustomOverlay) child).update();
            }
        }
    }

    // ---- clusters ----

    /**
     * Null points end clustering. Otherwise the points are clustered at every status change, and
     * the clusters sent with topOnMapViewClusterChange; clusterApproaches may give "distance", the
     * dp on the screen within which points form one cluster.
     */
    public void resetClusterItems(LatLng[] points, HashMap<String, Object> clusterApproaches) {
        if (points == null) {
            // Turning clustering off also tells JS, through an event with no clusters.
            mClusterManager = null;
            dispatch(new OnMapViewClusterChange(getId(), null));
            return;
        }
        if (mClusterManager == null) {
            // The manager is created once and reused; later calls only replace its items and
            // distance.
            mClusterManager = new ClusterManager<>(getContext(), mMap);
        }
        Object distance = clusterApproaches != null ? clusterApproaches.get("distance") : null;
        // "distance" must be a Number, which is cut to an int, so 60.5 gives 60; a missing value
        // or another type gives 100.
        mClusterManager.setMaxDistanceAtZoom(distance instanceof Number
                ? ((Number) distance).intValue() : DEFAULT_CLUSTER_DISTANCE);
        // Old items are cleared first, so the points passed in replace the previous set instead of
        // adding to it.
        mClusterManager.clearItems();
        List<BMapClusterItem> items = new ArrayList<>();
        for (LatLng point : points) {
            items.add(new BMapClusterItem(point));
        }
        mClusterManager.addItems(items);
        // JS gets the clusters at once, without waiting for the next status change.
        dispatch(new OnMapViewClusterChange(getId(), mClusterManager.getClusters()));
    }

    // ---- route search ----

    private RoutePlanSearch routePlanSearch() {
        if (mRoutePlanSearch == null) {
            // Created lazily, with one listener serving both walking and driving results.
            mRoutePlanSearch = RoutePlanSearch.newInstance();
            mRoutePlanSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
                @Override
                public void onGetWalkingRouteResult(WalkingRouteResult result) {
                    Promise promise = mWalkingPromise;
                    // The field is cleared before the promise is settled, so it never holds a
                    // settled promise; with no pending search, settleRoute gets null and does
                    // nothing.
                    mWalkingPromise = null;
                    settleRoute(promise, result, result == null ? null : result.getRouteLines());
                }

                @Override
                public void onGetDrivingRouteResult(DrivingRouteResult result) {
                    Promise promise = mDrivingPromise;
                    mDrivingPromise = null;
                    settleRoute(promise, result, result == null ? null : result.getRouteLines());
                }
            });
        }
        return mRoutePlanSearch;
    }

    /**
     * Resolves {distance, duration, coordinates} of the first route found; a failed search rejects
     * with the search's error as the code.
     */
    private static void settleRoute(Promise promise, SearchResult result, List<? extends RouteLine<?>> routes) {
        // A result with no search pending is dropped.
        if (promise == null) {
            return;
        }
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR || routes == null || routes.isEmpty()) {
            // Uses the search's error name as the code, or "-1" when there is no result at all.
            promise.reject(result == null ? "-1" : String.valueOf(result.error), "route search failed");
            return;
        }
        // Only the first route is used. Its coordinates are the waypoints of every step, step
        // after step, in one flat list.
        RouteLine<?> route = routes.get(0);
        WritableArray coordinates = Arguments.createArray();
        for (RouteStep step : route.getAllStep()) {
            for (LatLng point : step.getWayPoints()) {
                WritableMap coordinate = Arguments.createMap();
                coordinate.putDouble("latitude", point.latitude);
                coordinate.putDouble("longitude", point.longitude);
                coordinates.pushMap(coordinate);
            }
        }
        WritableMap map = Arguments.createMap();
        map.putInt("distance", route.getDistance());
        map.putInt("duration", route.getDuration());
        map.putArray("coordinates", coordinates);
        promise.resolve(map);
    }

    /** A search still running when the next one starts is rejected. */
    public void walkingRouteSearch(LatLng from, LatLng to, Promise promise) {
        if (from == null || to == null) {
            // Rejects with code 1001 without starting a search or touching a walking search
            // already pending.
            promise.reject("1001", "no from or to");
            return;
        }
        if (mWalkingPromise != null) {
            // Only one walking search is pending at a time; the older promise gets "-1".
            mWalkingPromise.reject("-1", "replaced by a new search");
        }
        mWalkingPromise = promise;
        routePlanSearch().walkingSearch(new WalkingRoutePlanOption()
                .from(PlanNode.withLocation(from))
                .to(PlanNode.withLocation(to)));
    }

    public void drivingRouteSearch(DrivingRoutePlanOption option, Promise promise) {
        // The driving option is passed through unchecked, and the pending driving search is
        // replaced the same way as a walking one.
        if (mDrivingPromise != null) {
            mDrivingPromise.reject("-1", "replaced by a new search");
        }
        mDrivingPromise = promise;
        routePlanSearch().drivingSearch(option);
    }

    // ---- snapshots ----

    public void takeSnapshot(Promise promise) {
        takeSnapshot(null, promise);
    }

    /** Resolves the path of a PNG of the map, or of the rectangle of it, in the cache directory. */
    public void takeSnapshot(Rect rect, final Promise promise) {
        BaiduMap.SnapshotReadyCallback callback = new BaiduMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                // A fresh millisecond-stamped file in the cache directory for each snapshot; none
                // are deleted here.
                File file = new File(getContext().getCacheDir(), "map_snapshot_" + System.currentTimeMillis() + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality argument has no effect on the output.
                    snapshot.compress(Bitmap.CompressFormat.PNG, 100, out);
                    promise.resolve(file.getAbsolutePath());
                } catch (IOException e) {
                    // Write failures reject with code "-1" and the exception.
                    promise.reject("-1", e);
                }
            }
        };
        // Without a rectangle the whole map is captured.
        if (rect == null) {
            mMap.snapshot(callback);
        } else {
            mMap.snapshotScope(rect, callback);
        }
    }

    // ---- React children ----

    /** Overlays go on the map; other children are shown over it. */
    public void addReactChild(View child, int index) {
        // The React index goes into mReactChildren, which keeps overlays and plain views in one
        // order.
        mReactChildren.add(index, child);
        if (child instanceof MapOverlay) {
            ((MapOverlay) child).setMapView(mMapView);
            ((MapOverlay) child).update();
        } else if (child instanceof MapCustomOverlay) {
            ((MapCustomOverlay) child).setMapView(mMapView);
            ((MapCustomOverlay) child).update();
        } else {
            // Plain views are added after the map and the button, so they are drawn above both.
            addView(child);
        }
    }

    public int getReactChildCount() {
        return mReactChildren.size();
    }

    public View getReactChildAt(int index) {
        return mReactChildren.get(index);
    }

    public void removeReactChildAt(int index) {
        // Removal mirrors addReactChild: overlays leave the map, and plain views leave this
        // ViewGroup.
        View child = mReactChildren.remove(index);
        if (child instanceof MapOverlay) {
            ((MapOverlay) child).removeFromMap();
        } else if (child instanceof MapCustomOverlay) {
            ((MapCustomOverlay) child).removeFromMap();
        } else {
            removeView(child);
        }
    }

    /** Ends the location updates and searches and clears the map; searches still running are rejected. */
    public void recycle() {
        if (mLocationClient != null) {
            // The listener is unregistered before the stop, and the field is nulled, so a later
            // startLocation would build a new client.
            mLocationClient.unRegisterLocationListener(mLocationListener);
            mLocationClient.stop();
            mLocationClient = null;
        }
        if (mRoutePlanSearch != null) {
            // Destroying the search means its listener settles nothing more, so pending promises
            // are rejected next.
            mRoutePlanSearch.destroy();
            mRoutePlanSearch = null;
        }
        if (mWalkingPromise != null) {
            // Pending searches are rejected with "-1" so JS is not left waiting.
            mWalkingPromise.reject("-1", "map view dropped");
            mWalkingPromise = null;
        }
        if (mDrivingPromise != null) {
            mDrivingPromise.reject("-1", "map view dropped");
            mDrivingPromise = null;
        }
        mAnnotations.clear();
        // The map view is destroyed last, after everything that used it has been ended.
        mMapView.onDestroy();
    }
}
