/*
 * Builds the map view through the package's view manager, with location permission granted and the
 * GPS provider enabled. It lays the view out at 400 by 400 px, then feeds it a GPS fix and a tap.
 * The host records the events the view sends. The test checks the topChange that follows the fix
 * for its position and zoom, and the topSelectionChange that follows a tap near the centre for the
 * pin's id and title. setUp and tearDown give each test a fresh host.
 */
package com.obdetro.react.views.baidumapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.map.MapView;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.rn30.react.R;
import com.obdetro.react.bdmap.MapsTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RNXBaiduMapView as BDMapPackage registers it: pins, the user's location, and a press on a pin. */
@RunWith(RobolectricTestRunner.class)
public class BaiduMapViewManagerTest {

    private MapsTestHost host;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both location permissions and enables GPS so the view can request updates and
        // receive the simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        host = new MapsTestHost();
    }

    @After
    public void tearDown() {
        // Closes the host after each test so nothing it holds carries into the next.
        host.close();
    }

    @Test
    public void theMapGoesToTheUserAndReportsAPinPress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.resume(activity);
        // A zoom past 18 before any pins came: the pin list is rebuilt before it is there.
        View view = host.createView("RNXBaiduMapView", activity, JavaOnlyMap.of("zoomLevel", 19.0));
        host.viewManager("RNXBaiduMapView").updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("annotations",
                JavaOnlyArray.of(JavaOnlyMap.of("latitude", 39.95, "longitude", 116.45, "title", "Shop", "id", "s1")))));
        FrameLayout root = new FrameLayout(activity);
        // A fixed 400 px square, so its centre is at 200, 200, near where the pin is tapped later.
        root.addView(view, new FrameLayout.LayoutParams(400, 400));
        activity.setContentView(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 400);
        // The condition never holds, so this simply waits 300 ms to let pending work run.
        MapsTestHost.waitFor(() -> false, 300);

        // Only events from this index on are checked; earlier topChange events came from creation
        // and props.
        int before = host.viewEvents("topChange").size();
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.95);
        fix.setLongitude(116.45);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        MapView mapView = view.findViewById(R.id.map_view);
        // Polls for up to 3 s until the fix reaches the map's location layer.
        assertTrue(MapsTestHost.waitFor(() -> mapView.getMap().getLocationData() != null, 3000));
        // The zoom prop moved the map without ending tracking, so the fix takes the map to the user.
        ReadableMap moved = host.viewEvents("topChange").get(before);
        assertEquals(39.95, moved.getDouble("latitude"), 1e-9);
        // The event still carries the zoom of 19 from the prop, so the move kept the zoom.
        assertEquals(19.0, moved.getDouble("zoom"), 1e-9);

        // The pin stands on the user's location, now the middle of the map.
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at 200, 205, near the centre where the pin now sits.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 205, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, 205, 0));
        // Lets the tap handling and the event dispatch finish before the events are read.
        MapsTestHost.idle(500);
        ReadableMap pressed = host.viewEvents("topSelectionChange").get(0);
        // The press reports the pin's own id and title from the annotations prop.
        assertEquals("s1", pressed.getString("id"));
        assertEquals("Shop", pressed.getString("title"));
    }
}
