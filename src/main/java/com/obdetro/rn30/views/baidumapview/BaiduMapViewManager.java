/*
 * React Native view manager for a Baidu map, registered as RNXBaiduMapView. createViewInstance
 * inflates the map layout, starts a location client and wires the marker and map-status listeners.
 * Per-view state lives in one ComponentInstance field, so each new view replaces the state of the
 * one before. Props set map type, center, zoom limits, gestures and annotations. Annotations are
 * parsed once and kept so they can be redrawn as markers whenever the zoom crosses 18, which is
 * where titles appear or disappear. Location fixes move the my-location data and recenter the map
 * while tracking is on; a user gesture turns tracking off and the my-location button turns it back
 * on.
 */
package com.obdetro.rn30.views.baidumapview;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.R;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.obdetro.react.bdmap.BDMapInitHelper;
import com.obdetro.react.views.baidumapview.BaiduMapAnnotation;
import com.obdetro.react.views.baidumapview.event.AnnotationPressEvent;
import com.obdetro.react.views.baidumapview.event.LocationChangeEvent;
import com.evsafen.sdk.bdmap.LocationClientCreater;
import com.evsafen.sdk.location.LocationExceptionLogger;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;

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
	private final static String TAG = "BaiduMapViewManager";
	private ThemedReactContext mReactContext;
	public static final String REACT_CLASS = "RNXBaiduMapView";

	/**
	 * Command ids are mapped to JS names in getCommandsMap, and receiveCommand switches on them.
	 */
	public static final int COMMAND_ON_ACTIVED = 1;
	public static final int COMMAND_ON_DEACTIVED = 2;

	private View container;

	/**
	 * Non-null only while updates run: initLocationService creates it only when null, and
	 * stopLocationService nulls it so the next view starts a fresh client.
	 */
	private LocationClient locationClient;

	private BDLocationListener locationListener;

	/**
	 * Mutable state for the current view: the tracking flag, the last fix the map was centered on,
	 * the last zoom seen for threshold checks, and the parsed annotations kept for redraws.
	 */
	private class ComponentInstance {
		/**
		 * Held weakly so the location listener can find out the view is gone (isVaild returns
		 * false) without keeping it alive itself.
		 */
		public WeakReference<View> rootView;
		public BaiduMap map;
		boolean isTracking;
		BDLocation currentLocation;
		float currentZoom;
		List<BaiduMapAnnotation> annotationData;

		ComponentInstance(View rootView, BaiduMap baiduMap) {
			this.rootView = new WeakReference<>(rootView);
			this.map = baiduMap;
			// Tracking starts on, so the first location fix recenters the map.
			this.isTracking = true;
			// Starting at 0 means the first zoom of 18 or more counts as a threshold crossing and
			// redraws the markers.
			this.currentZoom = 0.0f;
		}

		boolean isVaild() {
			View currentRootView = this.rootView.get();
			if (currentRootView == null) {
				return false;
			}

			return true;
		}

	}

	/**
	 * Set by createViewInstance and cleared by onDropViewInstance or by the listener once the view
	 * is gone; every callback checks it for null first.
	 */
	private ComponentInstance instance = null;


	@Override
	public View createViewInstance(ThemedReactContext reactContext) {
		// The SDK is initialised before the layout that holds the MapView is inflated.
		BDMapInitHelper.initBDSDK(ApplicationUtil.getApplication());

		mReactContext = reactContext;
		initLocationService(mReactContext.getApplicationContext());

		final View container = LayoutInflater.from(reactContext.getReactApplicationContext().getCurrentActivity()).inflate(R.layout.baidu_mapview, null, false);
		final MapView mapView = container.findViewById(R.id.map_view);
		// The map starts hidden and the delayed task below swaps it with the mask 800 ms later.
		mapView.setVisibility(View.INVISIBLE);

		setListeners(mapView, container);
		mapView.getMap().setMyLocationEnabled(false);
		mapView.getMap().getUiSettings().setOverlookingGesturesEnabled(false);

		ImageButton myPosition = container.findViewById(R.id.button_my_location);

		final View maskView = container.findViewById(R.id.view_mask);
		// A Handler built with no arguments posts to the looper of the calling thread, so the
		// visibility swap runs on that thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mapView.setVisibility(View.VISIBLE);
				maskView.setVisibility(View.INVISIBLE);
			}
		}, 800);

		myPosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Pressing the button turns tracking back on, so later fixes recenter the map
				// again.
				if (instance != null) {
					instance.isTracking = true;
				}

				MyLocationData myLocationData = mapView.getMap().getLocationData();
				// With no fix yet there is nothing to center on, so the press only re-enables
				// tracking.
				if (myLocationData == null) {
					return;
				}
				LatLng ll = new LatLng(myLocationData.latitude, myLocationData.longitude);
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(ll);
				mapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
			}
		});

		instance = new ComponentInstance(container, mapView.getMap());

		return container;
	}

	@Override
	public void onDropViewInstance(View view) {
		MapView mapView = view.findViewById(R.id.map_view);
		// The map is destroyed and location updates stop; nulling the instance makes the remaining
		// listener callbacks skip their work.
		mapView.onDestroy();
		stopLocationService();
		instance = null;
	}


	@ReactProp(name = "mapType")
	public void setMapType(View container, int mapType) {
		MapView mapView = container.findViewById(R.id.map_view);

		mapView.getMap().setMapType(mapType);
	}

	@ReactProp(name = "location")
	public void setLocation(View container, ReadableMap params){

		MapView mapView = container.findViewById(R.id.map_view);
		// Both coordinates are required; if either is missing the map keeps its current center.
		// Only the target goes into the MapStatus.
		if (params.hasKey("latitude") && params.hasKey("longitude")) {
			double latitude = params.getDouble("latitude");
			double longitude = params.getDouble("longitude");
			LatLng ll = new LatLng(latitude, longitude);
			MapStatus mapStatus = new MapStatus.Builder().target(ll).build();
			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(mapStatus);
			mapView.getMap().setMapStatus(u);
		}
	}

	@ReactProp(name = "zoomEnabled")
	public void setZoomEnabled(View container, boolean enabled) {
		MapView mapView = container.findViewById(R.id.map_view);
		mapView.getMap().getUiSettings().setZoomGesturesEnabled(enabled);
	}

	@ReactProp(name = "zoomLevel")
	public void setZoomLevel(View container, float zoom) {
		MapView mapView = container.findViewById(R.id.map_view);
		MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus((new MapStatus.Builder()).zoom(zoom).build());
		mapView.getMap().setMapStatus(u);
		// Markers are redrawn only when the zoom crosses 18 in either direction. For example,
		// going from 17 to 18 redraws them with titles shown, while going from 18.5 to 19 leaves
		// them as they are.
		if (instance != null) {
			if (zoom >= 18.0f && instance.currentZoom < 18.0f) {
				updateAnnotations(mapView.getMap(), instance.annotationData);
			} else if (zoom < 18.0f && instance.currentZoom >= 18.0f) {
				updateAnnotations(mapView.getMap(), instance.annotationData);
			}
			instance.currentZoom = zoom;
		}

	}

	@ReactProp(name = "maxZoomLevel")
	public void setMaxZoomLevel(View container, float maxZoomLevel) {
		MapView mapView = container.findViewById(R.id.map_view);

		// Only the maximum changes; the current minimum is read back and passed along unchanged.
		float minZoomLevel = mapView.getMap().getMinZoomLevel();
		mapView.getMap().setMaxAndMinZoomLevel(maxZoomLevel, minZoomLevel);
	}

	@ReactProp(name = "minZoomLevel")
	public void setMinZoomLevel(View container, float minZoomLevel) {
		MapView mapView = container.findViewById(R.id.map_view);

		// Only the minimum changes; the current maximum is read back and passed along unchanged.
		float maxZoomLevel = mapView.getMap().getMaxZoomLevel();
		mapView.getMap().setMaxAndMinZoomLevel(maxZoomLevel, minZoomLevel);
	}

	@ReactProp(name = "scrollEnabled")
	public void setScrollEnabled(View container, boolean scrollEnabled) {
		MapView mapView = container.findViewById(R.id.map_view);
		mapView.getMap().getUiSettings().setScrollGesturesEnabled(scrollEnabled);
	}

	@ReactProp(name = "rotateEnabled")
	public void setRetateEnabled(View container, boolean rotateEnabled) {
		MapView mapView = container.findViewById(R.id.map_view);
		mapView.getMap().getUiSettings().setRotateGesturesEnabled(rotateEnabled);
	}

	@ReactProp(name = "annotations")
	public void setAnnotations(View container, ReadableArray annotations) {
		MapView mapView = container.findViewById(R.id.map_view);

		if (annotations != null) {
			List<BaiduMapAnnotation> data = new ArrayList<BaiduMapAnnotation>();

			// Entries that lack either coordinate are skipped, so the marker list can be shorter
			// than the array.
			for (int i = 0; i < annotations.size(); ++i) {
				ReadableMap annotation = annotations.getMap(i);

				if (!annotation.hasKey("latitude") || !annotation.hasKey("longitude")) {
					continue;
				}

				LatLng latlng = new LatLng(annotation.getDouble("latitude"), annotation.getDouble("longitude"));
				String title = annotation.getString("title");
				String id = null;
				// The id may be a string or a number; any other type leaves it null, and the
				// marker then carries no id.
				if (annotation.hasKey("id") && annotation.getType("id") == ReadableType.String) {
					id = annotation.getString("id");
				} else if (annotation.hasKey("id") && annotation.getType("id") == ReadableType.Number) {
					// A numeric id is written in plain form without grouping or rounding, so e.g.
					// 1234 becomes "1234".
					double numericId = annotation.getDouble("id");
					// Zero is written as "0" directly. Another example: 2.50 becomes "2.5".
					id = numericId == 0 ? "0" : BigDecimal.valueOf(numericId).stripTrailingZeros().toPlainString();
				}

				Bundle info = new Bundle();
				if (id != null) {
					info.putString("id", id);
				}

				BaiduMapAnnotation data1 = new BaiduMapAnnotation();
				data1.id = id;
				data1.title = title;
				data1.latlng = latlng;
				data.add(data1);
			}

			if (instance != null) {
				// The list is kept so that later zoom-threshold crossings can rebuild the markers
				// without the props.
				instance.annotationData = data;
			}

			// An empty array still goes through, and the clear in updateAnnotations then removes
			// every overlay.
			updateAnnotations(mapView.getMap(), data);
		}
	}

	@Nullable
	@Override
	public Map<String, Integer> getCommandsMap() {
		// JS names onActived and onDeactived map to ids 1 and 2.
		return MapBuilder.of("onActived", COMMAND_ON_ACTIVED, "onDeactived", COMMAND_ON_DEACTIVED);
	}

	@Override
	public void receiveCommand(View root, int commandId, @Nullable ReadableArray params) {
		View maskView = root.findViewById(R.id.view_mask);
		MapView mapView = root.findViewById(R.id.map_view);
		// Deactivating hides and pauses the map behind the mask, and activating does the reverse.
		// Any other id is ignored.
		switch (commandId) {
			case COMMAND_ON_DEACTIVED:
				mapView.setVisibility(View.INVISIBLE);
				mapView.onPause();
				maskView.setVisibility(View.VISIBLE);
				break;
			case COMMAND_ON_ACTIVED:
				mapView.setVisibility(View.VISIBLE);
				mapView.onResume();
				maskView.setVisibility(View.INVISIBLE);
				break;
		}
	}


	/**
	 * Builds one marker per annotation by inflating the annotation layout, setting its title and
	 * rendering it to a bitmap, with the id placed in the marker's extra info. It then clears the
	 * map and adds the whole list, so each call replaces every overlay on the map.
	 */
	private void updateAnnotations(BaiduMap baiduMap, List<BaiduMapAnnotation> annotations) {
		// A null list means the annotations prop has not arrived yet, so the map is left
		// untouched.
		if (annotations == null) {
			return;
		}
		List<OverlayOptions> data = new ArrayList<OverlayOptions>();

		for (int i = 0; i < annotations.size(); ++i) {
			BaiduMapAnnotation annotation = annotations.get(i);

			Bundle info = new Bundle();
			if (annotation.id != null) {
				info.putString("id", annotation.id);
			}

			View annotationView = LayoutInflater.from(mReactContext.getApplicationContext()).inflate(R.layout.baidu_map_annotation, null, false);
			TextView tvTitle = annotationView.findViewById(R.id.tv_title);
			tvTitle.setText(annotation.title);
			// titles are only shown from zoom level 18 on
			if (baiduMap.getMapStatus().zoom < 18.0f) {
				// INVISIBLE rather than GONE keeps the title's space in the layout, so the bitmap
				// size and the anchor position stay the same at every zoom.
				tvTitle.setVisibility(View.INVISIBLE);
			}

			BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(annotationView);
			MarkerOptions b = new MarkerOptions()
					.position(annotation.latlng)
					.icon(bitmap)
					.title(annotation.title)
					.anchor(0.5f, 0.23170732f)
					.extraInfo(info);

			data.add(b);
		}

		// The map is cleared before the overlays are added; if adding fails, the error is logged
		// and the map stays empty.
		baiduMap.clear();
		try {
			baiduMap.addOverlays(data);

		} catch (Throwable error) {
			Log.e(TAG, error.getMessage(), error);
		}
	}

	@Override
	public String getName() {
		return REACT_CLASS;
	}

	private void setListeners(MapView mapView, View container) {
		final BaiduMap map = mapView.getMap();
		map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// The event is tagged with the container's view id. Returning true reports the
				// click as handled.
				AnnotationPressEvent event = new AnnotationPressEvent(container.getId(), marker);
				UIManagerAdapter.dispatchEvent(mReactContext, event);
				return true;
			}
		});
		map.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus) {
			}

			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus, int i) {
				// Only gesture-driven moves stop tracking. Moves the code makes itself, through
				// setMapStatus, leave tracking on.
				if (instance != null && i == BaiduMap.OnMapStatusChangeListener.REASON_GESTURE) {
					// Map movement the user starts by gesture turns off auto-recentering
					// until the my-location button is pressed.
					instance.isTracking = false;
				}
			}

			@Override
			public void onMapStatusChange(MapStatus mapStatus) {
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus mapStatus) {
				if (instance != null) {
					if (mapStatus.zoom >= 18.0f && instance.currentZoom < 18.0f) {
						updateAnnotations(map, instance.annotationData);
					} else if (mapStatus.zoom < 18.0f && instance.currentZoom >= 18.0f) {
						updateAnnotations(map, instance.annotationData);
					}
					// The zoom is read back from the map after the threshold check, and an event
					// with the final status is sent for every finished change, not only for
					// crossings.
					instance.currentZoom = map.getMapStatus().zoom;

					LocationChangeEvent event = new LocationChangeEvent(container.getId(), mapStatus);
					UIManagerAdapter.dispatchEvent(mReactContext, event);
				}
			}
		});
	}

	/**
	 * Receives one fix per scan period, which initLocationService sets to 1000 ms.
	 */
	private class LocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// The logger and the fetcher run before the null check, so they also receive failed or
			// null fixes.
			LocationExceptionLogger.sendLogWhenLocationFailed(TAG, location);
			LocationFetcher.getInstance(mReactContext).updateLocation(location);
			if (location == null) {
				return;
			}

			// Once the view is dropped or collected, the next fix stops the client and clears the
			// instance.
			if (instance != null && instance.isVaild()) {
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(location.getRadius())
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				instance.map.setMyLocationData(locData);


				if (instance.isTracking) {
					// recenter only when the position moved more than 50 meters
					if (instance.currentLocation == null || DistanceUtil.getDistance(new LatLng(instance.currentLocation.getLatitude(), instance.currentLocation.getLongitude()), new LatLng(location.getLatitude(), location.getLongitude())) > 50) {
						instance.currentLocation = location;
						LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(ll);
						instance.map.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
				}
			} else {
				stopLocationService();
				instance = null;
			}

		}

	}

	/**
	 * Runs only when no client exists. A creation failure is rethrown unchecked, which makes
	 * createViewInstance fail. Requests GPS, bd09ll coordinates and a fix every 1000 ms.
	 */
	private void initLocationService(Context context) {
		if (null == locationClient) {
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

	private void stopLocationService() {
		if (null != locationClient) {
			// The listener is unregistered before the client stops, and the field is nulled so
			// initLocationService can build a new client later.
			locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
			locationClient = null;
		}
	}

	private static final String customConfigFileName = "custom_config";


	/**
	 * Copies the style asset to storage if it is not there yet, then points MapView at that path.
	 * Errors from the SDK call are printed and ignored.
	 */
	private static void setupCustomConfig(Context context) {
		if (!new File(pathToCustomConfig(context)).exists()) {
			writeCustomConfigToSDCard(context);
		}
		try {
			MapView.setCustomMapStylePath(pathToCustomConfig(context));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}


	private static String pathToCustomConfig(Context context) {
		// Uses the app's external "baidu" files dir when external storage is mounted, otherwise
		// internal storage. The path can differ between calls if the storage state changes.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return context.getExternalFilesDir("baidu") + File.separator + customConfigFileName;
		}

		return context.getFilesDir() + File.separator + customConfigFileName;
	}

	private static void writeCustomConfigToSDCard(Context context) {
		try {
			InputStream inputStream = context.getResources().getAssets().open(customConfigFileName);

			File file = new File(pathToCustomConfig(context));
			File dir = file.getParentFile();

			if (!dir.exists()) {
				// If the directory cannot be made, this logs and returns without copying, and the
				// style path then names a missing file.
				if (!dir.mkdirs()) {
					com.evsafen.sdk.utils.Log.d("map_view", "mkdir " + dir.getAbsolutePath() + " fails!!!");
					return;
				}
			}

			FileOutputStream fileOutputStream = new FileOutputStream(pathToCustomConfig(context));
			int size = -1;
			byte[] buffer = new byte[1024];
			// Copies in 1 KB chunks until read returns -1 at end of stream.
			while ((size = inputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, size);
			}
			fileOutputStream.flush();
			fileOutputStream.close();
			inputStream.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
}
