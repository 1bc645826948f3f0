/*
 * Registers the scanner view under "RNBarcodeScannerView" and builds each instance on the React
 * application context. Props are applied through @ReactProp setters. The JS commands "start" and
 * "stop" map to ids 1 and 2, which receiveCommand turns into startScan and stopScan. React
 * children are inserted one slot later than requested.
 */
package com.obdetro.react.modules.qrcode.zxing;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.evsafen.sdk.utils.Log;

import java.util.Map;

import javax.annotation.Nullable;

public class ZXingScannerViewManager extends ViewGroupManager<ZXingScannerView> {

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactProp(name = "cameraType")
    public void setCameraType(ZXingScannerView view, @Nullable String cameraType) {
    }

    @ReactProp(name = "torchMode")
    public void setTorchMode(ZXingScannerView view, @Nullable String torchMode) {
        // A null torch mode leaves the current torch setting unchanged.
        if (torchMode != null) {
            view.setTorchMode(torchMode);
        }
    }

    @ReactProp(name = "scanArea")
    public void setScanArea(ZXingScannerView zxingView, ReadableMap readableMap) {
        // A null map keeps the current scan area.
        if (readableMap == null) {
            return;
        }
        // The four values are fractions of the view size; the view uses them both for decoding and
        // for its outline.
        zxingView.setScanArea(readableMap.getDouble("x"),
                              readableMap.getDouble("y"),
                              readableMap.getDouble("width"),
                              readableMap.getDouble("height"));
    }

    @ReactProp(name = "zoomScaled")
    public void setZoomScaled(ZXingScannerView zxingView, double zoomScaled) {
        zxingView.setZoomScaled(zoomScaled);
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(ZXingScannerView zxingView, ReadableMap readableMap) {
        // A null map keeps the current logo position.
        if (readableMap == null) {
            return;
        }
        // x and y are passed to the view unchanged.
        zxingView.setLogoPosition(readableMap.getDouble("x"), readableMap.getDouble("y"));
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // These ids must match the cases in receiveCommand.
        return MapBuilder.of("start", 1, "stop", 2);
    }

    @Override
    public void receiveCommand(ZXingScannerView view, int commandId, @Nullable ReadableArray args) {
        // Any other command id is ignored.
        switch (commandId) {
            case 1:
                startScanning(view);
                break;
            case 2:
                Log.d("track", "receiveCommand 停止扫描二维码");
                stopScanning(view);
                break;
        }
    }

    private void startScanning(ZXingScannerView view) {
        view.startScan();
    }

    private void stopScanning(ZXingScannerView view) {
        view.stopScan();
    }


    //ZXingScannerView实现扫描的实际核心逻辑
    @Override
    public ZXingScannerView createViewInstance(ThemedReactContext reactContext) {
        // Passes the application context, not the themed one; the view keeps it for events and
        // lifecycle listening.
        return new ZXingScannerView(reactContext.getReactApplicationContext());
    }

    @Override
    public void addView(ZXingScannerView parent, View child, int index) {
        // Shifts every React child one slot later, so the view's own child at index 0 stays first.
        parent.addView(child, index + 1);
    }

    @Override
    public void onDropViewInstance(ZXingScannerView view) {
        super.onDropViewInstance(view);
        Log.d("track", "onDropViewInstance");
    }


    /**
     * The name JS uses to look up this native component.
     */
    private static final String REACT_CLASS = "RNBarcodeScannerView";

}
