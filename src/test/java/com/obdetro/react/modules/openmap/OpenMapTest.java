/*
 * Builds OpenMap over a MapsTestHost context that is made fresh per test and closed after it. With
 * only the package com.autonavi.minimap installed, getInstalledMaps lists one name, "AutoNaviMap".
 * Called with that name, openMapForRoutePlan starts an intent for that package from the resumed
 * activity. The intent carries an amapuri URI with the destination name, travel type and converted
 * coordinates. Without a resumed activity the route is rejected with code "-1".
 */
package com.obdetro.react.modules.openmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.bdmap.MapsTestHost;
import com.obdetro.react.bdmap.MapsTestHost.Answer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RNXOpenMapManager, made as RNXReactPackage makes it: the installed map apps, and a route opened in one. */
@RunWith(RobolectricTestRunner.class)
public class OpenMapTest {

    private MapsTestHost host;
    private OpenMap openMap;

    @Before
    public void setUp() throws Exception {
        host = new MapsTestHost();
        openMap = new OpenMap(host.context);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void aRouteOpensInTheInstalledMapApp() {
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        // Only this package is installed, so exactly one map is listed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(amap);
        Answer installed = new Answer();
        openMap.getInstalledMaps(installed.promise);
        ReadableArray maps = (ReadableArray) installed.value;
        assertEquals(1, maps.size());
        assertEquals("AutoNaviMap", maps.getString(0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resumed so OpenMap has a current activity to start the intent from.
        host.resume(activity);
        Answer opened = new Answer();
        openMap.openMapForRoutePlan(JavaOnlyMap.of("mapName", "AutoNaviMap", "type", "walking", "destinaion", "Shop",
                "destinaionCoor", JavaOnlyMap.of("lat", 39.915, "lng", 116.404)), opened.promise);
        // A started route resolves with an empty string.
        assertEquals("", opened.value);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", intent.getPackage());
        Uri uri = intent.getData();
        assertEquals("amapuri", uri.getScheme());
        assertEquals("Shop", uri.getQueryParameter("dname"));
        // The walking type is sent as t=2.
        assertEquals("2", uri.getQueryParameter("t"));
        // The Baidu coordinates went to the app in GCJ-02: back in BD-09 they are the ones given.
        LatLng gcj = new LatLng(Double.parseDouble(uri.getQueryParameter("dlat")), Double.parseDouble(uri.getQueryParameter("dlon")));
        LatLng bd = new CoordinateConverter().from(CoordinateConverter.CoordType.COMMON).coord(gcj).convert();
        // The round trip must land within 2e-5 degrees of the given point.
        assertEquals(39.915, bd.latitude, 2e-5);
        assertEquals(116.404, bd.longitude, 2e-5);
        // The GCJ-02 latitude sits near 39.9086, about 0.006 below the input, so a conversion
        // really took place.
        assertEquals(39.9086, gcj.latitude, 5e-4);
    }

    @Test
    public void withoutAnActivityTheRouteRejects() {
        Answer opened = new Answer();
        // No activity is resumed in this test.
        openMap.openMapForRoutePlan(JavaOnlyMap.of("mapName", "GoogleMap", "destinaion", "Shop"), opened.promise);
        assertEquals("-1", opened.code);
    }
}
