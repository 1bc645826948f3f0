/*
 * Bridges a Baidu map view into React Native. It creates BMapView instances, turns JS props into
 * calls on the view, and exposes commands and promise-returning methods addressed by react tag.
 * Most props go straight to the view after their maps and strings are converted with TypeUtils or
 * the lookup tables. Rotation and overlooking are instead parked in a per-view MapStatusHolder tag
 * and pushed as one MapStatus once the prop transaction ends. Tagged methods first resolve the tag
 * to a view through resolveView, which relies on the context kept from the latest
 * createViewInstance, and the manager also holds the one compass image download that dropping a
 * view cancels.
 */
package com.obdetro.rn30.views.baidumapview;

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
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.R;
import com.facebook.rn30.react.uimanager.ViewGroupManager;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.obdetro.react.bdmap.BDMapInitHelper;
import com.obdetro.react.views.baidumapview.BMapView;
import com.obdetro.react.views.baidumapview.overlays.MapCustomOverlay;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One manager instance serves every map view it creates, so its fields, the stored context and the
 * pending download, are shared by all of those views rather than kept per view.
 */
public class BMapViewManager extends ViewGroupManager<BMapView> {
    private ReactApplicationContext mAppContext;
    /**
     * Overwritten by each createViewInstance; resolveView and onDropViewInstance use whichever
     * context was stored last.
     */
    private ThemedReactContext mReactContext;
    private RoutePlanSearch mRoutePlanSearch;

    // Rotation and overlook props are collected here and applied together in onAfterUpdateTransaction
    private static class MapStatusHolder {
        public float overlook;
        public float rotate;
        public boolean hasOverlookingProp;
        public boolean hasRotateProp;
    }

    /**
     * Only keeps the application context; the themed context needed for view lookups arrives
     * later, with the first created view.
     */
    public BMapViewManager(ReactApplicationContext context) {
        mAppContext = context;
    }

    /**
     * Name under which this native view is registered for JavaScript, returned by getName.
     */
    private static final String REACT_CLASS = "RNXMapView";
    /**
     * Translates the mapType prop string into the integer handed to setMapType; for example
     * "satellite" becomes 2. A string not in the table looks up null, and that null is what the
     * view receives.
     */
    public static final Map<String, Integer> MAP_TYPES = MapBuilder.of(
            "standard", 1,
            "satellite", 2,
            "none", 3
    );

    /**
     * Names accepted by the userTrackingMode prop and the Baidu location mode each one selects;
     * for example "follow" picks FOLLOWING.
     */
    private static final Map<String, MyLocationConfiguration.LocationMode> USER_TRACKING_MODES = MapBuilder.of(
            "normal", MyLocationConfiguration.LocationMode.NORMAL,
            "follow", MyLocationConfiguration.LocationMode.FOLLOWING,
            "compass", MyLocationConfiguration.LocationMode.COMPASS
    );

    /**
     * Maps each of the six logoPosition prop names onto the SDK LogoPosition constant for the same
     * corner or edge.
     */
    private static final Map<String, LogoPosition> LOGO_POSITION_MAP = MapBuilder.of(
            "centerBottom", LogoPosition.logoPostionCenterBottom,
            "centerTop", LogoPosition.logoPostionCenterTop,
            "leftBottom", LogoPosition.logoPostionleftBottom,
            "leftTop", LogoPosition.logoPostionleftTop,
            "rightBottom", LogoPosition.logoPostionRightBottom,
            "rightTop", LogoPosition.logoPostionRightTop
    );

    @Override
    protected BMapView createViewInstance(ThemedReactContext reactContext) {
        // Runs before the BMapView constructor, so the SDK setup it performs always comes before a
        // map view is built.
        BDMapInitHelper.initBDSDK(ApplicationUtil.getApplication());
        // Kept for later tag lookups in resolveView; each new view replaces the context stored for
        // the previous one.
        mReactContext = reactContext;
        BMapView mapView = new BMapView(reactContext, reactContext);
        // Each view gets its own MapStatusHolder under this tag id; setRotation, setOverlooking
        // and onAfterUpdateTransaction all read it back from here.
        mapView.setTag(R.id.mapview_tag_mapstatusholder, new MapStatusHolder());
        // Registered here and unregistered in onDropViewInstance, so the host's lifecycle events
        // reach the view only while it exists.
        reactContext.addLifecycleEventListener(mapView);
        return mapView;
    }

    @Override
    public void onDropViewInstance(BMapView view) {
        super.onDropViewInstance(view);
        // The compass download is tracked per manager, not per view, so dropping any map view
        // cancels whichever request is still pending.
        if(mLoadCompassImgCall != null) {
            mLoadCompassImgCall.cancel();
        }
        if(mReactContext != null) {
            mReactContext.removeLifecycleEventListener(view);
        }
        // recycle comes last, after the view has been detached from the context's lifecycle
        // events.
        view.recycle();
    }

    @Override
    public @Nullable
    Map getExportedCustomDirectEventTypeConstants() {
        // Each entry maps the event name the native side emits to the prop name JS registers its
        // handler under; the last four use the same string for both.
        Map<String, Map<String, String>> customEvents = MapBuilder.newHashMap();
        customEvents.put("topMapViewRegionWillChange",
                MapBuilder.of("registrationName", "onMapViewRegionWillChange"));
        customEvents.put("topOnMapViewDidFinishLoading",
                MapBuilder.of("registrationName", "onMapViewDidFinishLoading"));
        customEvents.put("topOnMapViewDidDeselectAnnotationView",
                MapBuilder.of("registrationName", "onMapViewDidDeselectAnnotationView"));
        customEvents.put("topOnMapViewDidAddAnnotationViews",
                MapBuilder.of("registrationName", "onMapViewDidAddAnnotationViews"));
        customEvents.put("topOnMapViewClusterChange",
                MapBuilder.of("registrationName", "onMapViewClusterChange"));
        customEvents.put("topOnMapViewMyLocationDidChange",
                MapBuilder.of("registrationName", "onMapViewMyLocationDidChange"));
        customEvents.put("onMapBlankPress",
                MapBuilder.of("registrationName", "onMapBlankPress"));
        customEvents.put("onLongPress",
                MapBuilder.of("registrationName", "onLongPress"));
        customEvents.put("onMapDoubleClick",
                MapBuilder.of("registrationName", "onMapDoubleClick"));
        customEvents.put("onMapPoiPress",
                MapBuilder.of("registrationName", "onMapPoiPress"));
        return customEvents;
    }

    @ReactProp(name = "location")
    public void setLocation(BMapView mapView, ReadableMap map) {
        // The check below allows latLngFrom to yield null; in that case the view is not called and
        // keeps its current location.
        LatLng latLng = TypeUtils.latLngFrom(map);
        if(latLng != null) {
            mapView.setLocation(latLng);
        }
    }

    @ReactProp(name = "zoomEnabled")
    public void setZoomEnabled(BMapView mapView, boolean zoomEnabled) {
        mapView.setZoomEnabled(zoomEnabled);
    }


    /**
     * zoomLevel, maxZoomLevel and minZoomLevel are forwarded independently; no ordering between
     * min and max is enforced here.
     */
    @ReactProp(name = "zoomLevel")
    public void setZoomLevel(BMapView mapView, float zoomLevel) {
        mapView.setZoomLevel(zoomLevel);
    }

    @ReactProp(name = "maxZoomLevel")
    public void setMaxZoomLevel(BMapView mapView, float maxZoom) {
        mapView.setMaxZoomLevel(maxZoom);
    }

    @ReactProp(name = "minZoomLevel")
    public void setMinZoomLevel(BMapView mapView, float minZoom) {
        mapView.setMinZoomLevel(minZoom);
    }

    @ReactProp(name = "scrollEnabled")
    public void setScrollEnabled(BMapView mapView, boolean scrollEnabled) {
        mapView.setScrollEnabled(scrollEnabled);
    }


    @ReactProp(name = "rotateEnabled")
    public void setRetateEnabled(BMapView mapView, boolean rotateEnabled) {
        mapView.setRetateEnabled(rotateEnabled);
    }


    @ReactProp(name = "annotations")
    public void setAnnotations(BMapView mapView, ReadableArray annotations) {
        // The array is handed over as one converted list built with the view's context, while the
        // addAnnotations method below adds entries one at a time.
        mapView.setAnnotations(TypeUtils.annotationListFrom(annotations, mapView.getContext()));
    }

    @ReactProp(name = "mapType")
    public void setMapType(BMapView mapView, String mapType) {
        mapView.setMapType(MAP_TYPES.get(mapType));
    }


    @ReactProp(name = "userTrackingMode")
    public void setUserTrackingMode(BMapView mapView, String mode) {
        // A mode name not in USER_TRACKING_MODES looks up null, which is passed to the view as is.
        mapView.setUserTrackingMode(USER_TRACKING_MODES.get(mode));
    }


    @ReactProp(name = "mapPadding")
    public void setMapPadding(BMapView mapView, ReadableMap map) {
        // A null map, as sent when the prop is removed, returns early and leaves the padding as it
        // was.
        if (map == null) {
            return;
        }
        // All four keys are read with getInt and no hasKey checks, so the map must carry left,
        // top, right and bottom.
        int left = map.getInt("left");
        int top = map.getInt("top");
        int right = map.getInt("right");
        int bottom = map.getInt("bottom");
        // Each side is converted from dp to pixels with the view's dpToPx before reaching
        // setMapPadding.
        mapView.setMapPadding(mapView.dpToPx(left), mapView.dpToPx(top),
                mapView.dpToPx(right), mapView.dpToPx(bottom));
    }

    @ReactProp(name = "showMyLocationButton")
    public void setShowMyLocationButton(BMapView mapView, boolean showMyLocationButton) {
        mapView.setShowMyLocationButton(showMyLocationButton);
    }


    @ReactProp(name = "limitMapRegion")
    public void setLimitMapRegion(BMapView mapView, ReadableMap latLngBounds) {
        // The region is converted to LatLngBounds with the same helper the animateToRegion
        // commands use.
        mapView.setLimitMapRegion(TypeUtils.latLngBoundsFrom(latLngBounds));
    }


    /**
     * Overrides the inherited rotation setter without calling it; the value is only stored here
     * and reaches the map in onAfterUpdateTransaction.
     */
    @Override
    public void setRotation(BMapView mapView, float rotation) {
        MapStatusHolder holder = (MapStatusHolder) mapView.getTag(R.id.mapview_tag_mapstatusholder);
        holder.rotate = rotation;
        // Setting the flag is what makes onAfterUpdateTransaction include the rotation; the stored
        // number alone is never applied.
        holder.hasRotateProp = true;
    }


    @ReactProp(name = "overlooking")
    public void setOverlooking(BMapView mapView, float overlooking) {
        Object obj = mapView.getTag(R.id.mapview_tag_mapstatusholder);
        // Here the holder is read with a type check; a view without it simply ignores overlooking.
        if (obj != null && obj instanceof MapStatusHolder) {
            MapStatusHolder holder = (MapStatusHolder) obj;
            holder.overlook = overlooking;
            holder.hasOverlookingProp = true;
        }
    }


    @ReactProp(name = "buildingsEnabled")
    public void setBuildingsEnabled(BMapView mapView, boolean buildingsEnabled) {
        mapView.setBuildingsEnabled(buildingsEnabled);
    }


    @ReactProp(name = "showMapPoi")
    public void setShowMapPoi(BMapView mapView, boolean showMapPoi) {
        mapView.setShowMapPoi(showMapPoi);
    }


    @ReactProp(name = "trafficEnabled")
    public void setTrafficEnabled(BMapView mapView, boolean trafficEnabled) {
        mapView.setTrafficEnabled(trafficEnabled);
    }


    @ReactProp(name = "gesturesEnabled")
    public void setGesturesEnabled(BMapView mapView, boolean gesturesEnabled) {
        mapView.setGesturesEnabled(gesturesEnabled);
    }


    @ReactProp(name = "compassPosition")
    public void setCompassPosition(BMapView mapView, ReadableMap position) {
        // When pointFrom yields null, the view is not called and the compass stays where it was.
        Point point = TypeUtils.pointFrom(position);
        if (point != null) {
            mapView.setCompassPosition(point);
        }
    }


    @ReactProp(name = "zoomEnabledWithTap")
    public void setZoomEnabledWithTap(BMapView mapView, boolean zoomEnabledWithTap) {
        mapView.setZoomEnabledWithTap(zoomEnabledWithTap);
    }


    @ReactProp(name = "overlookEnabled")
    public void setOverlookEnabled(BMapView mapView, boolean overlookEnabled) {
        mapView.setOverlookEnabled(overlookEnabled);
    }


    @ReactProp(name = "showMapScaleBar")
    public void setShowMapScaleBar(BMapView mapView, boolean showMapScaleBar) {
        mapView.setShowMapScaleBar(showMapScaleBar);
    }


    @ReactProp(name = "mapScaleBarPosition")
    public void setMapScaleBarPosition(BMapView mapView, ReadableMap mapScaleBarPosition) {
        // Both x and y are needed; a map with only one of them is ignored. The numbers go into a
        // Point without dp conversion, unlike mapPadding.
        if (mapScaleBarPosition.hasKey("x") && mapScaleBarPosition.hasKey("y")) {
            int x = mapScaleBarPosition.getInt("x");
            int y = mapScaleBarPosition.getInt("y");
            mapView.setMapScaleBarPosition(new Point(x, y));
        }
    }


    @ReactProp(name = "updateTargetScreenPtWhenMapPaddingChanged")
    public void setUpdateTargetScreenPtWhenMapPaddingChanged(BMapView mapView, boolean updateTargetScreenPtWhenMapPaddingChanged) {
        mapView.setUpdateTargetScreenPtWhenMapPaddingChanged(updateTargetScreenPtWhenMapPaddingChanged);
    }


    @ReactProp(name = "logoPosition")
    public void setLogoPosition(BMapView mapView, String logoPosition) {
        // An unknown name looks up null in LOGO_POSITION_MAP, and that null is passed on.
        mapView.setLogoPosition(LOGO_POSITION_MAP.get(logoPosition));
    }

    @Override
    protected void onAfterUpdateTransaction(BMapView view) {
        // super runs first; only then are the collected rotation and overlooking applied as a
        // single MapStatus.
        super.onAfterUpdateTransaction(view);

        Object obj = view.getTag(R.id.mapview_tag_mapstatusholder);
        if(obj != null && (obj instanceof MapStatusHolder)) {
            MapStatusHolder holder = (MapStatusHolder) obj;
            // Example: a transaction that sets rotation to 30 but not overlooking builds a status
            // with rotate(30) only, so the map keeps its current overlook; the holder's overlook
            // field may still hold an older number, but its flag is false.
            MapStatus.Builder builder = new MapStatus.Builder();
            // The has-flags are cleared once applied, so a stored value is pushed only in the
            // transaction that delivered it. If neither prop arrived, the map status is left alone.
            if(!holder.hasRotateProp && !holder.hasOverlookingProp) {
                return;
            }
            if(holder.hasRotateProp) {
                builder.rotate(holder.rotate);
            }
            if(holder.hasOverlookingProp) {
                builder.overlook(holder.overlook);
            }
            // Flags are cleared before the update is sent, so a later transaction carrying neither
            // prop returns early above.
            holder.hasRotateProp = false;
            holder.hasOverlookingProp = false;
            view.updateMapStatus(builder.build());
        }
    }

    /**
     * Ids JS dispatches commands with; getCommandsMap publishes them by name and receiveCommand
     * switches on them. They run from 1 to 15 with no gaps.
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


    @Override
    public @Nullable Map<String, Integer> getCommandsMap() {
        // Insertion order does not matter in this map: ids 14 and 15 are put in reverse order and
        // still map to their own names.
        Map<String, Integer> commands = MapBuilder.of();
        commands.put("onActived", COMMAND_ON_ACTIVED);
        commands.put("onDeactived", COMMAND_ON_DEACTIVED);
        commands.put("animateToCoordinate", COMMAND_ANIMATE_TO_COORDINATE);
        commands.put("animateToRegion", COMMAND_ANIMATE_TO_REGION);
        commands.put("animateToMyLocation", COMMAND_ANIMATE_TO_MY_LOCATION);
        commands.put("fitToSuppliedAnnotations", COMMAND_FIT_TO_SUPPLIED_ANNOTATIONS);
        commands.put("fitToCoordinates", COMMAND_FIT_TO_COORDINATES);
        commands.put("addAnnotation", COMMAND_ADD_ANNOTATION);
        commands.put("removeAnnotation", COMMAND_REMOVE_ANNOTATION);
        commands.put("zoomIn", COMMAND_ZOOM_IN);
        commands.put("zoomOut", COMMAND_ZOOM_OUT);
        commands.put("walkingRouteSearch", COMMAND_WALKING_ROUTE_SEARCH);
        commands.put("mapForceRefresh", COMMAND_MAP_FORCE_REFRESH);
        commands.put("animateToRegionWithNoFit", COMMAND_ANIMATETOREGIONWITHNOFIT);
        commands.put("setCenterCoordinate", COMMAND_SETCENTERCOORDINATE);
        return commands;
    }

    @Override
    public void receiveCommand(BMapView mapView, int commandId, @Nullable ReadableArray args) {
        // args is read by position: index 0 holds the main payload (a coordinate, region, array or
        // annotation) and index 1, where used, a boolean or number. An id not listed here matches
        // no case and does nothing.
        switch (commandId) {
            case COMMAND_ON_ACTIVED:
                mapView.onActived();
                break;
            case COMMAND_ON_DEACTIVED:
                mapView.onDeactived();
                break;
            case COMMAND_ANIMATE_TO_COORDINATE:
                mapView.animateToCoordinate(TypeUtils.latLngFrom(args.getMap(0)), args.getBoolean(1));
                break;
            case COMMAND_ANIMATE_TO_REGION:
                mapView.animateToRegion(TypeUtils.latLngBoundsFrom(args.getMap(0)));
                break;
            case COMMAND_ANIMATE_TO_MY_LOCATION:
                mapView.animateToMyLocation();
                break;
            case COMMAND_FIT_TO_SUPPLIED_ANNOTATIONS:
                mapView.fitToSuppliedAnnotations(TypeUtils.annotationListFrom(args.getArray(0), mapView.getContext()), args.getBoolean(1));
                break;
            case COMMAND_FIT_TO_COORDINATES:
                mapView.fitToCoordinates(TypeUtils.latLngListFrom(args.getArray(0)), args.getBoolean(1));
                break;
            case COMMAND_ADD_ANNOTATION:
                mapView.addAnnotation(TypeUtils.annotationFrom(args.getMap(0), mapView.getContext()));
                break;
            case COMMAND_REMOVE_ANNOTATION:
                // Removal here goes through a full annotation built from the map, whereas the
                // removeAnnotations method below removes by string id.
                mapView.removeAnnotation(TypeUtils.annotationFrom(args.getMap(0), mapView.getContext()));
                break;
            case COMMAND_ZOOM_IN:
                mapView.zoomIn();
                break;
            case COMMAND_ZOOM_OUT:
                mapView.zoomOut();
                break;
            case COMMAND_WALKING_ROUTE_SEARCH:
                // the coordinates are parsed but no search is started; use the walkingRouteSearch method instead
                List<LatLng> coordinates = TypeUtils.latLngListFrom(args.getArray(0));
                break;
            case COMMAND_MAP_FORCE_REFRESH:
                mapView.mapForceRefresh();
                break;
            case COMMAND_SETCENTERCOORDINATE:
                // The second argument arrives as a JS number, read as a double and narrowed to
                // float; for example 15.5 becomes 15.5f.
                mapView.setCenterCoordinate(TypeUtils.latLngFrom(args.getMap(0)), (float) args.getDouble(1));
                break;
            case COMMAND_ANIMATETOREGIONWITHNOFIT:
                mapView.animateToRegionWithNoFit(TypeUtils.latLngBoundsFrom(args.getMap(0)));
                break;
        }
    }

    @ReactMethod
    public void walkingRouteSearch(final int reactTag,
                                   final ReadableMap from,
                                   final ReadableMap to,
                                   final Promise promise) {

        // resolveView turns the react tag into the BMapView; the endpoint maps are converted only
        // inside the callback, and the promise goes on to the view's walkingRouteSearch.
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView mapView) {
                LatLng start = TypeUtils.latLngFrom(from);
                LatLng end = TypeUtils.latLngFrom(to);
                mapView.walkingRouteSearch(start, end, promise);
            }
        });
    }

    @ReactMethod
    public void drivingRouteSearch(final int reactTag,
                                   final ReadableMap params,
                                   final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView mapView) {
                // Without params, or without both from and to, no search is started and the
                // promise is rejected.
                if (params == null || !params.hasKey("from") || !params.hasKey("to")) {
                    promise.reject("1001", "no from or to");
                } else {
                    // The option is built in a fixed order: from and to, policy, traffic policy,
                    // pass-by points, then city. Every part but from and to is optional.
                    DrivingRoutePlanOption option = new DrivingRoutePlanOption();
                    ReadableMap from = params.getMap("from");
                    ReadableMap to = params.getMap("to");
                    LatLng start = TypeUtils.latLngFrom(from);
                    LatLng end = TypeUtils.latLngFrom(to);
                    option.from(PlanNode.withLocation(start)).to(PlanNode.withLocation(end));
                    if (params.hasKey("policy")) {
                        String policy = params.getString("policy");
                        // Policy names are matched case-insensitively, so "TIME_FIRST" and
                        // "time_first" both pick ECAR_TIME_FIRST; any other string leaves the
                        // policy unset on the option.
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
                    if (params.hasKey("trafficPolicy")) {
                        String trafficPolicy = params.getString("trafficPolicy");
                        // Same matching for the traffic policy: two names are known and any other
                        // string is ignored.
                        if ("route_path".equalsIgnoreCase(trafficPolicy)) {
                            option.trafficPolicy(DrivingRoutePlanOption.DrivingTrafficPolicy.ROUTE_PATH);
                        } else if ("route_path_and_traffic".equalsIgnoreCase(trafficPolicy)) {
                            option.trafficPolicy(DrivingRoutePlanOption.DrivingTrafficPolicy.ROUTE_PATH_AND_TRAFFIC);
                        }
                    }
                    if (params.hasKey("passBy")) {
                        ReadableArray passBy = params.getArray("passBy");
                        List<PlanNode> passByPlanNodes = new ArrayList<>();
                        // Each pass-by entry becomes a plan node in array order; an empty array
                        // leaves passBy unset because of the size check below.
                        for (int i = 0; i < passBy.size(); i++) {
                            passByPlanNodes.add(PlanNode.withLocation(TypeUtils.latLngFrom(passBy.getMap(i))));
                        }
                        if (passByPlanNodes.size() > 0) {
                            option.passBy(passByPlanNodes);
                        }
                    }
                    if (params.hasKey("currentCity")) {
                        option.currentCity(params.getString("currentCity"));
                    }
                    // From here the promise is handed to the view's drivingRouteSearch; this
                    // manager does not resolve or reject it on this path.
                    mapView.drivingRouteSearch(option, promise);
                }
            }
        });

    }

    @ReactMethod
    public void compassSize(final int reactTag, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView mapView) {
                // The size comes back as a Point whose x is the width and y the height, and is
                // reshaped into a map with width and height keys.
                Point point = mapView.getCompassSize();
                WritableMap result = new WritableNativeMap();
                result.putInt("width", point.x);
                result.putInt("height", point.y);
                promise.resolve(result);
            }
        });
    }

    @ReactMethod
    public void mapScaleBarSize(final int reactTag, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView mapView) {
                // Same result shape as compassSize, but the view supplies a Pair whose first is
                // the width and second the height.
                Pair<Integer, Integer> size = mapView.getMapScaleBarSize();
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
            public void onResolveView(BMapView mapView) {
                // No conversion happens here; the promise is handed straight to getMapRegion.
                mapView.getMapRegion(promise);
            }
        });
    }

    @ReactMethod
    public void takeSnapshot(final int reactTag, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView mapView) {
                mapView.takeSnapshot(promise);
            }
        });
    }

    @ReactMethod
    public void takeRectSnapshot(final int reactTag, final ReadableMap rect, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView mapView) {
                // The JS rect is an origin plus a size while Rect takes edges, so right and bottom
                // are sums: x 10, y 20, width 100, height 50 gives Rect(10, 20, 110, 70).
                int left = rect.getInt("x");
                int right = rect.getInt("width") + left;
                int top = rect.getInt("y");
                int bottom = rect.getInt("height") + top;
                mapView.takeSnapshot(new Rect(left, top, right, bottom), promise);
            }
        });
    }

    @ReactMethod
    public void setCompassImage(final int reactTag, final String url, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(final BMapView mapView) {
                // With a null or empty url nothing is requested and the promise is rejected.
                if (TextUtils.isEmpty(url)) {
                    promise.reject("error", "no image url");
                } else {
                    // The client from OkHttpClientProvider performs a plain GET of the url.
                    OkHttpClient client = OkHttpClientProvider.getOkHttpClient();
                    Request request = new Request.Builder().url(url).get().build();
                    // Stored on the manager so onDropViewInstance can cancel it; a later
                    // setCompassImage replaces the reference with its own call.
                    mLoadCompassImgCall = client.newCall(request);
                    // The callbacks run on OkHttp's background thread; the image is set on the UI
                    // thread, which then resolves the promise.
                    mLoadCompassImgCall.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Rejects straight from the callback thread. This also runs when
                            // onDropViewInstance cancels the call, since OkHttp reports
                            // cancellation as a failure.
                            promise.reject("error", "failed to load image");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            ResponseBody body = response.body();
                            InputStream is = body.byteStream();
                            // The HTTP status code is not consulted; only whether the bytes decode
                            // into a bitmap decides between resolving and rejecting.
                            final Bitmap bitmap = BitmapFactory.decodeStream(is);
                            if (bitmap != null) {
                                // Only applying the bitmap and resolving move to the main thread,
                                // so the promise resolves after the image has been set.
                                HandlerProvider.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mapView.setCompassImage(bitmap);
                                        promise.resolve(null);
                                    }
                                });
                            } else {
                                promise.reject("error", "failed to decode image");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Holds only the most recent compass download; once replaced, older calls are no longer
     * reachable from here.
     */
    private Call mLoadCompassImgCall;

    @ReactMethod
    public void annotationsInCoordinateBounds(final int reactTag, final ReadableMap params, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView mapView) {
                // Both corners are required. Otherwise nothing is queried and the promise is
                // rejected.
                if (!params.hasKey("southWest") || !params.hasKey("northEast")) {
                    promise.reject("1001", "no southWest or northEast");
                } else {
                    ReadableMap southWestMap = params.getMap("southWest");
                    // Each corner map must carry latitude and longitude; they are read separately
                    // and assembled as LatLng(latitude, longitude), latitude first.
                    double longitude1 = southWestMap.getDouble("longitude");
                    double latitude1 = southWestMap.getDouble("latitude");
                    LatLng southwest = new LatLng(latitude1, longitude1);
                    ReadableMap northEastMap = params.getMap("northEast");
                    double longitude2 = northEastMap.getDouble("longitude");
                    double latitude2 = northEastMap.getDouble("latitude");
                    LatLng northeast = new LatLng(latitude2, longitude2);
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    // The bounds come from including both corner points in a builder, and are then
                    // passed with the promise to the view.
                    LatLngBounds bounds = builder.include(southwest).include(northeast).build();
                    mapView.getAnnotationsInCoordinateBounds(bounds, promise);
                }
            }
        });
    }

    @ReactMethod
    public void animateToRegionWithNoFit(final int reactTag, final ReadableMap param) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView mapView) {
                // Same action as command 15, reachable as a tagged method that takes only the
                // region map.
                mapView.animateToRegionWithNoFit(TypeUtils.latLngBoundsFrom(param));
            }
        });
    }

    @ReactMethod
    public void selectAnnotation(final int reactTag, final String id, final boolean animated) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView mapView) {
                // The annotation is addressed by its id string, with the animated flag passed
                // through unchanged.
                mapView.selectAnnotation(id, animated);
            }
        });
    }

    @ReactMethod
    public void deselectAnnotation(final int reactTag, final String id, final boolean animated) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView mapView) {
                mapView.deselectAnnotation(id, animated);
            }
        });
    }

    @ReactMethod
    public void showAnnotations(final int reactTag, final ReadableArray params, final boolean animated) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView mapView) {
                // A null or empty array returns before the view is touched, so showAnnotations is
                // not called.
                if (params == null || params.size() == 0) {
                    return;
                }
                int size = params.size();
                // Only latitude and longitude are taken from each map, giving a coordinate array
                // in the same order as the input.
                LatLng[] coordinates = new LatLng[size];
                for (int i = 0; i < size; i++) {
                    ReadableMap map = params.getMap(i);
                    double latitude = map.getDouble("latitude");
                    double longitude = map.getDouble("longitude");
                    coordinates[i] = new LatLng(latitude, longitude);
                }
                mapView.showAnnotations(coordinates, animated);
            }
        });

    }

    @ReactMethod
    public void addAnnotations(final int reactTag, final ReadableArray params) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView mapView) {
                if (params == null || params.size() == 0) {
                    return;
                }
                int size = params.size();
                for (int i = 0; i < size; i++) {
                    ReadableMap map = params.getMap(i);
                    // Each map is converted with the view's context and added on its own, in array
                    // order.
                    mapView.addAnnotation(TypeUtils.annotationFrom(map, mapView.getContext()));
                }
            }
        });
    }

    @ReactMethod
    public void removeAnnotations(final int reactTag, final ReadableArray params) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView mapView) {
                if (params == null || params.size() == 0) {
                    return;
                }
                int size = params.size();
                for (int i = 0; i < size; i++) {
                    // Entries here are plain id strings, not annotation maps.
                    String id = params.getString(i);
                    mapView.removeAnnotation(id);
                }
            }
        });
    }

    @ReactMethod
    public void userLocationVisible(final int reactTag, final Promise promise) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView mapView) {
                mapView.isUserLocationVisible(promise);
            }
        });
    }


    @ReactMethod
    public void resetClusterItems(final int reactTag, final ReadableArray params, final ReadableMap clusterApproach) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(BMapView mapView) {
                // A null or empty array, or a missing clusterApproach, does not return silently:
                // the view is still called, with null for both arguments.
                if (params == null || params.size() <= 0 || clusterApproach == null) {
                    mapView.resetClusterItems(null, null);
                    return;
                }
                int length = params.size();
                LatLng[] coordinates = new LatLng[length];
                for (int i = 0; i < length; i++) {
                    ReadableMap map = params.getMap(i);
                    double latitude = map.getDouble("latitude");
                    double longitude = map.getDouble("longitude");
                    coordinates[i] = new LatLng(latitude, longitude);
                }
                // clusterApproach is cast to ReadableNativeMap so it can become a plain HashMap
                // for the view; coordinates keep the input order.
                mapView.resetClusterItems(coordinates, ((ReadableNativeMap) clusterApproach).toHashMap());
            }
        });
    }

    @ReactMethod
    public void forceUpdate(final int reactTag) {
        resolveView(reactTag, new UIManagerAdapter.ResolveViewAdapter<BMapView>() {
            @Override
            public void onResolveView(final BMapView mapView) {
                // Only children that are MapCustomOverlay are updated, and each update is posted
                // to the main handler instead of being called inline.
                for (int i = 0; i < mapView.getReactChildCount(); i++) {
                    View child = mapView.getReactChildAt(i);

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
    public void addView(BMapView mapView, View child, int index) {
        // Children are kept in the view's react child list; getChildCount, getChildAt and
        // removeViewAt read and change that same list, so their indexes agree.
        mapView.addReactChild(child, index);
    }

    @Override
    public int getChildCount(BMapView mapView) {
        return mapView.getReactChildCount();
    }

    @Override
    public View getChildAt(BMapView mapView, int index) {
        return mapView.getReactChildAt(index);
    }

    @Override
    public void removeViewAt(BMapView mapView, int index) {
        mapView.removeReactChildAt(index);
    }

    private void resolveView(final int reactTag, UIManagerAdapter.ResolveViewAdapter<BMapView> adapter) {
        // Uses the context saved by the latest createViewInstance, so it depends on at least one
        // view having been created first.
        UIManagerAdapter.resolveViewUI(mReactContext, reactTag, adapter);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
