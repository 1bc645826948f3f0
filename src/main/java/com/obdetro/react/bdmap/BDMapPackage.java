/*
 * Supplies the React bridge with new instances of the map and location modules and view managers
 * on each call. One set is for the main bridge and a parallel set of rn30 classes is for the rn30
 * bridge. Only the location and tool modules and BMapViewManager take the ReactApplicationContext;
 * the other view managers are built without arguments. The helper methods from RNXPackage turn the
 * argument lists into the lists the bridge asks for.
 */
package com.obdetro.react.bdmap;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.location.LocationManager;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.adapter.RNXPackage;
import com.obdetro.react.modules.roughlocation.BTSLocationModule;
import com.obdetro.react.modules.roughlocation.BeaconModule;
import com.obdetro.react.modules.roughlocation.GPSInfoLocationModule;
import com.obdetro.react.modules.roughlocation.RNXAirPressureModule;
import com.obdetro.react.views.baidumapview.BMapViewManager;
import com.obdetro.react.views.baidumapview.BaiduMapViewManager;
import com.obdetro.react.views.baidumapview.MapPinViewManager;
import com.obdetro.react.views.baidumapview.MapToolsModule;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapAnnotationManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapArcManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapCircleManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapCustomAnnotationManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapPolygonManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapPolylineManager;

import java.util.List;

/**
 * Registers the Baidu map views and overlays, the map tools and the location modules. The map view
 * manager also carries promise methods, so it is registered as both a module and a view manager.
 */
public class BDMapPackage extends RNXPackage {

    @Override
    public List<NativeModule> newNativeModules(ReactApplicationContext reactApplicationContext) {
        // LocationManager is React Native's own location module, registered here next to the
        // project's location modules.
        return ArraysAsNativeModules(
                new MapToolsModule(reactApplicationContext),
                new LocationManager(reactApplicationContext),
                new GPSInfoLocationModule(reactApplicationContext),
                new BTSLocationModule(reactApplicationContext),
                new BeaconModule(reactApplicationContext),
                new RNXAirPressureModule(reactApplicationContext)
        );
    }

    @Override
    public List<ViewManager> newViewManagers(ReactApplicationContext reactApplicationContext) {
        // Pure view managers. BMapViewManager is not among them, because it is returned by the
        // both-kinds method below.
        return ArraysAsViewManagers(
                new BaiduMapViewManager(),
                new MapPinViewManager(),
                new MapAnnotationManager(),
                new MapCustomAnnotationManager(),
                new MapArcManager(),
                new MapCircleManager(),
                new MapPolygonManager(),
                new MapPolylineManager()
        );
    }

    @Override
    public List<ViewManager> newBothNativeModuleAndViewManager(ReactApplicationContext reactApplicationContext) {
        // The one manager that needs the context, since it also acts as a module with promise
        // methods.
        return ArraysAsViewManagers(
                new BMapViewManager(reactApplicationContext)
        );
    }

    @Override
    public List<com.facebook.rn30.react.uimanager.ViewManager> newRN30ViewManagers(
            ReactApplicationContext reactApplicationContext) {
        // The rn30 list matches the main one except that it adds MapMyLocationManager; the classes
        // come from the rn30 package, so the two sets are never mixed.
        return ArraysAsRN30ViewManagers(
                new com.obdetro.rn30.views.baidumapview.BaiduMapViewManager(),
                new com.obdetro.rn30.views.baidumapview.MapPinViewManager(),
                new com.obdetro.rn30.views.baidumapview.MapMyLocationManager(),
                new com.obdetro.rn30.views.baidumapview.overlays.mapoverlays.MapAnnotationManager(),
                new com.obdetro.rn30.views.baidumapview.overlays.mapoverlays.MapCustomAnnotationManager(),
                new com.obdetro.rn30.views.baidumapview.overlays.mapoverlays.MapArcManager(),
                new com.obdetro.rn30.views.baidumapview.overlays.mapoverlays.MapCircleManager(),
                new com.obdetro.rn30.views.baidumapview.overlays.mapoverlays.MapPolygonManager(),
                new com.obdetro.rn30.views.baidumapview.overlays.mapoverlays.MapPolylineManager()
        );
    }

    @Override
    public List<com.facebook.rn30.react.uimanager.ViewManager> newRN30BothNativeModuleAndViewManager(
            ReactApplicationContext reactApplicationContext) {
        // The rn30 counterpart of BMapViewManager, also registered as both a module and a view
        // manager.
        return ArraysAsRN30ViewManagers(
                new com.obdetro.rn30.views.baidumapview.BMapViewManager(reactApplicationContext)
        );
    }
}
