/*
 * Reads the device's pressure sensor for JavaScript as the module RNXAirPressureManager.
 * checkSupport reports whether a pressure sensor exists, and startMonitor and stopMonitor register
 * and unregister one listener. Readings never come back through a promise; each one is pushed as
 * an RNXAirPressureUpdateEvent whose "data" map holds "pressure".
 */
package com.obdetro.react.modules.roughlocation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.EventUtils;
import com.evsafen.sdk.utils.ApplicationUtil;

/**
 * 气压数据模块
 */
public class RNXAirPressureModule extends ReactContextBaseJavaModule {


    private SensorManager mSensorManager;
    private SensorEventListener mSensorEventListener;

    public RNXAirPressureModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mSensorManager = (SensorManager) reactContext.getSystemService(Context.SENSOR_SERVICE);
        // Built once so stopMonitor unregisters the very instance startMonitor registered.
        mSensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if (Sensor.TYPE_PRESSURE == sensorEvent.sensor.getType()){
                    if (sensorEvent.values.length > 0){
                        WritableMap writableMap = Arguments.createMap();
                        WritableMap child = Arguments.createMap();
                        // Android reports pressure in hPa and the value is divided by 10, so
                        // 1013.25 is sent as 101.325.
                        child.putDouble("pressure",sensorEvent.values[0]/10f);
                        writableMap.putMap("data",child);
                        // Unlike GPSInfoLocationModule.sendEventToJs, this call omits the trailing
                        // boolean argument.
                        EventUtils.sendEventByProjectId(ApplicationUtil.getContext(), getReactApplicationContext().getProjectId(), "RNXAirPressureUpdateEvent", writableMap);

                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }
        };
    }

    @ReactMethod
    public void checkSupport(Promise promise){

        if (mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null){
            promise.resolve(true);
        }else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void startMonitor(Promise promise){
        //先返回成功，注册监听是否成功不会通过promise返回，数据通过事件回传
        promise.resolve("succ");
        // getDefaultSensor returns null on devices without a pressure sensor, which is why
        // JavaScript can call checkSupport first.
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        mSensorManager.registerListener(mSensorEventListener,sensor,SensorManager.SENSOR_DELAY_NORMAL);
    }

    @ReactMethod
    public void stopMonitor(Promise promise){
        promise.resolve("succ");
        // Unregisters the listener from every sensor it was registered for; the promise is
        // resolved before this call runs.
        mSensorManager.unregisterListener(mSensorEventListener);
    }



    @Override
    public String getName() {
        return "RNXAirPressureManager";
    }
}
