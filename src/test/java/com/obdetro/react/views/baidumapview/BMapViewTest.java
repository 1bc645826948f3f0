/*
 * Tests the map view through MapsTestHost. Each test builds the view with `host.createView` from a
 * props map and lays it out at 400 x 400 px in a Robolectric activity. It then idles the host and
 * reads the events the host recorded under their JS names. The host is created anew in `setUp` and
 * closed in `tearDown`, so every test begins with a new host. Taps go as touch events to the map's
 * first child, and asynchronous results such as route searches are checked only after
 * `MapsTestHost.idle`.
 */
package com.obdetro.react.views.baidumapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.PlanNode;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.bdmap.MapsTestHost;
import com.obdetro.react.bdmap.MapsTestHost.Answer;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapPolyline;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/** RNXMapView as BDMapPackage registers it: props and annotations on the map, and its events. */
@RunWith(RobolectricTestRunner.class)
public class BMapViewTest {

    private MapsTestHost host;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        host = new MapsTestHost();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds the latitude/longitude map that the `location` prop takes.
     */
    private static JavaOnlyMap point(double latitude, double longitude) {
        return JavaOnlyMap.of("latitude", latitude, "longitude", longitude);
    }

    /** The map view at 400 x 400 px in the activity. */
    private BMapView mapView(JavaOnlyMap props) {
        // The root gets exact 400 x 400 specs and is laid out at the origin, so the map's centre
        // is (200, 200), which the tap coordinates in the tests rely on.
        BMapView view = host.createView("RNXMapView", activity, props);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(400, 400));
        activity.setContentView(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 400);
        // Idling after layout lets the tests read the load and region events as soon as this
        // returns.
        MapsTestHost.idle(100);
        return view;
    }

    private static void tap(View target, float x, float y) {
        // DOWN and UP share one down time and point, with UP 50 ms later, so the pair forms a
        // short press. The idle after it lets the press's events be recorded before the test
        // asserts.
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        MapsTestHost.idle(500);
    }

    @Test
    public void annotationsGoOnTheMapAndAPressReachesJs() {
        BMapView view = mapView(JavaOnlyMap.of(
                "location", point(39.9, 116.4),
                "zoomLevel", 16.0,
                "annotations", JavaOnlyArray.of(JavaOnlyMap.of("latitude", 39.9, "longitude", 116.4, "id", "s1", "title", "Shop"))));

        // The first add-annotation event carries the annotation's coordinate.
        ReadableMap added = host.viewEvents("topOnMapViewDidAddAnnotationViews").get(0);
        assertEquals(39.9, added.getDouble("latitude"), 1e-9);
        List<JavaOnlyMap> changes = host.viewEvents("topChange");
        // The last `topChange` holds the current region: its centre comes from `location` and its
        // zoom from `zoomLevel`.
        ReadableMap region = changes.get(changes.size() - 1);
        assertEquals(116.4, region.getDouble("longitude"), 1e-9);
        assertEquals(16.0, region.getDouble("zoom"), 1e-9);
        assertEquals(1, host.viewEvents("topOnMapViewDidFinishLoading").size());

        // The store icon stands on the coordinate, which is the middle of the map.
        tap(view.getChildAt(0), 200, 190);
        ReadableMap pressed = host.viewEvents("topSelectionChange").get(0);
        assertEquals("s1", pressed.getString("id"));

        // (50, 50) lies up and to the left of the centre, away from the icon. The tap deselects
        // once, and its blank-press point lies north-west of 39.9, 116.4: latitude above it and
        // longitude below it.
        tap(view.getChildAt(0), 50, 50);
        assertEquals(1, host.viewEvents("topOnMapViewDidDeselectAnnotationView").size());
        ReadableMap blank = host.viewEvents("onMapBlankPress").get(0);
        assertTrue(blank.getDouble("latitude") > 39.9 && blank.getDouble("longitude") < 116.4);
    }

    /** Polylines built from their params, with the colours given. */
    @Test
    public void polylinesAreBuiltFromTheirParams() {
        // Each params map yields one polyline, and `coordinates` holds arrays of points. The
        // colours come in both the short and the long hex form.
        List<MapPolyline> lines = TypeUtils.polylineListFrom(JavaOnlyArray.of(JavaOnlyMap.of(
                "coordinates", JavaOnlyArray.of(JavaOnlyArray.of(point(39.9, 116.4), point(39.91, 116.41))),
                "fillColor", "#f80", "strokeColor", "#0000ff")), activity);

        assertEquals(1, lines.size());
        assertNotNull(lines.get(0).options());
    }

    /**
     * Returns the `size` of each `clusterItems` entry in the event's order; an empty array gives
     * an empty result.
     */
    private static int[] clusterSizes(ReadableMap event) {
        ReadableArray clusters = event.getArray("clusterItems");
        int[] sizes = new int[clusters.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = clusters.getMap(i).getInt("size");
        }
        return sizes;
    }

    @Test
    public void clustersFollowTheZoom() {
        BMapView view = mapView(JavaOnlyMap.of("location", point(39.9, 116.4), "zoomLevel", 12.0));
        HashMap<String, Object> approaches = new HashMap<>();
        // The `distance` option goes to the view together with the points.
        approaches.put("distance", 100.0);
        // A and B lie about 140 m apart, C about 5.5 km north of them.
        view.resetClusterItems(new LatLng[]{new LatLng(39.9, 116.4), new LatLng(39.901, 116.401),
                new LatLng(39.95, 116.4)}, approaches);
        // At zoom 12, A and B merge into one cluster of 2 and C stays alone. The bigger cluster
        // comes first in the event.
        List<JavaOnlyMap> events = host.viewEvents("topOnMapViewClusterChange");
        int[] atCity = clusterSizes(events.get(events.size() - 1));
        assertEquals(2, atCity.length);
        assertEquals(2, atCity[0]);
        assertEquals(1, atCity[1]);

        // Zooming to 19 emits a new cluster change in which all three points stand apart.
        view.setZoomLevel(19);
        events = host.viewEvents("topOnMapViewClusterChange");
        assertEquals(3, clusterSizes(events.get(events.size() - 1)).length);

        // With null points and options, the last cluster change has an empty `clusterItems`.
        view.resetClusterItems(null, null);
        events = host.viewEvents("topOnMapViewClusterChange");
        assertEquals(0, clusterSizes(events.get(events.size() - 1)).length);
    }

    @Test
    public void routeSearchesAnswerWithTheirError() {
        BMapView view = mapView(JavaOnlyMap.of("location", point(39.9, 116.4)));
        Answer walking = new Answer();
        view.walkingRouteSearch(new LatLng(39.9, 116.4), new LatLng(39.91, 116.41), walking.promise);
        Answer driving = new Answer();
        view.drivingRouteSearch(new DrivingRoutePlanOption()
                .from(PlanNode.withLocation(new LatLng(39.9, 116.4)))
                .to(PlanNode.withLocation(new LatLng(39.91, 116.41))), driving.promise);
        Answer noTarget = new Answer();
        view.walkingRouteSearch(new LatLng(39.9, 116.4), null, noTarget.promise);
        // The walking search has not settled before the idle, so the answer is asynchronous. After
        // the idle, both real searches answer `NETWORK_ERROR`, while the search with no target
        // answers `1001`.
        assertFalse(walking.settled);
        MapsTestHost.idle(100);
        assertEquals("NETWORK_ERROR", walking.code);
        assertEquals("NETWORK_ERROR", driving.code);
        assertEquals("1001", noTarget.code);
    }
}
