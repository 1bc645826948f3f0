/*
 * Tests that the module's start and stop decide whether accelerometer shakes reach JS as onShake
 * events. The shake helper pushes synthetic readings straight to whatever listeners are registered
 * with the shadow SensorManager, so only a started module hears them.
 */
package com.obdetro.react.modules.shakedetector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.obdetro.react.modules.ModulesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** RNXShakeDetector sends onShake for a shake of the device between start and stop. */
@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorModuleTest {
    private static void shake(ShadowSensorManager sensors, Sensor accelerometer, long startNs) {
        // Sends eight readings 100 ms apart, spanning 700 ms. The x value swings between +20 and
        // -20 while z holds Earth's gravity, and the test expects this one burst to give exactly
        // one onShake.
        for (int i = 0; i < 8; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(startNs + i * 100_000_000L)
                    .setValues(new float[]{i % 2 == 0 ? 20f : -20f, 0f, SensorManager.GRAVITY_EARTH}).build());
        }
    }

    @Test
    public void aShakeIsToldOnlyWhileStarted() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        ModulesTestHost host = new ModulesTestHost();
        ShakeDetectorModule module = host.module(ShakeDetectorModule.class);

        module.start();
        shake(sensors, accelerometer, 1_000_000_000L);
        // One burst of alternating readings must yield one event, not one per swing.
        assertEquals(1, host.events("onShake").size());

        module.stop();
        // This burst's timestamps start at 5 s, well apart from the first. After stop, the count
        // must stay at one.
        shake(sensors, accelerometer, 5_000_000_000L);
        assertEquals(1, host.events("onShake").size());
    }
}
