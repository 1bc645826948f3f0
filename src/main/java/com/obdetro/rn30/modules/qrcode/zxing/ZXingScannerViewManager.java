/*
 * Exposes a ZXing scanner view to React Native under the name returned by getName. Props set from
 * JS are read off plain values or ReadableMaps and handed straight to the view's setters. The
 * "start" and "stop" entries in getCommandsMap map to ids 1 and 2, which come back through
 * receiveCommand and are dispatched to startScan and stopScan. Child views added from JS are
 * shifted by one position so that the scanner keeps index 0.
 */
package com.obdetro.rn30.modules.qrcode.zxing;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.ViewGroupManager;
import com.obdetro.react.modules.qrcode.zxing.ZXingScannerView;
import com.evsafen.sdk.utils.Log;

import java.util.Map;

import javax.annotation.Nullable;

public class ZXingScannerViewManager extends ViewGroupManager<ZXingScannerView> {

    /**
     * Name returned by getName, under which the JS side refers to this native view.
     */
    private static final String REACT_CLASS = "RNBarcodeScannerView";


    @ReactProp(name = "cameraType")
    public void setCameraType(ZXingScannerView zXingScannerView, @Nullable String data) {
    }


    @ReactProp(name = "torchMode")
    public void setTorchMode(ZXingScannerView zXingScannerView, @Nullable String data) {
        // A null torch mode is ignored, so the view keeps whatever torch state it already had.
        if (data != null) {
            zXingScannerView.setTorchMode(data);
        }
    }

    /**
     * readableMap {
     * "x" : 0.3,
     * "y"　:　0.3,
     * "width":0.5,
     * "height":0.5
     * }
     *
     * @param view
     * @param readableMap
     */
    @ReactProp(name = "scanArea")
    public void setScanArea(ZXingScannerView view, ReadableMap readableMap) {
        // All four keys are read without hasKey checks, so the map must carry each of them; the
        // values reach the view unchanged, e.g. the Javadoc sample gives setScanArea(0.3, 0.3,
        // 0.5, 0.5).
        double x = readableMap.getDouble("x");
        double y = readableMap.getDouble("y");
        double width = readableMap.getDouble("width");
        double height = readableMap.getDouble("height");
        view.setScanArea(x, y, width, height);
    }

    @ReactProp(name = "zoomScaled")
    public void setZoomScaled(ZXingScannerView view, double zoomScaled) {
        // The zoom value is passed on without any range check here.
        view.setZoomScaled(zoomScaled);
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(ZXingScannerView view, ReadableMap readableMap) {
        // Only x and y are read, again without hasKey checks.
        double x = readableMap.getDouble("x");
        double y = readableMap.getDouble("y");
        view.setLogoPosition(x, y);
    }


    /**
     * 将 start、stop 命令暴露到js层
     */
    @Override
    public
    @Nullable
    Map<String, Integer> getCommandsMap() {
        // The ids 1 and 2 here must stay in step with the case labels in receiveCommand.
        return MapBuilder.of("start", 1, "stop", 2);
    }

    @Override
    public void receiveCommand(ZXingScannerView view, int commandId, @Nullable ReadableArray args) {
        // Ids outside 1 and 2 fall to the default branch and are ignored, and args is never read
        // for any command.
        switch (commandId) {
            case 1:
                startScanning(view);
                break;
            case 2:
                Log.d("track", "receiveCommand 停止扫描二维码");
                stopScanning(view);
                break;
            default:
                break;
        }
    }

    private void startScanning(ZXingScannerView view) {
        view.startScan();
    }

    private void stopScanning(ZXingScannerView view) {
        view.stopScan();
    }

    @Override
    public ZXingScannerView createViewInstance(ThemedReactContext context) {
        // The view is built on the application context rather than on the themed context passed
        // in.
        ZXingScannerView scannerView = new ZXingScannerView(context.getReactApplicationContext());
        return scannerView;
    }

    /**
     * The reserved slot shifts every index by one, e.g. the first JS child (index 0) is placed at
     * position 1.
     */
    @Override
    public void addView(ZXingScannerView parent, View child, int index) {
        //子view从index 1开始添加，index 0 留给扫描视图
        parent.addView(child, index + 1);
    }


    //销毁viewInstance
    @Override
    public void onDropViewInstance(ZXingScannerView view) {
        // Delegates to the base class first, then only logs.
        super.onDropViewInstance(view);
        Log.d("track", "onDropViewInstance");
    }


    @Override
    public String getName() {
        return REACT_CLASS;
    }


}
