/*
 * Tests the map tools module as MapsTestHost registers it, looked up by its JS name. Each call
 * answers through a promise; an Answer keeps either the resolved value or the reject code. A fresh
 * host is made before each test and closed after it, so no test sees another's module.
 */
package com.obdetro.react.views.baidumapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.obdetro.react.bdmap.MapsTestHost;
import com.obdetro.react.bdmap.MapsTestHost.Answer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RNXMapToolsManager as BDMapPackage registers it: distance and containment on coordinates. */
@RunWith(RobolectricTestRunner.class)
public class MapToolsModuleTest {

    private MapsTestHost host;
    private MapToolsModule tools;

    @Before
    public void setUp() throws Exception {
        host = new MapsTestHost();
        // The module is found by its registered name and used as MapToolsModule.
        tools = host.module("RNXMapToolsManager");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static JavaOnlyMap point(double latitude, double longitude) {
        return JavaOnlyMap.of("latitude", latitude, "longitude", longitude);
    }

    @Test
    public void metersBetweenBeijingAndShanghai() {
        Answer answer = new Answer();
        tools.metersBetweenCoordinates(point(39.9042, 116.4074), point(31.2304, 121.4737), answer.promise);
        // The distance resolves as a Double in meters.
        double meters = (Double) answer.value;
        // The window of 1,060 to 1,075 km leaves room for the earth model used.
        assertTrue("distance " + meters, meters > 1.06e6 && meters < 1.075e6);
    }

    @Test
    public void circleAndPolygonContainment() {
        // 0.001 degree of latitude is about 111 m.
        Answer near = new Answer();
        // The two points are 0.001 degree of latitude apart, so a 120 m radius holds them and a
        // 100 m radius does not.
        tools.circleContainsCoordinate(point(39.901, 116.4), point(39.9, 116.4), 120, near.promise);
        Answer far = new Answer();
        tools.circleContainsCoordinate(point(39.901, 116.4), point(39.9, 116.4), 100, far.promise);
        assertEquals(true, near.value);
        assertEquals(false, far.value);

        // An L-shaped polygon: the notch of the L lies inside its bounding box but outside it.
        JavaOnlyArray shape = JavaOnlyArray.of(point(0, 0), point(0, 2), point(1, 2), point(1, 1), point(2, 1), point(2, 0));
        Answer inside = new Answer();
        // Corners are (latitude, longitude). (1.5, 0.5) lies in the leg spanning latitude 1 to 2
        // and longitude 0 to 1, so it is inside.
        tools.polygonContainsCoordinate(point(1.5, 0.5), shape, inside.promise);
        Answer notch = new Answer();
        // (1.5, 1.5) is in the square cut out between corners (1, 1), (1, 2) and (2, 1), so it is
        // outside.
        tools.polygonContainsCoordinate(point(1.5, 1.5), shape, notch.promise);
        assertEquals(true, inside.value);
        assertEquals(false, notch.value);
    }

    @Test
    public void badInputRejectsWith1001() {
        Answer noLongitude = new Answer();
        // Each call here is missing data or has invalid data: no longitude, a negative radius, a
        // polygon of two corners, or a corner with no latitude or longitude.
        tools.metersBetweenCoordinates(point(1, 1), JavaOnlyMap.of("latitude", 1.0), noLongitude.promise);
        Answer negative = new Answer();
        tools.circleContainsCoordinate(point(1, 1), point(1, 1), -1, negative.promise);
        Answer twoSides = new Answer();
        tools.polygonContainsCoordinate(point(1, 1), JavaOnlyArray.of(point(0, 0), point(0, 2)), twoSides.promise);
        Answer badCorner = new Answer();
        tools.polygonContainsCoordinate(point(1, 1), JavaOnlyArray.of(point(0, 0), point(0, 2), JavaOnlyMap.of("x", 1)), badCorner.promise);
        for (Answer answer : new Answer[]{noLongitude, negative, twoSides, badCorner}) {
            // Every one of them is expected to reject with code "1001".
            assertEquals("1001", answer.code);
        }
    }
}
