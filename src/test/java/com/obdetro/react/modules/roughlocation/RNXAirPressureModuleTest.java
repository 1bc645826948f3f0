/*
 * Checks the module registered as RNXAirPressureManager against the shadow SensorManager of the
 * test application. checkSupport answers false until a pressure sensor is added, and true after.
 * startMonitor resolves "succ" with one listener on that sensor, and stopMonitor removes the
 * listener again.
 */
package com.obdetro.react.modules.roughlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.obdetro.react.bdmap.MapsTestHost;
import com.obdetro.react.bdmap.MapsTestHost.Answer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** RNXAirPressureManager as BDMapPackage registers it: the barometer, watched while monitoring. */
@RunWith(RobolectricTestRunner.class)
public class RNXAirPressureModuleTest {

    private MapsTestHost host;

    @Before
    public void setUp() throws Exception {
        host = new MapsTestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void theBarometerIsWatchedWhileMonitoring() {
        RNXAirPressureModule module = host.module("RNXAirPressureManager");
        Answer none = new Answer();
        module.checkSupport(none.promise);
        // No pressure sensor has been added to the shadow yet, so support is reported as false.
        assertEquals(false, none.value);

        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        sensors.addSensor(barometer);
        Answer supported = new Answer();
        // The same module instance is asked again and now sees the sensor added after it was
        // built, so the check is made per call.
        module.checkSupport(supported.promise);
        assertEquals(true, supported.value);

        Answer started = new Answer();
        module.startMonitor(started.promise);
        assertEquals("succ", started.value);
        assertEquals(1, sensors.getListeners().size());
        // The single listener must be registered for the barometer itself, not merely present.
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), barometer));

        module.stopMonitor(new Answer().promise);
        // Stopping must unregister the listener, leaving the shadow's listener list empty.
        assertTrue(sensors.getListeners().isEmpty());
    }
}
