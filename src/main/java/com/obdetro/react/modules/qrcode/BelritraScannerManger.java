/*
 * Exposes a barcode scanner view to React Native as RNBarcodeScannerView, creating each
 * BelritraView and forwarding the torch, scan area, zoom, logo position and scan-area visibility
 * props to it. The commands start and stop are mapped to ids that receiveCommand turns into
 * startScan and stopScan calls on the view. The license app key is registered in the constructor,
 * before any view is built. New views have the overlay's logo drawing switched off, and children
 * added from JavaScript are placed one slot up.
 */
package com.obdetro.react.modules.qrcode;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.belritra.barcodepicker.BelritraLicense;
import com.evsafen.sdk.utils.Log;

import java.util.Map;

import javax.annotation.Nullable;

public class BelritraScannerManger extends ViewGroupManager<BelritraView> {
    private static final String REACT_CLASS = "RNBarcodeScannerView";
    public static final String DEFAULT_TORCH_MODE_ON = "on";
    public static final String DEFAULT_TORCH_MODE_OFF = "off";
    public static final String DEFAULT_CAMERA_TYPE = "back";

    public static final String SSCANDITSDK_APPKEY = "YOUR_BELRITRA_APP_KEY";

    public BelritraScannerManger() {
        super();
        // The app key is set in the constructor, so it is registered before createViewInstance
        // builds any BelritraView.
        BelritraLicense.setAppKey(SSCANDITSDK_APPKEY);
    }


    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactProp(name = "torchMode")
    public void setTorchMode(BelritraView view, @Nullable String mode) {
        if (mode == null) {
            return;
        }
        view.setTorchMode(mode);
    }

    @ReactProp(name = "cameraType")
    public void setCameraType(BelritraView view, @Nullable String cameraType) {
    }

    @ReactProp(name = "scanArea")
    public void setScanArea(BelritraView view, ReadableMap area) {
        if (area == null) {
            return;
        }
        view.setScanArea(area.getDouble("x"),
                area.getDouble("y"),
                area.getDouble("width"),
                area.getDouble("height"));
    }

    @ReactProp(name = "zoomScaled")
    public void setZoomScaled(BelritraView BelritraView, double zoomScaled) {
        BelritraView.setZoomScaled(zoomScaled);
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(BelritraView BelritraView, ReadableMap area) {
        if (area == null) {
            return;
        }
        BelritraView.setLogoPosition(area.getDouble("x"), area.getDouble("y"));
    }

    @ReactProp(name = "showScanArea")
    public void setShowScanArea(BelritraView BelritraView, boolean show) {
        BelritraView.setShowScanArea(show);
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "start",
                1,
                "stop",
                2
        );
    }

    @Override
    public void receiveCommand(BelritraView BelritraView, int commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            case 1:
                startScanning(BelritraView);
                break;
            case 2:
                Log.d("track", "receiveCommand 停止扫描二维码");
                stopScanning(BelritraView);
        }
    }

    private void startScanning(BelritraView view) {
        view.startScan();
    }

    private void stopScanning(BelritraView view) {
        view.stopScan();
    }

    @Override
    public BelritraView createViewInstance(ThemedReactContext reactContext) {
        BelritraView view = new BelritraView(reactContext);
        // Logo drawing is turned off on the overlay of every new view, before it is returned to
        // React Native.
        view.getOverlayView().setProperty("drawLogo", false);
        return view;
    }

    // Child views are placed above the scanner's own first child.
    @Override
    public void addView(BelritraView parent, View child, int index) {
        // For example, a child inserted at index 0 goes to native index 1, so index 0 stays with
        // the scanner's own child.
        parent.addView(child, index + 1);
    }

    @Override
    public void onDropViewInstance(BelritraView BelritraView) {
        super.onDropViewInstance(BelritraView);

        Log.d("track", "onDropViewInstance");
    }
}
