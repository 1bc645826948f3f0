/*
 * Hosts a Baidu MapView inside an inflated container for React, as the native component
 * RNXBaiduMapView. Props set the map type, camera, zoom limits, gestures and markers, and two
 * commands resume or pause the map. Map gestures and the end of camera changes are sent back to
 * JavaScript as AnnotationPressEvent and LocationChangeEvent. One location client pushes the
 * device position into the map every second and recenters the camera while tracking is on.
 * Per-view state (tracking flag, last zoom, marker data, last centered location) lives in the
 * single ComponentInstance field, which each new view replaces and which is cleared when a view is
 * dropped. Marker titles are drawn only at zoom 18 or above, so zoom changes that cross 18 redraw
 * all markers.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.R;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.obdetro.react.bdmap.BDMapInitHelper;
import com.obdetro.react.views.baidumapview.event.AnnotationPressEvent;
import com.obdetro.react.views.baidumapview.event.LocationChangeEvent;
import com.evsafen.sdk.bdmap.LocationClientCreater;
import com.evsafen.sdk.location.LocationExceptionLogger;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class BaiduMapViewManager extends SimpleViewManager<View> {

    public static final String REACT_CLASS = "RNXBaiduMapView";

    /**
     * Command ids; getCommandsMap maps the names onActived and onDeactived to them, and
     * receiveCommand switches on them.
     */
    public static final int COMMAND_ON_ACTIVED = 1;
    public static final int COMMAND_ON_DEACTIVED = 2;

    private static final String TAG = "BaiduMapViewManager";

    private static final String customConfigFileName = "custom_config";

    /**
     * Created once by initLocationService and reset to null by stopLocationService, so a later
     * view can create a new one.
     */
    private LocationClient locationClient;

    private BDLocationListener locationListener;

    private ThemedReactContext mReactContext;

    private View container;

    /**
     * Holds state only for the most recently created view, since createViewInstance replaces it.
     * It is null before any view exists and after a view is dropped.
     */
    private ComponentInstance instance = null;

    @Override
    public View createViewInstance(final ThemedReactContext reactContext) {
        // The SDK is initialized and the location service started before inflating the layout, so
        // the MapView in that layout is created after SDK setup.
        BDMapInitHelper.initBDSDK(ApplicationUtil.getApplication());

        mReactContext = reactContext;
        initLocationService(mReactContext.getApplicationContext());

        View container = LayoutInflater.from(reactContext.getReactApplicationContext().getCurrentActivity()).inflate(R.layout.baidu_mapview, null, false);

        final MapView mapView = (MapView) container.findViewById(R.id.map_view);

        // The map starts hidden behind the mask view. It is revealed 800 ms later, or by the
        // onActived command.
        mapView.setVisibility(View.INVISIBLE);

        setListeners(mapView, container);

        // The built-in location layer starts off. Location data is still pushed into it by
        // LocationListenner through setMyLocationData.
        mapView.getMap().setMyLocationEnabled(false);
        mapView.getMap().getUiSettings().setOverlookingGesturesEnabled(false);

        // tracking button
        final ImageButton btn_myLocation = (ImageButton) container.findViewById(R.id.button_my_location);
        final View maskView = container.findViewById(R.id.view_mask);

        // reveal the map and hide the mask after a short delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mapView.setVisibility(View.VISIBLE);
                maskView.setVisibility(View.INVISIBLE);
            }
        }, 800);

        // Pressing the button turns tracking back on and centers the camera on the last location
        // data. If no fix has arrived yet, tracking is still re-enabled but the camera does not
        // move.
        btn_myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (instance != null) {
                instance.isTracking = true;
              }
              MyLocationData locData = mapView.getMap().getLocationData();
              if (locData == null) {
                return;
              }
              LatLng ll = new LatLng(locData.latitude,
                locData.longitude);
              MapStatus.Builder builder = new MapStatus.Builder();
              builder.target(ll);
              mapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            }
        });

        // Built last, after the listeners are set, so callbacks that run before this line see the
        // previous view's instance or null.
        instance = new ComponentInstance(container,
            mapView.getMap());
        return container;
    }

    @Override
    public void onDropViewInstance(View view) {
      // Destroys the map, stops location updates and drops the instance. The next
      // createViewInstance starts a new location client because stopLocationService reset it to
      // null.
      MapView mapView = (MapView) view.findViewById(R.id.map_view);
      mapView.onDestroy();
      stopLocationService();
      instance = null;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }


    @ReactProp(name = "mapType")
    public void setMapType(View row, int type) {
        MapView mapView = (MapView) row.findViewById(R.id.map_view);
        mapView.getMap().setMapType(type);
    }

    @ReactProp(name = "location")
    public void setLocation(View row, ReadableMap location) {
        MapView mapView = (MapView) row.findViewById(R.id.map_view);
        if (location.hasKey("latitude") && location.hasKey("longitude")) {
            double latitude = location.getDouble("latitude");
            double longitude = location.getDouble("longitude");
            LatLng ll = new LatLng(latitude, longitude);
            MapStatus status = new MapStatus.Builder().target(ll).build();
            MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(status);
            mapView.getMap().setMapStatus(u);
        }
    }

    @ReactProp(name = "zoomEnabled")
    public void setZoomEnabled(View row, boolean zoomable) {
        MapView mapView = (MapView) row.findViewById(R.id.map_view);
        mapView.getMap().getUiSettings().setZoomGesturesEnabled(zoomable);
    }

    /**
     * Besides moving the camera, the marker list is redrawn when the zoom crosses 18 in either
     * direction. This is what makes titles appear or disappear. For example, going from 17 to 18
     * redraws, while going from 18 to 19 does not. The new zoom is then stored, so the next call
     * compares against it.
     */
    @ReactProp(name = "zoomLevel")
    public void setZoomLevel(View row, float zoomLevel) {
        MapView mapView = (MapView) row.findViewById(R.id.map_view);
        MapStatus status = new MapStatus.Builder().zoom(zoomLevel).build();
        MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(status);
        mapView.getMap().setMapStatus(u);

        if (instance != null) {
            if (zoomLevel >= 18 && instance.currentZoom < 18) {
                // 动态更改更多数据显示
                updateAnnotations(mapView.getMap(), instance.annotationData);
            } else if (zoomLevel < 18 && instance.currentZoom >= 18) {
                // 动态更改更多数据显示
                updateAnnotations(mapView.getMap(), instance.annotationData);
            }
            instance.currentZoom = zoomLevel;
        }
    }

    /**
     * The current minimum is read back so that changing only the maximum keeps the minimum;
     * setMinZoomLevel below does the reverse.
     */
    @ReactProp(name = "maxZoomLevel")
    public void setMaxZoomLevel(View row, float maxZoomLevel) {
        MapView mapView = (MapView) row.findViewById(R.id.map_view);
        float minZoomLevel = mapView.getMap().getMinZoomLevel();
        mapView.getMap().setMaxAndMinZoomLevel(maxZoomLevel, minZoomLevel);
    }

    @ReactProp(name = "minZoomLevel")
    public void setMinZoomLevel(View row, float minZoomLevel) {
        MapView mapView = (MapView) row.findViewById(R.id.map_view);
        float maxZoomLevel = mapView.getMap().getMaxZoomLevel();
        mapView.getMap().setMaxAndMinZoomLevel(maxZoomLevel, minZoomLevel);
    }

    @ReactProp(name = "scrollEnabled")
    public void setScrollEnabled(View row, boolean scrollEnabled) {
        MapView mapView = (MapView) row.findViewById(R.id.map_view);
        mapView.getMap().getUiSettings().setScrollGesturesEnabled(scrollEnabled);
    }

    @ReactProp(name = "rotateEnabled")
    public void setRetateEnabled(View row, boolean rotateEnabled) {
        MapView mapView = (MapView) row.findViewById(R.id.map_view);
        mapView.getMap().getUiSettings().setRotateGesturesEnabled(rotateEnabled);
    }

    /**
     * Pins missing latitude or longitude are skipped. A null array leaves both the stored marker
     * data and the map unchanged. The parsed list is stored on the instance so that later zoom
     * changes can redraw it. The map is then redrawn from that list.
     */
    @ReactProp(name = "annotations")
    public void setAnnotations(View row, ReadableArray pins) {
        MapView mapView = (MapView) row.findViewById(R.id.map_view);
        if (pins != null) {
            List<BaiduMapAnnotation> list = new ArrayList<>();

            for (int i = 0; i < pins.size(); i++) {
                ReadableMap pin = pins.getMap(i);

                if (pin.hasKey("latitude") && pin.hasKey("longitude")) {
                    double latitude = pin.getDouble("latitude");
                    double longitude = pin.getDouble("longitude");
                    LatLng ll = new LatLng(latitude, longitude);
                    String title = pin.getString("title");

                    String id = null;
                    // An id may be a string or a number; an id of any other type, or no id at all,
                    // leaves the annotation without one.
                    if (pin.hasKey("id") && pin.getType("id") == ReadableType.String) {
                        id = pin.getString("id");
                    } else if (pin.hasKey("id") && pin.getType("id") == ReadableType.Number) {
                        // Numeric ids are written in plain digits without grouping, and all
                        // fraction digits are kept, so 1234 becomes "1234" and 1.23456 stays
                        // "1.23456".
                        id = formatNumericId(pin.getDouble("id"));
                    }

                    Bundle extra = new Bundle();
                    if (id != null) {
                        extra.putString("id", id);
                    }
                    BaiduMapAnnotation annotation = new BaiduMapAnnotation();
                    annotation.id = id;
                    annotation.title = title;
                    annotation.latlng = ll;
                    list.add(annotation);
                }
            }
            //添加数据
            if (instance != null) {
                instance.annotationData = list;
            }
            //展现数据
            updateAnnotations(mapView.getMap(), list);
        }
    }

    /**
     * Zero returns "0" directly instead of going through BigDecimal. Otherwise the value is
     * converted with BigDecimal.valueOf, trailing zeros are stripped, and the result is printed
     * plainly. For example, 1200.0 becomes 1.2E+3 after stripping, and toPlainString then prints
     * "1200".
     */
    private static String formatNumericId(double value) {
        if (value == 0) {
            return "0";
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
            "onActived",
            COMMAND_ON_ACTIVED,
            "onDeactived",
            COMMAND_ON_DEACTIVED
        );
    }

    /**
     * onActived shows and resumes the map and hides the mask; onDeactived pauses and hides the map
     * and shows the mask. Any other id and the args are ignored.
     */
    @Override
    public void receiveCommand(View root, int commandId, @Nullable ReadableArray args) {
        View maskView = root.findViewById(R.id.view_mask);
        MapView mapView = (MapView) root.findViewById(R.id.map_view);
        if (commandId == COMMAND_ON_ACTIVED) {
            mapView.setVisibility(View.VISIBLE);
            mapView.onResume();
            maskView.setVisibility(View.INVISIBLE);
        } else if (commandId == COMMAND_ON_DEACTIVED) {
            mapView.setVisibility(View.INVISIBLE);
            mapView.onPause();
            maskView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every existing overlay is replaced, not only earlier markers, because map.clear() runs
     * before the new ones are added. Each marker's extraInfo carries "id" only when the pin had
     * one. A null list (no annotations prop yet) leaves the map untouched.
     */
    private void updateAnnotations(BaiduMap map, List<BaiduMapAnnotation> list) {
        if (list == null) {
            return;
        }
        List<OverlayOptions> annotations = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            BaiduMapAnnotation pin = list.get(i);

            // create extra info
            Bundle extra = new Bundle();
            if (pin.id != null) {
                extra.putString("id", pin.id);
            }

            // marker icon view
            View view = LayoutInflater.from(mReactContext.getApplicationContext()).inflate(R.layout.baidu_map_annotation, null, false);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_title.setText(pin.title);
            // INVISIBLE rather than GONE keeps the title's space in the layout, so the marker
            // bitmap, and where its anchor falls, stays the same size at every zoom.
            if (map.getMapStatus().zoom < 18) {
                tv_title.setVisibility(View.INVISIBLE);
            }
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(view);

            // The anchor's horizontal 0.5 centers the marker image on its position.
            OverlayOptions option = new MarkerOptions()
                .position(pin.latlng)
                .icon(bitmap)
                .title(pin.title)
                .anchor(0.5f, 0.23170732f)
                .extraInfo(extra);

            annotations.add(option);
        }
        // clear marker
        map.clear();
        // add markers
        try {
            map.addOverlays(annotations);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The marker listener returns true, which consumes the click after dispatching
     * AnnotationPressEvent with the container's id as the target.
     */
    private void setListeners(final MapView mapView, final View container) {
        final BaiduMap map = mapView.getMap();

        BaiduMap.OnMarkerClickListener markerClickListener =
            new BaiduMap.OnMarkerClickListener() {
                public boolean onMarkerClick(Marker marker) {
                    AnnotationPressEvent event = new AnnotationPressEvent(container.getId(), marker);
                    UIManagerAdapter.dispatchEvent(mReactContext, event);
                    return true;
                }
            };
        map.setOnMarkerClickListener(markerClickListener);

        // 地图状态变化监听
        BaiduMap.OnMapStatusChangeListener mapChangeListener = new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {
                // Only a gesture clears tracking; changes made through setMapStatus keep it.
                if (instance != null && i == BaiduMap.OnMapStatusChangeListener.REASON_GESTURE) {//地图发生用户驱动，此时停止跟踪用户当前位置
                    instance.isTracking = false;
                }
            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
            }

            // Uses the same zoom-18 crossing check as setZoomLevel, then stores the map's current
            // zoom. Each finished camera change, whatever caused it, is reported to JavaScript as
            // a LocationChangeEvent. Nothing is sent while the instance is null.
            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                if (instance != null) {
                    if (mapStatus.zoom >= 18 && instance.currentZoom < 18) {
                        // 动态更改更多数据显示
                        updateAnnotations(map, instance.annotationData);
                    } else if (mapStatus.zoom < 18 && instance.currentZoom >= 18) {
                        // 动态更改更多数据显示
                        updateAnnotations(map, instance.annotationData);
                    }
                    instance.currentZoom = map.getMapStatus().zoom;

                    LocationChangeEvent event = new LocationChangeEvent(container.getId(), mapStatus);

                    UIManagerAdapter.dispatchEvent(mReactContext, event);
                }
            }
        };
        map.setOnMapStatusChangeListener(mapChangeListener);
    }

    /**
     * Runs only while no client exists, so repeated view creation reuses one client. A failure to
     * create it is rethrown unchecked and aborts createViewInstance. The client is configured for
     * GPS, bd09ll coordinates and a fix every 1000 ms, and is started immediately.
     */
    private void initLocationService(Context context) {

        if (locationClient == null) {
            try {
                locationClient = LocationClientCreater.newClient(context);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            locationListener = new LocationListenner();
            locationClient.registerLocationListener(locationListener);

            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            option.setCoorType("bd09ll");
            option.setScanSpan(1000);

            locationClient.setLocOption(option);

            locationClient.start();
        }
    }

    /**
     * The listener is unregistered before stopping, and the field is nulled so that
     * initLocationService can start again.
     */
    private void stopLocationService() {
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
            locationClient = null;
        }
    }

    /**
     * Copies the style file from assets only when it is not already at the target path, and then
     * points MapView at that path. Any error from setting the path is printed and ignored.
     */
    private static void setupCustomConfig(Context context) {
        File customConfigFile = new File(pathToCustomConfig(context));
        if (!customConfigFile.exists()) {
            writeCustomConfigToSDCard(context);
        }
        try {
            MapView.setCustomMapStylePath(pathToCustomConfig(context));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the app's external files directory "baidu" when external storage is mounted, and the
     * internal files directory otherwise. Copying and reading both go through this method, so they
     * agree on the path.
     */
    private static String pathToCustomConfig(Context context) {
        String customConfigDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            customConfigDir = context.getExternalFilesDir("baidu") + File.separator + customConfigFileName;
        } else {
            // 外置SD卡不存在使用内置存储
            customConfigDir = context.getFilesDir() + File.separator + customConfigFileName;
        }
        return customConfigDir;
    }

    /**
     * Copies the asset in 1024-byte chunks. If the parent directory cannot be created, nothing is
     * written. I/O errors are logged and leave whatever was written so far.
     */
    private static void writeCustomConfigToSDCard(Context context) {
        // 从assets目录下复制该文件, 内置SD卡不可用则使用内置存储
        try {
            InputStream is = context.getResources().getAssets()
                .open(customConfigFileName);
            String configFileDir = pathToCustomConfig(context);
            File parent = new File(configFileDir).getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    Log.d("map_view", "mkdir " + parent.getAbsolutePath() + " fails!!!");
                    return;
                }
            }
            FileOutputStream fos = new FileOutputStream(
                pathToCustomConfig(context));
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
            fos.close();
            is.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private class ComponentInstance {

        /**
         * A weak reference, so once the view is collected isVaild returns false and the location
         * listener shuts the service down.
         */
        public WeakReference<View> rootView;
        public BaiduMap map;
        boolean isTracking;
        /**
         * Starts at 0, so the first zoom of 18 or more counts as a crossing and redraws the
         * markers.
         */
        float currentZoom;
        List<BaiduMapAnnotation> annotationData;//数据接口
        /**
         * The location the camera was last centered on while tracking; null until the first
         * centering.
         */
        BDLocation currentLocation;

        ComponentInstance(View view, BaiduMap map) {
            rootView = new WeakReference<>(view);
            this.map = map;
            isTracking = true;
            currentZoom = 0;
        }

        boolean isVaild() {
            return rootView.get() != null;
        }

    }

    private class LocationListenner implements BDLocationListener {

        /**
         * The failure logger and LocationFetcher receive every callback, including a null
         * location, before the null check.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {

            LocationExceptionLogger.sendLogWhenLocationFailed(TAG, location);

            LocationFetcher.getInstance(mReactContext).updateLocation(location);

            if (location == null) {
                return;
            }

            // A missing or collected view stops the location service here, because no view is left
            // to update.
            if (instance == null || instance.isVaild() == false) {
                stopLocationService();
                instance = null;
                return;
            }

            MyLocationData locData = new MyLocationData.Builder()
                .accuracy(location.getRadius())
                .latitude(location.getLatitude())
                .longitude(location.getLongitude())
                .build();

            instance.map.setMyLocationData(locData);

            // While tracking, the camera is recentered on the first fix and then only when the new
            // fix lies farther than 50 from the last centered location, as measured by
            // DistanceUtil.getDistance. Smaller moves update only the location layer.
            if (instance.isTracking) {
                if (instance.currentLocation == null || DistanceUtil.getDistance(new LatLng(instance.currentLocation.getLatitude(), instance.currentLocation.getLongitude()), new LatLng(location.getLatitude(), location.getLongitude())) > 50) {
                    instance.currentLocation = location;
                    LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                    MapStatus.Builder builder = new MapStatus.Builder();
                    builder.target(ll);
                    instance.map.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                }
            }
        }
    }

}
