/*
 * Exposes a Baidu map view to React Native as the native component RNXMapView. createViewInstance
 * builds each BMapView, tags it with a MapStatusHolder and registers it for host lifecycle events.
 * Props set through the ReactProp setters are forwarded to the view, but rotation and overlooking
 * are only buffered in the holder and then applied together in onAfterUpdateTransaction. JS drives
 * the map in two ways. Integer commands go through receiveCommand, and ReactMethod entry points
 * first resolve the view by its react tag via UIManagerAdapter and then usually settle a Promise.
 * mReactContext and mLoadCompassImgCall are shared by every view this manager creates.
 */
package com.obdetro.react.views.baidumapview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.R;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.obdetro.react.bdmap.BDMapInitHelper;
import com.obdetro.react.views.baidumapview.overlays.MapCustomOverlay;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BMapViewManager extends ViewGroupManager<BMapView> {

    /**
     * Application context received in the constructor and held for the manager's lifetime.
     */
    private ReactApplicationContext mAppContext;

    public BMapViewManager(ReactApplicationContext context) {
        this.mAppContext = context;
    }

    /**
     * Translates the JS mapType string into the integer passed to BMapView.setMapType. A name not
     * listed here, including null, yields null from get.
     */
    public static final Map<String, Integer> MAP_TYPES = MapBuilder.of(
            "standard", 1,
            "satellite", 2,
            "none", 3
    );

    /**
     * Maps userTrackingMode strings to SDK location modes; for example, "follow" selects
     * FOLLOWING. Any other string gives null to the view.
     */
    private static final Map<String, MyLocationConfiguration.LocationMode> USER_TRACKING_MODES =
         MapBuilder.of(
            "normal", MyLocationConfiguration.LocationMode.NORMAL,
            "follow", MyLocationConfiguration.LocationMode.FOLLOWING,
            "compass", MyLocationConfiguration.LocationMode.COMPASS
    );

    /**
     * Maps logoPosition strings to SDK LogoPosition constants. An unlisted string gives null to
     * the view.
     */
    private static final Map<String, LogoPosition> LOGO_POSITION_MAP = MapBuilder.of(
            "centerBottom", LogoPosition.logoPostionCenterBottom,
            "centerTop", LogoPosition.logoPostionCenterTop,
            "leftBottom", LogoPosition.logoPostionleftBottom,
            "leftTop", LogoPosition.logoPostionleftTop,
            "rightBottom", LogoPosition.logoPostionRightBottom,
            "rightTop", LogoPosition.logoPostionRightTop
    );

    /**
     * Returned by getName; the JS side must request the native component under exactly this name.
     */
    private static final String REACT_CLASS = "RNXMapView";

    /**
     * Command ids. getCommandsMap publishes these to JS and receiveCommand switches on them, so a
     * value must match in both places.
     */
    private static final int COMMAND_ON_ACTIVED = 1;
    private static final int COMMAND_ON_DEACTIVED = 2;
    private static final int COMMAND_ANIMATE_TO_COORDINATE = 3;
    private static final int COMMAND_ANIMATE_TO_REGION = 4;
    private static final int COMMAND_ANIMATE_TO_MY_LOCATION = 5;
    private static final int COMMAND_FIT_TO_SUPPLIED_ANNOTATIONS = 6;
    private static final int COMMAND_FIT_TO_COORDINATES = 7;
    private static final int COMMAND_ADD_ANNOTATION = 8;
    private static final int COMMAND_REMOVE_ANNOTATION = 9;
    private static final int COMMAND_ZOOM_IN = 10;
    private static final int COMMAND_ZOOM_OUT = 11;
    private static final int COMMAND_WALKING_ROUTE_SEARCH = 12;
    private static final int COMMAND_MAP_FORCE_REFRESH = 13;
    private static final int COMMAND_SETCENTERCOORDINATE = 14;
    private static final int COMMAND_ANIMATETOREGIONWITHNOFIT = 15;

    /**
     * Overwritten by every createViewInstance call, so it holds the context of the most recently
     * created view. It stays null until the first view is created, and both resolveView and
     * onDropViewInstance read it.
     */
    private ThemedReactContext mReactContext;

    /**
     * Single slot for the whole manager, holding only the most recent compass image request. A
     * later setCompassImage replaces it, and dropping any view cancels whatever call is stored.
     */
    private Call mLoadCompassImgCall;

    private RoutePlanSearch mRoutePlanSearch;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected BMapView createViewInstance(ThemedReactContext reactContext) {
        // Initialises the Baidu SDK with the application on every call, before the map view is
        // constructed.
        BDMapInitHelper.initBDSDK(ApplicationUtil.getApplication());
        mReactContext = reactContext;
        BMapView mapView = new BMapView(reactContext, mReactContext);
        // The holder must be attached before any prop arrives: setRotation casts this tag without
        // checking it, and onAfterUpdateTransaction reads it.
        mapView.setTag(R.id.mapview_tag_mapstatusholder, new MapStatusHolder());
        // Lets the view follow host resume, pause and destroy; onDropViewInstance removes this
        // listener again.
        reactContext.addLifecycleEventListener(mapView);
        return mapView;
    }

    @Override
    public void onDropViewInstance(BMapView view) {
        super.onDropViewInstance(view);
        // OkHttp reports a cancelled enqueued call through onFailure, so a pending compass image
        // promise is rejected rather than left open.
        if (mLoadCompassImgCall != null) {
            mLoadCompassImgCall.cancel();
        }
        if (mReactContext != null) {
            mReactContext.removeLifecycleEventListener(view);
        }
        // Releases the map view only after it has stopped listening for lifecycle events.
        view.recycle();
    }

    /**
     * Maps each native event name dispatched by the view to the JS handler prop that receives it;
     * for example, topMapViewRegionWillChange reaches onMapViewRegionWillChange. The last four use
     * the same name on both sides.
     */
    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder builder = MapBuilder.builder();
        return builder.put("topMapViewRegionWillChange", MapBuilder.of("registrationName", "onMapViewRegionWillChange"))
                .put("topOnMapViewDidFinishLoading", MapBuilder.of("registrationName", "onMapViewDidFinishLoading"))
                .put("topOnMapViewDidDeselectAnnotationView", MapBuilder.of("registrationName", "onMapViewDidDeselectAnnotationView"))
                .put("topOnMapViewDidAddAnnotationViews", MapBuilder.of("registrationName", "onMapViewDidAddAnnotationViews"))
                .put("topOnMapViewClusterChange", MapBuilder.of("registrationName", "onMapViewClusterChange"))
                .put("topOnMapViewMyLocationDidChange", MapBuilder.of("registrationName", "onMapViewMyLocationDidChange"))
                .put("topOnMyLocationButtonPress", MapBuilder.of("registrationName", "onMyLocationButtonPress"))
                .put("onMapBlankPress", MapBuilder.of("registrationName", "onMapBlankPress"))
                .put("onLongPress", MapBuilder.of("registrationName", "onLongPress"))
                .put("onMapDoubleClick", MapBuilder.of("registrationName", "onMapDoubleClick"))
                .put("onMapPoiPress", MapBuilder.of("registrationName", "onMapPoiPress"))
                .build();
    }

    @ReactProp(name = "location")
    public void setLocation(BMapView mapView, ReadableMap location) {
        // If latLngFrom returns null, the view keeps its current location.
        LatLng latLng = TypeUtils.latLngFrom(location);
        if (latLng != null) {
            mapView.setLocation(latLng);
        }
    }

    @ReactProp(name = "zoomEnabled")
    public void setZoomEnabled(BMapView mapView, boolean enabled) {
        mapView.setZoomEnabled(enabled);
    }

    @ReactProp(name = "zoomLevel")
    public void setZoomLevel(BMapView mapView, float zoomLevel) {
        mapView.setZoomLevel(zoomLevel);
    }

    @ReactProp(name = "maxZoomLevel")
    public void setMaxZoomLevel(BMapView mapView, float zoomLevel) {
        mapView.setMaxZoomLevel(zoomLevel);
    }

    @ReactProp(name = "minZoomLevel")
    public void setMinZoomLevel(BMapView mapView, float zoomLevel) {
        mapView.setMinZoomLevel(zoomLevel);
    }

    @ReactProp(name = "scrollEnabled")
    public void setScrollEnabled(BMapView mapView, boolean enabled) {
        mapView.setScrollEnabled(enabled);
    }

    @ReactProp(name = "rotateEnabled")
    public void setRetateEnabled(BMapView mapView, boolean enabled) {
        mapView.setRetateEnabled(enabled);
    }

    @ReactProp(name = "annotations")
    public void setAnnotations(BMapView mapView, ReadableArray annotations) {
        // Converts the whole JS array into annotation objects each time the prop changes, using
        // the view's context.
        mapView.setAnnotations(TypeUtils.annotationListFrom(annotations, mapView.getContext()));
    }

    @ReactProp(name = "mapType")
    public void setMapType(BMapView mapView, String mapType) {
        mapView.setMapType(MAP_TYPES.get(mapType));
    }

    @ReactProp(name = "userTrackingMode")
    public void setUserTrackingMode(BMapView mapView, String userTrackingMode) {
        mapView.setUserTrackingMode(USER_TRACKING_MODES.get(userTrackingMode));
    }

    @ReactProp(name = "mapPadding")
    public void setMapPadding(BMapView mapView, ReadableMap mapPadding) {
        // A null map, such as a removed prop, leaves the padding untouched.
        if (mapPadding == null) {
            return;
        }
        // The four edges are read as dp and converted with the view's dpToPx before reaching the
        // map, so all four keys must be present.
        int left = mapPadding.getInt("left");
        int top = mapPadding.getInt("top");
        int right = mapPadding.getInt("right");
        int bottom = mapPadding.getInt("bottom");
        mapView.setMapPadding(mapView.dpToPx(left), mapView.dpToPx(top), mapView.dpToPx(right), mapView.dpToPx(bottom));
    }

    @ReactProp(name = "showMyLocationButton")
    public void setShowMyLocationButton(BMapView mapView, boolean show) {
        mapView.setShowMyLocationButton(show);
    }

    @ReactProp(name = "limitMapRegion")
    public void setLimitMapRegion(BMapView mapView, ReadableMap mapRegion) {
        LatLngBounds latLngBounds = TypeUtils.latLngBoundsFrom(mapRegion);
        // The bounds are passed on even when latLngBoundsFrom returns null.
        mapView.setLimitMapRegion(latLngBounds);
    }

    /**
     * Overrides the base manager's rotation setter, so the rotation prop is not applied as a view
     * transform. It is only recorded for onAfterUpdateTransaction, and the flag distinguishes a
     * real 0 from "not sent".
     */
    @Override
    public void setRotation(BMapView mapView, float rotate) {
        MapStatusHolder mapStatusHolder = (MapStatusHolder) mapView.getTag(R.id.mapview_tag_mapstatusholder);
        mapStatusHolder.rotate = rotate;
        mapStatusHolder.hasRotateProp = true;
    }

    @ReactProp(name = "overlooking")
    public void setOverlooking(BMapView mapView, float overlooking) {
        Object tag = mapView.getTag(R.id.mapview_tag_mapstatusholder);
        // Unlike setRotation, this checks the tag's type before writing to it.
        if (tag != null && tag instanceof MapStatusHolder) {
            MapStatusHolder mapStatusHolder = (MapStatusHolder) tag;
            mapStatusHolder.overlook = overlooking;
            mapStatusHolder.hasOverlookingProp = true;
        }
    }

    @ReactProp(name = "buildingsEnabled")
    public void setBuildingsEnabled(BMapView mapView, boolean enabled) {
        mapView.setBuildingsEnabled(enabled);
    }

    @ReactProp(name = "showMapPoi")
    public void setShowMapPoi(BMapView mapView, boolean enabled) {
        mapView.setShowMapPoi(enabled);
    }

    @ReactProp(name = "trafficEnabled")
    public void setTrafficEnabled(BMapView mapView, boolean enabled) {
        mapView.setTrafficEnabled(enabled);
    }

    @ReactProp(name = "gesturesEnabled")
    public void setGesturesEnabled(BMapView mapView, boolean enabled) {
        mapView.setGesturesEnabled(enabled);
    }

    @ReactProp(name = "compassPosition")
    public void setCompassPosition(BMapView mapView, ReadableMap position) {
        // A position that pointFrom cannot turn into a point leaves the compass where it is.
        Point point = TypeUtils.pointFrom(position);
        if (point != null) {
            mapView.setCompassPosition(point);
        }
    }

    @ReactProp(name = "zoomEnabledWithTap")
    public void setZoomEnabledWithTap(BMapView mapView, boolean enabled) {
        mapView.setZoomEnabledWithTap(enabled);
    }

    @ReactProp(name = "overlookEnabled")
    public void setOverlookEnabled(BMapView mapView, boolean enabled) {
        mapView.setOverlookEnabled(enabled);
    }

    @ReactProp(name = "showMapScaleBar")
    public void setShowMapScaleBar(BMapView mapView, boolean show) {
        mapView.setShowMapScaleBar(show);
    }

    @ReactProp(name = "mapScaleBarPosition")
    public void setMapScaleBarPosition(BMapView mapView, ReadableMap point) {
        // Both x and y are needed; if either is missing, the scale bar keeps its current position.
        if (point.hasKey("x") && point.hasKey("y")) {
            int x = point.getInt("x");
            int y = point.getInt("y");
            Point point1 = new Point(x, y);
            mapView.setMapScaleBarPosition(point1);
        }
    }

    @ReactProp(name = "updateTargetScreenPtWhenMapPaddingChanged")
    public void setUpdateTargetScreenPtWhenMapPaddingChanged(BMapView mapView, boolean enabled) {
        mapView.setUpdateTargetScreenPtWhenMapPaddingChanged(enabled);
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(BMapView mapView, String logoPosition) {
        // An unknown name reaches the view as null.
        mapView.setLogoPosition(LOGO_POSITION_MAP.get(logoPosition));
    }

    /* Applies the rotation and overlooking collected during the prop update as one map status change. */
    @Override
    protected void onAfterUpdateTransaction(BMapView mapView) {
        super.onAfterUpdateTransaction(mapView);
        Object tag = mapView.getTag(R.id.mapview_tag_mapstatusholder);
        if (tag != null && tag instanceof MapStatusHolder) {
            MapStatusHolder mapStatusHolder = (MapStatusHolder) tag;
            MapStatus.Builder builder = new MapStatus.Builder();
            // Only values that arrived in this batch are applied; the flags are cleared once
            // applied, so a later batch without these props leaves the map status alone.
            if (!mapStatusHolder.hasRotateProp && !mapStatusHolder.hasOverlookingProp) {
                return;
            }
            if (mapStatusHolder.hasRotateProp) {
                builder.rotate(mapStatusHolder.rotate);
            }
            if (mapStatusHolder.hasOverlookingProp) {
                builder.overlook(mapStatusHolder.overlook);
            }
            mapStatusHolder.hasRotateProp = false;
            mapStatusHolder.hasOverlookingProp = false;
            mapView.updateMapStatus(builder.build());
        }
    }


    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        Map<String, Integer> map = MapBuilder.of();
        map.put("onActived", COMMAND_ON_ACTIVED);
        map.put("onDeactived", COMMAND_ON_DEACTIVED);
        map.put("animateToCoordinate", COMMAND_ANIMATE_TO_COORDINATE);
        map.put("animateToRegion", COMMAND_ANIMATE_TO_REGION);
        map.put("animateToMyLocation", COMMAND_ANIMATE_TO_MY_LOCATION);
        map.put("fitToSuppliedAnnotations", COMMAND_FIT_TO_SUPPLIED_ANNOTATIONS);
        map.put("fitToCoordinates", COMMAND_FIT_TO_COORDINATES);
        map.put("addAnnotation", COMMAND_ADD_ANNOTATION);
        map.put("removeAnnotation", COMMAND_REMOVE_ANNOTATION);
        map.put("zoomIn", COMMAND_ZOOM_IN);
        map.put("zoomOut", COMMAND_ZOOM_OUT);
        map.put("walkingRouteSearch", COMMAND_WALKING_ROUTE_SEARCH);
        map.put("mapForceRefresh", COMMAND_MAP_FORCE_REFRESH);
        map.put("animateToRegionWithNoFit", COMMAND_ANIMATETOREGIONWITHNOFIT);
        map.put("setCenterCoordinate", COMMAND_SETCENTERCOORDINATE);
        return map;
    }

    @Override
    public void receiveCommand(BMapView mapView, int commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            case COMMAND_ON_ACTIVED:
                mapView.onActived();
                break;
            case COMMAND_ON_DEACTIVED:
                mapView.onDeactived();
                break;
            case COMMAND_ANIMATE_TO_COORDINATE:
                ReadableMap latlng = args.getMap(0);
                boolean isAnim = args.getBoolean(1);
                mapView.animateToCoordinate(TypeUtils.latLngFrom(latlng), isAnim);
                break;
            case COMMAND_ANIMATETOREGIONWITHNOFIT:
                ReadableMap region = args.getMap(0);
                // The region map in args[0] is turned into bounds, then handed to the no-fit
                // variant of the region animation.
                mapView.animateToRegionWithNoFit(TypeUtils.latLngBoundsFrom(region));
                break;
            case COMMAND_ANIMATE_TO_REGION:
                region = args.getMap(0);
                mapView.animateToRegion(TypeUtils.latLngBoundsFrom(region));
                break;
            case COMMAND_ANIMATE_TO_MY_LOCATION:
                mapView.animateToMyLocation();
                break;
            case COMMAND_FIT_TO_SUPPLIED_ANNOTATIONS:
                ReadableArray annotations = args.getArray(0);
                // args[0] holds annotation maps and args[1] is a boolean that is passed through as
                // the second argument.
                mapView.fitToSuppliedAnnotations(TypeUtils.annotationListFrom(annotations, mapView.getContext()), args.getBoolean(1));
                break;
            case COMMAND_FIT_TO_COORDINATES:
                ReadableArray latLngs = args.getArray(0);
                List<LatLng> latLngList = TypeUtils.latLngListFrom(latLngs);
                boolean includePadding1 = args.getBoolean(1);
                mapView.fitToCoordinates(latLngList, includePadding1);
                break;
            case COMMAND_ADD_ANNOTATION:
                // Builds a full annotation from the map in args[0]. The removeAnnotation case
                // below builds one the same way to identify what to remove.
                ReadableMap annMap = args.getMap(0);
                mapView.addAnnotation(TypeUtils.annotationFrom(annMap, mapView.getContext()));
                break;
            case COMMAND_REMOVE_ANNOTATION:
                annMap = args.getMap(0);
                mapView.removeAnnotation(TypeUtils.annotationFrom(annMap, mapView.getContext()));
                break;
            case COMMAND_ZOOM_IN:
                mapView.zoomIn();
                break;
            case COMMAND_ZOOM_OUT:
                mapView.zoomOut();
                break;
            case COMMAND_WALKING_ROUTE_SEARCH:
                ReadableArray nodes = args.getArray(0);
                List list = TypeUtils.latLngListFrom(nodes);
                if (list != null) {
                    int size = list.size();
                }
                break;
            case COMMAND_MAP_FORCE_REFRESH:
                mapView.mapForceRefresh();
                break;
            case COMMAND_SETCENTERCOORDINATE:
                ReadableMap coordinate = args.getMap(0);
                // The zoom level arrives as a double and is narrowed to float for the view; for
                // example, 15.0 becomes 15.0f.
                double zoomLevel = args.getDouble(1);
                mapView.setCenterCoordinate(TypeUtils.latLngFrom(coordinate), (float) zoomLevel);
                break;
        }
    }

    @ReactMethod
    public void walkingRouteSearch(final int reactTag, final ReadableMap from, final ReadableMap to, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                originView.walkingRouteSearch(TypeUtils.latLngFrom(from), TypeUtils.latLngFrom(to), promise);
            }

        });
    }

    @ReactMethod
    public void drivingRouteSearch(final int reactTag, final ReadableMap drivingMap, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                // If a required key is missing, the promise is rejected and no search starts.
                if (drivingMap == null || !drivingMap.hasKey("from") || !drivingMap.hasKey("to")) {
                    promise.reject("1001", "no from or to");
                    return;
                }

                DrivingRoutePlanOption option = new DrivingRoutePlanOption();
                ReadableMap fromMap = drivingMap.getMap("from");
                ReadableMap toMap = drivingMap.getMap("to");
                LatLng fromLatLng = TypeUtils.latLngFrom(fromMap);
                LatLng toLatLng = TypeUtils.latLngFrom(toMap);
                option.from(PlanNode.withLocation(fromLatLng))
                        .to(PlanNode.withLocation(toLatLng));
                // Policy names are matched case-insensitively; for example, "AVOID_JAM" selects
                // ECAR_AVOID_JAM. An unrecognised name sets no policy on the option.
                if (drivingMap.hasKey("policy")) {
                    String policy = drivingMap.getString("policy");
                    if ("avoid_jam".equalsIgnoreCase(policy)) {
                        option.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_AVOID_JAM);
                    } else if ("time_first".equalsIgnoreCase(policy)) {
                        option.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_TIME_FIRST);
                    } else if ("dis_first".equalsIgnoreCase(policy)) {
                        option.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST);
                    } else if ("fee_first".equalsIgnoreCase(policy)) {
                        option.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_FEE_FIRST);
                    }
                }
                if (drivingMap.hasKey("trafficPolicy")) {
                    String trafficPolicy = drivingMap.getString("trafficPolicy");
                    // Only the two listed traffic policy names have an effect; any other string is
                    // skipped.
                    if ("route_path".equalsIgnoreCase(trafficPolicy)) {
                        option.trafficPolicy(DrivingRoutePlanOption.DrivingTrafficPolicy.ROUTE_PATH);
                    } else if ("route_path_and_traffic".equalsIgnoreCase(trafficPolicy)) {
                        option.trafficPolicy(DrivingRoutePlanOption.DrivingTrafficPolicy.ROUTE_PATH_AND_TRAFFIC);
                    }
                }
                if (drivingMap.hasKey("passBy")) {
                    ReadableArray passlyArray = drivingMap.getArray("passBy");
                    List<PlanNode> passes = new ArrayList<PlanNode>();
                    // Each passBy entry becomes a location PlanNode in order. An empty array adds
                    // no waypoints, because option.passBy is called only when the list is
                    // non-empty.
                    for (int i = 0; i < passlyArray.size(); i++) {
                        ReadableMap readableMap = passlyArray.getMap(i);
                        LatLng latLng = TypeUtils.latLngFrom(readableMap);
                        passes.add(PlanNode.withLocation(latLng));
                    }
                    if (passes.size() > 0) {
                        option.passBy(passes);
                    }
                }
                if (drivingMap.hasKey("currentCity")) {
                    option.currentCity(drivingMap.getString("currentCity"));
                }

                // The view runs the search and settles the same promise.
                originView.drivingRouteSearch(option, promise);
            }

        });
    }

    @ReactMethod
    public void compassSize(final int reactTag, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                // Sends the compass size as {width, height}, taken from the Point's x and y.
                Point size = originView.getCompassSize();
                WritableMap result = new WritableNativeMap();
                result.putInt("width", size.x);
                result.putInt("height", size.y);
                promise.resolve(result);
            }

        });
    }

    @ReactMethod
    public void mapScaleBarSize(final int reactTag, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                // The Pair's first value is the width and its second is the height.
                Pair<Integer, Integer> size = originView.getMapScaleBarSize();
                WritableMap result = new WritableNativeMap();
                result.putInt("width", size.first);
                result.putInt("height", size.second);
                promise.resolve(result);
            }

        });
    }

    @ReactMethod
    public void mapRegion(final int reactTag, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                // Passes the promise through; the view settles it with the current region.
                originView.getMapRegion(promise);
            }

        });
    }

    @ReactMethod
    public void takeSnapshot(final int reactTag, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                // Snapshot of the whole map; the view settles the promise.
                originView.takeSnapshot(promise);
            }

        });
    }

    @ReactMethod
    public void takeRectSnapshot(final int reactTag, final ReadableMap rect, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                // The JS rect gives an origin plus a size, but Rect wants right and bottom edges.
                // For example, x 10, y 20, width 100, height 50 becomes Rect(10, 20, 110, 70); the
                // locals named width and height hold those right and bottom edges.
                int x = rect.getInt("x");
                int width = x + rect.getInt("width");
                int y = rect.getInt("y");
                int height = y + rect.getInt("height");
                Rect rect1 = new Rect(x, y, width, height);
                originView.takeSnapshot(rect1, promise);
            }

        });

    }

    /**
     * An empty url rejects the promise. The image is set on the UI thread and then resolves it;
     * failures reject it.
     */
    @ReactMethod
    public void setCompassImage(final int reactTag, final String url, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(final BMapView mapView) {
                if (TextUtils.isEmpty(url)) {
                    promise.reject("error", "no image url");
                    return;
                }
                // The call is stored in the shared field so that onDropViewInstance can cancel it.
                OkHttpClient client = OkHttpClientProvider.getOkHttpClient();
                Request request = new Request.Builder().url(url).get().build();
                mLoadCompassImgCall = client.newCall(request);
                mLoadCompassImgCall.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        promise.reject("error", "failed to load image");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // This runs on an OkHttp worker thread, so only the decoding happens here.
                        // Setting the image and resolving the promise are posted to the main
                        // thread.
                        final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                        if (bitmap != null) {
                            HandlerProvider.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    mapView.setCompassImage(bitmap);
                                    promise.resolve(null);
                                }
                            });
                        } else {
                            // A response whose body does not decode as an image rejects the
                            // promise and leaves the compass unchanged.
                            promise.reject("error", "failed to decode image");
                        }
                    }
                });
            }

        });
    }

    @ReactMethod
    public void annotationsInCoordinateBounds(final int reactTag, final ReadableMap params, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                // Both corners have to be present, otherwise the promise is rejected. The
                // builder derives the bounds from the two corner points it includes.
                if (!params.hasKey("southWest") || !params.hasKey("northEast")) {
                    promise.reject("1001", "no southWest or northEast");
                    return;
                }
                ReadableMap southWest = params.getMap("southWest");
                double southWestLng = southWest.getDouble("longitude");
                double southWestLat = southWest.getDouble("latitude");
                // LatLng takes latitude first, while the JS map is read longitude first. For
                // example, {latitude 30, longitude 120} becomes LatLng(30, 120).
                LatLng latLngSouthWest = new LatLng(southWestLat, southWestLng);
                ReadableMap northEast = params.getMap("northEast");
                double northEastLng = northEast.getDouble("longitude");
                double northEastLat = northEast.getDouble("latitude");
                LatLng latLngNorthEast = new LatLng(northEastLat, northEastLng);
                LatLngBounds latLngBounds = new LatLngBounds.Builder().include(latLngSouthWest).include(latLngNorthEast).build();
                originView.getAnnotationsInCoordinateBounds(latLngBounds, promise);
            }

        });
    }

    @ReactMethod
    public void animateToRegionWithNoFit(final int reactTag, final ReadableMap param) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                // The ReactMethod form of the animateToRegionWithNoFit command, with the region
                // map supplied directly.
                originView.animateToRegionWithNoFit(TypeUtils.latLngBoundsFrom(param));
            }

        });
    }

    @ReactMethod
    public void selectAnnotation(final int reactTag, final String annotationId, final boolean animate) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                // Identifies the annotation by its id string only.
                originView.selectAnnotation(annotationId, animate);
            }
        });
    }

    @ReactMethod
    public void deselectAnnotation(final int reactTag, final String annotationId, final boolean animate) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                originView.deselectAnnotation(annotationId, animate);
            }
        });
    }

    @ReactMethod
    public void showAnnotations(final int reactTag, final ReadableArray params, final boolean animated) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                // A null or empty list does nothing and leaves the camera as it is.
                if (params == null || params.size() == 0) {
                    return;
                }
                int length = params.size();
                LatLng[] latLngs = new LatLng[length];
                // Every entry needs numeric latitude and longitude; the array keeps the input
                // order.
                for (int i = 0; i < length; i++) {
                    ReadableMap map = params.getMap(i);
                    double latitude = map.getDouble("latitude");
                    double longitude = map.getDouble("longitude");
                    latLngs[i] = new LatLng(latitude, longitude);
                }
                originView.showAnnotations(latLngs, animated);
            }
        });
    }

    @ReactMethod
    public void addAnnotations(final int reactTag, final ReadableArray params) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                // Each entry is converted to a full annotation and added one by one, in input
                // order.
                if (params == null || params.size() == 0) {
                    return;
                }
                int length = params.size();
                for (int i = 0; i < length; i++) {
                    originView.addAnnotation(TypeUtils.annotationFrom(params.getMap(i), originView.getContext()));
                }
            }
        });
    }

    @ReactMethod
    public void removeAnnotations(final int reactTag, final ReadableArray params) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                if (params == null || params.size() == 0) {
                    return;
                }
                int length = params.size();
                for (int i = 0; i < length; i++) {
                    // Unlike the removeAnnotation command, which takes an annotation map, this
                    // removes by id: each entry must be a string.
                    originView.removeAnnotation(params.getString(i));
                }
            }
        });
    }

    @ReactMethod
    public void userLocationVisible(final int reactTag, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                // The view answers whether the user location is visible through the promise.
                originView.isUserLocationVisible(promise);
            }
        });
    }

    @ReactMethod
    public void resetClusterItems(final int reactTag, final ReadableArray params, final ReadableMap clusterApproaches) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                // Missing points or a null clusterApproaches resets clustering with (null, null)
                // instead of failing.
                if (params == null || params.size() <= 0 || clusterApproaches == null) {
                    originView.resetClusterItems(null, null);
                    return;
                }
                int len = params.size();
                LatLng[] latLngs = new LatLng[len];
                for (int i = 0; i < len; i++) {
                    ReadableMap readableMap = params.getMap(i);
                    double lat = readableMap.getDouble("latitude");
                    double lng = readableMap.getDouble("longitude");

                    latLngs[i] = new LatLng(lat, lng);
                }
                // The cast requires clusterApproaches to be a ReadableNativeMap; toHashMap turns
                // it into a plain map for the view.
                originView.resetClusterItems(latLngs, ((ReadableNativeMap) clusterApproaches).toHashMap());

            }
        });
    }

    @ReactMethod
    public void forceUpdate(final int reactTag) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView originView) {
                // Walks the view's react children and schedules update on the main thread for each
                // MapCustomOverlay; other child types are skipped.
                for (int i = 0; i < originView.getReactChildCount(); ++i) {
                    final View child = originView.getReactChildAt(i);
                    if (child instanceof MapCustomOverlay) {
                        final MapCustomOverlay annotation = (MapCustomOverlay) child;
                        HandlerProvider.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                annotation.update();
                            }
                        });
                    }
                }
            }
        });
    }


    @Override
    public void addView(BMapView parent, View child, int index) {
        // Children are tracked in BMapView's own react-child list, and the three overrides below
        // read and modify that same list.
        parent.addReactChild(child, index);
    }

    @Override
    public int getChildCount(BMapView parent) {
        return parent.getReactChildCount();
    }

    @Override
    public View getChildAt(BMapView parent, int index) {
        return parent.getReactChildAt(index);
    }

    @Override
    public void removeViewAt(BMapView parent, int index) {
        parent.removeReactChildAt(index);
    }

    /**
     * Every ReactMethod above funnels through this method. It resolves the tag against
     * mReactContext, the context of the most recently created view, and
     * UIManagerAdapter.resolveViewUI calls the adapter back with the BMapView.
     */
    private void resolveView(final int reactTag, UIManagerAdapter.ResolveViewAdapter<BMapView> adapter) {
        UIManagerAdapter.resolveViewUI(mReactContext, reactTag, adapter);
    }

    /**
     * Holds rotation and overlooking per view between the prop setters and
     * onAfterUpdateTransaction. The "has" flags tell "not set in this batch" apart from 0.
     */
    private static class MapStatusHolder {
        /**
         * rotate and overlook hold the most recent values; they are meaningful only while the
         * matching has flag is true.
         */
        public float rotate;
        public float overlook;
        public boolean hasRotateProp;
        public boolean hasOverlookingProp;
    }

}
