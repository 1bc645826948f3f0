/*
 * Exposes a scanner view to JavaScript as RNBarcodeScannerView. At creation time it picks a
 * BelritraView or a view from ZXingScannerViewManager according to the barcodeScannerView config.
 * Props and commands are written against IScanner, so both view kinds take the same camera, torch,
 * scan area, zoom, logo, symbology and frame-saving calls, and castToScanner requires the view to
 * implement it. receiveCommand dispatches the ids of the commands start, stop, saveSuccessFrame
 * and stopSaveFrame. Children from JavaScript are inserted one index after the requested one, as
 * in BelritraScannerManger.
 */
package com.obdetro.rn30.modules.qrcode;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.ViewGroupManager;
import com.obdetro.react.modules.qrcode.CodeUtil;
import com.obdetro.react.modules.qrcode.IScanner;
import com.obdetro.react.modules.qrcode.BelritraView;
import com.obdetro.rn30.modules.qrcode.zxing.ZXingScannerViewManager;
import com.evsafen.sdk.config.ConfigCenter;
import com.evsafen.sdk.utils.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * 根据config开关决定使用Scandit还是WScan扫码方案
 */

public class ConfigableScannerManger extends ViewGroupManager<ViewGroup> {
    /**
     * This uses the same JS name as BelritraScannerManger, so only one of the two managers can be
     * registered at a time.
     */
    private static final String REACT_CLASS = "RNBarcodeScannerView";
    /**
     * Ids 1 and 2 match the start and stop ids in BelritraScannerManger; 3 and 4 add frame saving.
     */
    private static final int COMMAND_START_SCANNING = 1;
    private static final int COMMAND_STOP_SCANNING = 2;
    private static final int COMMAND_SAVE_FRAME = 3;
    private static final int COMMAND_STOP_SAVE_FRAME = 4;
    private static final String TAG = "ConfigableScannerManger";

    @ReactProp(name = "cameraType")
    public void setCameraType(ViewGroup viewGroup, @Nullable String type) {
        // A null value is ignored, so the scanner keeps its current setting; setTorchMode follows
        // the same rule.
        if (type != null) {
            IScanner scanner = castToScanner(viewGroup);
            scanner.setCameraType(type);
        }
    }

    @ReactProp(name = "torchMode")
    public void setTorchMode(ViewGroup viewGroup, @Nullable String mode) {
        if (mode != null) {
            IScanner scanner = castToScanner(viewGroup);
            scanner.setTorchMode(mode);
        }
    }

    @ReactProp(name = "scanArea")
    public void setScanArea(ViewGroup viewGroup, ReadableMap rect) {
        // A null map is skipped, but a map missing any of the keys still throws from getDouble.
        if (rect == null) {
            return;
        }
        double x = rect.getDouble("x");
        double y = rect.getDouble("y");
        double w = rect.getDouble("width");
        double h = rect.getDouble("height");
        IScanner scanner = castToScanner(viewGroup);
        scanner.setScanArea(x, y, w, h);
    }

    @ReactProp(name = "zoomScaled")
    public void setZoomScaled(ViewGroup viewGroup, double zoom) {
        IScanner scanner = castToScanner(viewGroup);
        scanner.setZoomScaled(zoom);
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(ViewGroup viewGroup, ReadableMap rect) {
        if (rect == null) {
            return;
        }
        double x = rect.getDouble("x");
        double y = rect.getDouble("y");
        IScanner scanner = castToScanner(viewGroup);
        scanner.setLogoPosition(x, y);
    }

    @ReactProp(name = "enabledSymbology")
    public void setEnabledSymbology(ViewGroup viewGroup, ReadableArray array) {
        // The cast runs before the emptiness check, so a view without IScanner throws even for an
        // empty array. A null or empty array leaves the symbology unchanged.
        IScanner scanner = castToScanner(viewGroup);
        if (array == null || array.size() == 0) {
            return;
        }
        int[] codeTypes = new int[array.size()];
        for (int i = 0; i < array.size(); i++) {
            // Each name becomes one id via CodeUtil.toCode, keeping the array's order.
            codeTypes[i] = CodeUtil.toCode(array.getString(i));
        }
        scanner.setEnabledSymbology(codeTypes);
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of("start", COMMAND_START_SCANNING,
                "stop", COMMAND_STOP_SCANNING,
                "saveSuccessFrame", COMMAND_SAVE_FRAME,
                "stopSaveFrame", COMMAND_STOP_SAVE_FRAME
        );
    }

    @Override
    public void receiveCommand(ViewGroup view, int commandType, @Nullable ReadableArray args) {
        switch (commandType) {
            case COMMAND_START_SCANNING:
                startScanning(view);
                break;
            case COMMAND_SAVE_FRAME:
                saveSuccessFrame(view, args);
                break;
            case COMMAND_STOP_SAVE_FRAME:
                stopSaveFrame(view, args);
                break;
            case COMMAND_STOP_SCANNING:
                Log.d("track", "receiveCommand 停止扫描二维码");
                stopScanning(view);
                break;
            default:
                break;
        }
    }

    private void startScanning(ViewGroup viewGroup) {
        IScanner scanner = castToScanner(viewGroup);
        scanner.startScan();
    }

    private void stopScanning(ViewGroup viewGroup) {
        IScanner scanner = castToScanner(viewGroup);
        scanner.stopScan();
    }

    private void stopSaveFrame(ViewGroup viewGroup, @Nullable ReadableArray args) {
        IScanner scanner = castToScanner(viewGroup);
        scanner.stopSaveFrame();
    }

    private void saveSuccessFrame(ViewGroup viewGroup, @Nullable ReadableArray args) {
        IScanner scanner = castToScanner(viewGroup);
        // args must hold the target directory path at index 0. Null args throws before anything is
        // created.
        if (args == null) {
            throw new NullPointerException("args不能为null");
        }
        String path = args.getString(0);
        File pictureDir = new File(path);
        //noinspection ResultOfMethodCallIgnored
        pictureDir.mkdirs();
        if (!pictureDir.isDirectory()) {
            throw new IllegalArgumentException("无效的文件夹路径:" + path);
        }
        // Passing the absolute path means a relative argument is resolved against the process
        // working directory before the scanner sees it.
        scanner.setSaveSuccessFrame(pictureDir.getAbsolutePath());
    }

    @Override
    public ViewGroup createViewInstance(ThemedReactContext reactContext) {
        Log.d(TAG, "createViewInstance");
        // wscan is used when there is no config object. With a config, the date check decides, and
        // an unparsable date also keeps wscan.
        String type = "wscan"; // 默认
        JSONObject config = ConfigCenter.getInstance().getJsonObjectConfig("barcodeScannerView");
        if (config != null) {
            // Before the deadline the first type is used and after it the post type; each of the
            // three keys can be overridden in the config.
            String barcodeScannerType = config.optString("barcodeScannerType", "belritra");
            String postBarcodeScannerType = config.optString("postBarcodeScannerType", "wscan");
            String belritraDeadLine = config.optString("belritraDeadLine", "20180111");
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
            try {
                Date date = format.parse(belritraDeadLine);
                // A parsed date is midnight in the device time zone. On the deadline day itself
                // the current time is already after it, so the post type is chosen.
                if (date.after(new Date())) {
                    type = barcodeScannerType;
                } else {
                    type = postBarcodeScannerType;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        ViewGroup scanner;
        // The match ignores case. Any other value, including an unknown one, falls to the
        // ZXing-based view.
        if ("belritra".equalsIgnoreCase(type)) {
            Log.d(TAG, "createViewInstance 使用Scandit方案");
            // The Belritra path creates a BelritraScannerManger, whose constructor sets the Belritra
            // license key before the view is built.
            BelritraView view = new BelritraScannerManger().createViewInstance(reactContext);
            view.getOverlayView().setProperty("drawLogo", false);
            scanner = view;
        } else {
            Log.d(TAG, "createViewInstance 使用Wscan方案");
            scanner = new ZXingScannerViewManager().createViewInstance(reactContext);
        }
        return scanner;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public void addView(ViewGroup parent, View child, int index) {
        // Same one-index shift as in BelritraScannerManger, applied to whichever view kind was
        // created.
        parent.addView(child, index + 1);
    }

    private IScanner castToScanner(ViewGroup viewGroup){
        // Every prop and command goes through this cast, so a view that does not implement
        // IScanner fails on its first prop with IllegalArgumentException.
        if (!(viewGroup instanceof IScanner)) {
            throw new IllegalArgumentException("ConfigableScannerManger need an viewgroup which implement IScanner interface");
        }
        return (IScanner) viewGroup;
    }
}
