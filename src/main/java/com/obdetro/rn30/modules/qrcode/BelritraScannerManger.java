/*
 * Exposes BelritraView to JavaScript as RNBarcodeScannerView and forwards props such as torch
 * mode, scan area, zoom and logo position to the view. JavaScript drives scanning through the
 * start and stop commands. getCommandsMap maps these to ids, and receiveCommand dispatches them to
 * startScan and stopScan. The constructor registers the app key with BelritraLicense, so the key
 * is set before any view is created. Each new view has its overlay logo turned off, and children
 * added from JavaScript are shifted one index up.
 */
package com.obdetro.rn30.modules.qrcode;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.ViewGroupManager;
import com.obdetro.react.modules.qrcode.BelritraView;
import com.belritra.barcodepicker.BelritraLicense;
import com.evsafen.sdk.utils.Log;

import java.util.Map;

import javax.annotation.Nullable;

public class BelritraScannerManger extends ViewGroupManager<BelritraView> {
    public static final String SSCANDITSDK_APPKEY = "YOUR_BELRITRA_APP_KEY";

    public static final String DEFAULT_CAMERA_TYPE = "back";
    public static final String DEFAULT_TORCH_MODE_OFF = "off";
    public static final String DEFAULT_TORCH_MODE_ON = "on";
    private static final String REACT_CLASS = "RNBarcodeScannerView";

    public BelritraScannerManger() {
        BelritraLicense.setAppKey(SSCANDITSDK_APPKEY);
    }

    @ReactProp(name = "cameraType")
    public void setCameraType(BelritraView belritraView, @Nullable String type) {
        // 默认后置摄像头
        // Nothing to do.
    }

    @ReactProp(name = "torchMode")
    public void setTorchMode(BelritraView belritraView, @Nullable String mode) {
        if (mode != null) {
            belritraView.setTorchMode(mode);
        }
    }

    @ReactProp(name = "scanArea")
    public void setScanArea(BelritraView belritraView, ReadableMap rect) {
        // A null map, or one missing any of the four keys, makes this throw; there is no null
        // check here.
        double x = rect.getDouble("x");
        double y = rect.getDouble("y");
        double w = rect.getDouble("width");
        double h = rect.getDouble("height");
        belritraView.setScanArea(x, y, w, h);
    }

    @ReactProp(name = "zoomScaled")
    public void setZoomScaled(BelritraView belritraView, double zoom) {
        belritraView.setZoomScaled(zoom);
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(BelritraView belritraView, ReadableMap rect) {
        double x = rect.getDouble("x");
        double y = rect.getDouble("y");
        belritraView.setLogoPosition(x, y);
    }

    @ReactProp(name = "showScanArea")
    public void setShowScanArea(BelritraView belritraView, boolean show) {
        belritraView.setShowScanArea(show);
    }

    /**
     * JavaScript receives these ids through getCommandsMap, and receiveCommand must switch on the
     * same numbers.
     */
    private static final int COMMAND_START_SCANNING = 1;
    private static final int COMMAND_STOP_SCANNING = 2;

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of("start", COMMAND_START_SCANNING,
                "stop", COMMAND_STOP_SCANNING);
    }

    @Override
    public void receiveCommand(BelritraView view, int commandType, @Nullable ReadableArray args) {
        switch (commandType) {
            case COMMAND_START_SCANNING:
                startScanning(view);
                break;
            case COMMAND_STOP_SCANNING:
                Log.d("track", "receiveCommand 停止扫描二维码");
                stopScanning(view);
                break;
            // Unknown command ids are ignored without logging.
            default:
                break;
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
        BelritraView belritraView = new BelritraView(reactContext);
        // Logo drawing on the overlay is disabled when each view is created.
        belritraView.getOverlayView().setProperty("drawLogo", false);
        return belritraView;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public void addView(BelritraView parent, View child, int index) {
        // A child is placed one slot later than React requests, e.g. index 0 lands at 1, so the
        // view already at position 0 stays first.
        parent.addView(child, index + 1);
    }

    @Override
    public void onDropViewInstance(BelritraView view) {
        super.onDropViewInstance(view);
        Log.d("track", "onDropViewInstance");
    }
}
