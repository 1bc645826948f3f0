/*
 * A React Native barcode scanner view built on ZXingBarcodePicker, which sends each decode result
 * to JS as a "topChange" event for this view's id. startScan does not start the picker directly:
 * it asks CameraStateManager first, and the picker's scan begins only when onCameraCanUse reports
 * true. After init the view registers as a lifecycle listener on the main thread and removes
 * itself on detach. onHostPause stops a running scan and onHostResume restarts it, using
 * cameraStoped and hostStoped to tell an explicit stop from a pause. Scan-area fractions are kept
 * so dispatchDraw can outline them when showScanArea is on.
 */
package com.obdetro.react.modules.qrcode.zxing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.AsyncActivityOperator;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obdetro.react.modules.qrcode.IScanner;
import com.obdetro.react.utils.CameraStateManager;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;
import com.evsafen.wscan.CodeTypeTransformUtil;
import com.syletix.DecodeCodeInfo;
import com.zxing.ZXingBarcodePicker;

import java.util.Locale;

public final class ZXingScannerView extends ZXingBarcodePicker
        implements
        CameraStateManager.CameraStateListener, LifecycleEventListener, IScanner {

    private static final String TAG = "ZXingBarcodePicker";
    /**
     * Set only by the ReactApplicationContext constructor; it carries device events, view events
     * and lifecycle registration.
     */
    private ReactApplicationContext mReactContext;
    /**
     * True only when onHostPause itself stopped a running scan; onHostResume clears it and
     * restarts, so a scan stopped on purpose stays stopped across pause and resume.
     */
    private boolean hostStoped = false;
    /**
     * Scan-area corners as view fractions; -1 means no area has been set, and dispatchDraw skips
     * the outline while x1 is below zero.
     */
    float x1 = -1;
    float y1 = -1;
    float x2 = -1;
    float y2 = -1;
    private Paint paint;
    /**
     * Outline drawing is off by default; the flag is read on the next dispatchDraw.
     */
    private boolean showScanArea = false;

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZXingScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Builds the view on the React application context and keeps that context for events and
     * lifecycle listening.
     */
    public ZXingScannerView(ReactApplicationContext reactApplicationContext) {
        super(attachReactContext(reactApplicationContext));
        this.mReactContext = reactApplicationContext;
    }

    /**
     * After the picker's own setup, schedules the "connectToDevice" notice and posts lifecycle
     * registration onto the main thread.
     */
    @Override
    protected void init() {
        super.init();
        sendToJsCanScan();
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mReactContext != null) {
                    mReactContext.addLifecycleEventListener(ZXingScannerView.this);
                }
            }
        });
    }

    @Override
    public void startScan() {
        // Clears the explicit-stop flag, then passes this view as the listener to
        // CameraStateManager; the picker's scan starts later in onCameraCanUse.
        Log.u("com.scanner","startScan");
        cameraStoped = false;
        CameraStateManager.sendStartCameraRequest(this);
    }

    /**
     * 停止扫描。
     */
    @Override
    public void stopScan() {
        // Marks the stop as explicit so onHostPause returns early, halts the picker, then tells
        // CameraStateManager the camera is released.
        Log.u("com.scanner","stopScan");
        cameraStoped = true;
        super.stopScan();
        CameraStateManager.sendStopCameraRequest(this);
    }

    /**
     * The screen-on flag is applied to an Activity, so this waits for the current activity and
     * runs the picker's version with it; the context must be a ReactContext or the cast fails.
     */
    @Override
    protected void keepScreenOn(Context context) {
        ((ReactContext) context).getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override
            public void operate(Activity activity) {
                ZXingScannerView.super.keepScreenOn(activity);
            }
        });
    }

    /**
     * Same pattern as keepScreenOn, clearing the flag on the current activity.
     */
    @Override
    protected void clearKeepScreenOn(Context context) {
        ((ReactContext) context).getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override
            public void operate(Activity activity) {
                ZXingScannerView.super.clearKeepScreenOn(activity);
            }
        });
    }

    @Override
    public void setScanArea(double x, double y, double width, double height) {
        // The picker gets the area for decoding; the corners below are kept only for the outline.
        super.setScanArea(x, y, width, height);

        // Values are fractions of the view size. For example, x=0.1, width=0.8 on a 1000 px wide
        // view gives an outline from 100 to 900 px.
        x1 = (float) x;
        y1 = (float) y;
        x2 = (float) (x + width);
        y2 = (float) (y + height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first so the outline lands on top of them.
        super.dispatchDraw(canvas);
        if (showScanArea && !(x1 < 0)) {
            // The paint is created once and reused; the 1 dp stroke becomes 3 px on a density-3
            // screen.
            if (paint == null) {
                paint = new Paint();
                paint.setColor(Color.RED);
                paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
            }
            // 将相对坐标换算为像素坐标
            float left = x1 * getWidth();
            float top = y1 * getHeight();
            float right = x2 * getWidth();
            float bottom = y2 * getHeight();
            // The four lines trace the rectangle clockwise; x1=0.1, y1=0.2, x2=0.9, y2=0.6 on a
            // 1000x2000 view give corners (100,400) and (900,1200).
            canvas.drawLine(left, top, right, top, paint);
            canvas.drawLine(right, top, right, bottom, paint);
            canvas.drawLine(right, bottom, left, bottom, paint);
            canvas.drawLine(left, bottom, left, top, paint);
        }
    }

    @Override
    public void setShowScanArea(boolean showScanArea) {
        this.showScanArea = showScanArea;
    }

    @Override
    public void setSaveSuccessFrame(String dirPath) {
        setSaveSuccessFrameDir(dirPath);
    }

    @Override
    public void stopSaveFrame() {
        setSaveSuccessFrameDir(null);
    }

    @Override
    protected void openCameraFail() {
        // Tells JS through the device event emitter, with no payload, that the camera could not be
        // opened.
        super.openCameraFail();
        sendEvent(mReactContext, "onCameraNoAccess", null);
    }

    @Override
    public void handleDecode(DecodeCodeInfo decodeCodeInfo) {
        super.handleDecode(decodeCodeInfo);
        // Converts the numeric code type to its name before sending the result, its type and any
        // saved-frame path to JS.
        String zxingFormatString = getZxingFormatString(decodeCodeInfo.getCodeType());
        Log.d(TAG, String.format("type:%s  content:%s", zxingFormatString, decodeCodeInfo.getDecodeResult()));
        sendEventToJs(decodeCodeInfo.getDecodeResult(), zxingFormatString, decodeCodeInfo.getFrameSavePath());
    }

    /**
     * True after stopScan, false after startScan; onHostPause reads it to leave an already stopped
     * scan alone.
     */
    private boolean cameraStoped;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters so host pause and resume no longer stop or restart a detached view.
        mReactContext.removeLifecycleEventListener(this);
    }

    @Override
    public void onCameraCanUse(boolean canUse) {
        Log.u("com.scanner","onCameraCanUse:" + canUse);
        // Only a true answer starts the picker's scan; false leaves it idle and sends nothing to
        // JS.
        if (canUse) {
            super.startScan();
        }

    }

    private void sendToJsCanScan() {
        // One second after init, emits "connectToDevice" with key "success" on the device event
        // emitter.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                WritableMap writableMap = Arguments.createMap();
                writableMap.putString("key", "success");
                sendEvent(mReactContext, "connectToDevice", writableMap);
            }
        }, 1000);
    }

    private void sendEvent(ReactContext reactContext, String eventName, WritableMap payload) {
        // Global device events, not tied to a view id, unlike sendEventToJs.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, payload);
    }

    private void sendEventToJs(String data, String type, String frameSavePath) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("data", data);
        writableMap.putString("type", type);
        // The engine label is always "wscan"; frameSavePath is added only when a frame was saved.
        writableMap.putString("engine", "wscan");
        if (frameSavePath != null) {
            writableMap.putString("frameSavePath", frameSavePath);
        }
        // Delivered under "topChange" to the JS component that owns this view's id.
        mReactContext
                .getJSModule(RCTEventEmitter.class)
                .receiveEvent(getId(), "topChange", writableMap);
        Log.d(TAG, String.format(Locale.US, "zxing send event to js - data = %s. type = %s", data, type));
    }

    private String getZxingFormatString(int type) {
        return CodeTypeTransformUtil.int2String(type);
    }

    @Override
    public void onHostResume() {
        // Restarts only when the pause itself stopped the scan.
        if (hostStoped) {
            hostStoped = false;
            startScan();
        }
    }

    @Override
    public void onHostPause() {
        //如果扫描不是被主动停止的，则记录下来，以便恢复时重新开始扫描
        if (cameraStoped) {
            return;
        }
        // stopScan below also sets cameraStoped, so a second pause before resume returns early and
        // hostStoped stays true.
        hostStoped = true;
        stopScan();
    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public String getBizName() {
        return "Biz_scan_zxing";
    }

    /**
     * Returns its argument unchanged, so the constructor can hand it to super.
     */
    private static Context attachReactContext(ReactApplicationContext reactApplicationContext) {
        return reactApplicationContext;
    }
}
