/*
 * Sends a bluetoothStateUpdate event to JavaScript on each Bluetooth adapter state-change
 * broadcast, with hardware support flags, the enabled state and the adapter address.
 */
package com.obdetro.react.modules.roughlocation;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.EventUtils;

/**
 * Description:蓝牙开关状态监听广播接收器
 */

public class BluetoothStateReceiver extends BroadcastReceiver {
    private static final String TAG = BluetoothStateReceiver.class.getName();
    private ReactContext mReactContext;

    /**
     * Keeps the React context only to read its project id; events go out through the context
     * passed to onReceive.
     */
    public BluetoothStateReceiver(ReactContext reactContext) {
        this.mReactContext = reactContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            WritableMap params = Arguments.createMap();
            // 硬件支持：是否支持经典蓝牙，true：支持，false：不支持
            params.putBoolean("supportBluetooth",
                    context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
            // 硬件支持：是否支持低功耗蓝牙，true：支持，false：不支持
            params.putBoolean("supportBluetoothLe",
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                            && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
            // 	蓝牙开启状态：true：开启，false：未开启
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // With no default adapter, no event is sent.
            if (adapter == null) {
                return;
            }
            // Reads the adapter when the broadcast is handled rather than the state carried in the
            // intent, so in-between states show as not enabled.
            params.putBoolean("enable", adapter.isEnabled());
            // 	蓝牙本机mac地址
            params.putString("address", adapter.getAddress());
            EventUtils.sendEventByProjectId(context, mReactContext.getProjectId(), "bluetoothStateUpdate", params);
        }
    }
}
