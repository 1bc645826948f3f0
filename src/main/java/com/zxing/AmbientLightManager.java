/*
 * start reads the front light preference and registers for the default light sensor only when it
 * is "AUTO". Each reading then switches the torch through the CameraManager given to start. stop
 * unregisters and drops that manager, so readings that still arrive change nothing.
 */
package com.zxing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.zxing.camera.CameraManager;

/**
 * With the front light preference on "AUTO", turns the torch on when the light sensor finds it
 * too dark to scan, and off again once it is bright.
 */
public final class AmbientLightManager implements SensorEventListener {

    public static final String KEY_FRONT_LIGHT_MODE = "preferences_front_light_mode";
    /**
     * Between the two thresholds the torch keeps its state. A reading of 100 lux after 30 leaves
     * it on, and after 500 leaves it off, so light hovering near one value doesn't toggle it again
     * and again.
     */
    private static final float TOO_DARK_LUX = 45.0f;
    private static final float BRIGHT_ENOUGH_LUX = 450.0f;

    private final Context context;
    private CameraManager cameraManager;
    private Sensor lightSensor;

    public AmbientLightManager(Context context) {
        this.context = context;
    }

    public void start(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        // A missing preference counts as "OFF", so no sensor is used.
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_FRONT_LIGHT_MODE, "OFF");
        if ("AUTO".equals(mode)) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            // A device without a light sensor gets no listener, and its torch is never switched
            // here.
            if (lightSensor != null) {
                sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    public void stop() {
        if (lightSensor != null) {
            ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
            lightSensor = null;
        }
        cameraManager = null;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // For a light sensor, values[0] is the ambient level in lux.
        float lux = sensorEvent.values[0];
        if (cameraManager != null) {
            if (lux <= TOO_DARK_LUX) {
                cameraManager.setTorch(true);
            } else if (lux >= BRIGHT_ENOUGH_LUX) {
                cameraManager.setTorch(false);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
