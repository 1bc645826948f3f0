/*
 * Wraps the Belritra barcode picker as a React Native camera view. Construction sets up the
 * symbologies and a frame listener, then asks CameraStateManager for the camera, and scanning
 * starts only when onCameraCanUse(true) arrives. Each processed frame yields a set of
 * DecodeCodeInfo results: one pass sends the chosen results to JS, and while recording is
 * requested the same set drives VideoCaptureUtil until a time limit or a second recognised source
 * ends capture. Host pause and resume, detach and stopScan all release the camera through the same
 * request manager. The isStopCapture, successSource and lastSuccessTime fields carry capture
 * progress from one frame to the next.
 */
package com.obdetro.react.modules.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.rn30.react.R;
import com.obdetro.react.utils.CameraStateManager;
import com.obdetro.react.utils.videocapture.IVideoCapture;
import com.obdetro.react.utils.videocapture.VideoCaptureUtil;
import com.belritra.barcodepicker.BarcodePicker;
import com.belritra.barcodepicker.OnScanListener;
import com.belritra.barcodepicker.ScanSession;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.internal.BarcodePickerInternal;
import com.belritra.recognition.Barcode;
import com.evsafen.sdk.utils.Log;
import com.evsafen.wscan.CodeTypeTransformUtil;
import com.evsafen.wscan.MixProcessFrameListener;
import com.syletix.DecodeCodeInfo;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Camera view that drives Belritra scanning, forwards decode results to JS as "topChange" events
 * and feeds frames to the video-capture pipeline. The static current field means at most one
 * instance holds the scanner at a time.
 */
public class BelritraView extends BarcodePicker implements OnScanListener, LifecycleEventListener, OnCameraNoAccessListener, CameraStateManager.CameraStateListener, IScanner {
    public static final String TAG = "VideoCapture_BelritraView";
    private static final List<BelritraView> belritraViewList = new ArrayList<>();
    /**
     * startBelritra acts only while this is null, and stopScan acts only for the instance stored
     * here, so a view that never got the scanner cannot stop another view's scanning.
     */
    private static BelritraView current = null;

    private ReactContext mContext;
    /**
     * Set by onHostPause only when this instance held the scanner, so onHostResume restarts only a
     * view that the pause actually stopped.
     */
    private boolean needRusme = false;
    /**
     * Kept so the zoom and scan-area setters can change one value and re-apply the whole settings
     * object.
     */
    private ScanSettings settings;
    private int logoX;
    private int logoY;
    private int logoW;
    private int logoH;
    private ImageView logoImage;

    public BelritraView(ReactContext context) {
        super(context);
        this.mContext = context;

        // Runs before any scanning so that camera-access errors from the picker reach
        // onCameraNoAccess on this view.
        replaceErrorIndicator(context);
        setupScanner();
        getOverlayView().setGuiStyle(2);
        getOverlayView().setTorchEnabled(false);
        getOverlayView().setBeepEnabled(false);
        getOverlayView().setVibrateEnabled(false);

        sendToJsCanScan();
        // Starting is deferred to the UI thread; the actual Belritra start happens only once
        // CameraStateManager answers through onCameraCanUse.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoCaptureUtil.getInstance().delCache();
                startScan();
                // The lifecycle listener is registered on the UI thread together with the camera
                // request, so host pause and resume callbacks only follow a scan request.
                mContext.addLifecycleEventListener(BelritraView.this);
            }
        });
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // If the frame listener already ended capture, only the cache is cleared here;
                // otherwise capture stops and the frame listener is removed, so frames stop
                // feeding the capture after detach.
                if (!isStopCapture) {
                    Log.d(TAG, "界面结束");
                    stopVideoCapture();
                    setMixProcessFrameListener(null);
                }
                VideoCaptureUtil.getInstance().delCache();
            }
        });
    }

    @Override
    public void startScan() {
        // Does not open the camera directly; the manager answers through onCameraCanUse, which
        // calls startBelritra.
        CameraStateManager.sendStartCameraRequest(this);
    }

    /**
     * If another instance already holds the scanner, this call does nothing.
     */
    private void startBelritra() {
        if (current == null) {
            Log.d("belritra", "id: " + getId() + "...start...");
            super.startScanning();
            current = this;
        }
    }

    @Override
    public void stopScan() {
        if (current == this) {
            Log.d("belritra", "id: " + getId() + "...stop...");
            super.stopScanning();
            // Releasing through the manager after stopping pairs this call with the request made
            // in startScan.
            CameraStateManager.sendStopCameraRequest(this);
            current = null;
        }
    }

    @Override
    public String getBizName() {
        return "Biz-Belritra";
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("track", "onDetachedFromWindow 停止扫描二维码");
        // Stopping and removing the lifecycle listener here means a later host resume cannot
        // restart a view that has left the window.
        this.stopScan();
        mContext.removeLifecycleEventListener(this);
    }

    @Override
    public void onHostResume() {
        if (needRusme) {
            needRusme = false;
            this.startScan();
        }
    }

    @Override
    public void onHostPause() {
        // A view that does not hold the scanner is left alone and will not be restarted on resume.
        if (current == this) {
            needRusme = true;
            Log.d("track", "onHostStop 停止扫描二维码");
            this.stopScan();
        }
    }

    @Override
    public void onHostDestroy() {

    }

    /**
     * Enables the fixed set of symbologies, limits Code 39 lengths and installs the frame listener
     * that handles both result reporting and video capture.
     */
    public void setupScanner() {
        settings = ScanSettings.create();
        int[] symbologies = {
                Barcode.SYMBOLOGY_EAN13,
                Barcode.SYMBOLOGY_EAN8,
                Barcode.SYMBOLOGY_UPCA,
                Barcode.SYMBOLOGY_DATA_MATRIX,
                Barcode.SYMBOLOGY_QR,
                Barcode.SYMBOLOGY_CODE39,
                Barcode.SYMBOLOGY_CODE128,
                Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5,
                Barcode.SYMBOLOGY_UPCE
        };
        for (int symbology : symbologies) {
            settings.setSymbologyEnabled(symbology, true);
        }
        // Code 39 symbols are reported only when their symbol count is from 7 through 20.
        settings.getSymbologySettings(Barcode.SYMBOLOGY_CODE39)
                .setActiveSymbolCounts(new short[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20});
        settings.setCameraFacingPreference(0);
        applyScanSettings(settings);
        setOnScanListener(this);

        Log.d(TAG, "wscan设置监听成功");
        setMixProcessFrameListener(new MixProcessFrameListener() {
            @Override
            public void onMixProcessFrame(byte[] data, int width, int height, LinkedHashSet<DecodeCodeInfo> codeInfos, String path) {
                // Results go to JS for every frame, before any recording checks, so scan reporting
                // continues after capture has ended or when nothing is being recorded.
                sendResult2Js(codeInfos);
                if (!VideoCaptureUtil.getInstance().isShouldRecord()) {
                    return;
                }
                if (isStopCapture) {
                    return;
                }

                // A pending mock set replaces this frame's results once and is then cleared, so it
                // affects a single frame.
                if (decodeCodeInfos != null) {
                    codeInfos = decodeCodeInfos;
                    Log.d(TAG, "使用mock数据:" + String.valueOf(decodeCodeInfos));
                    decodeCodeInfos = null;
                }
                if (VideoCaptureUtil.getInstance().isCanVideoCapture()) {
                    VideoCaptureUtil.getInstance().sendRequestVideoCapture(width, height, codeInfos, path);
                    // The frame is sent first, then timed: once the first success has set
                    // lastSuccessTime, any frame arriving more than diffTypeSuccessMaxInterval ms
                    // later ends capture. Example: with a first success at 1000 ms and a limit of
                    // 3000, the first frame after 4000 ms stops it.
                    if (lastSuccessTime >= 0 && System.currentTimeMillis() - lastSuccessTime > IVideoCapture.VideoCaptureConfig.diffTypeSuccessMaxInterval) {
                        Log.d(TAG, "超过:" + IVideoCapture.VideoCaptureConfig.diffTypeSuccessMaxInterval + "ms");
                        stopVideoCapture();
                        setMixProcessFrameListener(this, null);
                        return;
                    }

                    // Results with an empty decode string are skipped and never count as a
                    // success.
                    for (DecodeCodeInfo info : codeInfos) {
                        if (TextUtils.isEmpty(info.getDecodeResult())) {
                            continue;
                        }

                        // The first non-empty result marks the middle of the recording and starts
                        // the interval timer; later successes do not reset it.
                        if (lastSuccessTime == -1) {
                            VideoCaptureUtil.getInstance().recognizeSuccessMiddle();
                            lastSuccessTime = System.currentTimeMillis();
                        }
                        Log.d(TAG, "识别成功:" + codeInfos);
                        int source = info.getSource();
                        // A result with source 1 ends capture immediately.
                        if (source == 1) {
                            Log.d(TAG, "所有类型均识别成功");
                            stopVideoCapture();
                            setMixProcessFrameListener(this, null);
                            return;
                        }
                        // successSource 0 means no source recorded yet. Example: sources 2, 2, 3
                        // in turn record 2, skip the repeat, then stop capture on 3.
                        if (source == successSource) {
                            continue;
                        }
                        if (successSource == 0) {
                            successSource = source;
                        } else {
                            Log.d(TAG, "第二个类型识别成功");
                            stopVideoCapture();
                            setMixProcessFrameListener(this, null);
                            return;
                        }
                    }
                }
            }
        }, VideoCaptureUtil.getInstance().getFrameSaveParentPath());
    }

    /**
     * Belritra-sourced results with non-empty text are sent first, and switchIfEmpty falls back to
     * non-empty wscan results only if none exist. Each surviving result becomes its own topChange
     * event, so one frame can emit several; a null or empty set emits nothing.
     */
    private void sendResult2Js(LinkedHashSet<DecodeCodeInfo> codeInfos) {
        if (codeInfos != null && !codeInfos.isEmpty()) {
            //先获取scandit的结果（且不为空），如果为空再用wscan的id
            Observable.fromIterable(codeInfos).filter(new Predicate<DecodeCodeInfo>() {
                @Override
                public boolean test(DecodeCodeInfo info) throws Exception {
                    return isFromBelritra(info);
                }
            }).filter(new Predicate<DecodeCodeInfo>() {
                @Override
                public boolean test(DecodeCodeInfo info) throws Exception {
                    return !TextUtils.isEmpty(info.getDecodeResult());
                }
            }).switchIfEmpty(Observable.fromIterable(codeInfos).
                    filter(new Predicate<DecodeCodeInfo>() {
                        @Override
                        public boolean test(DecodeCodeInfo info) throws Exception {
                            return info.getSource() == DecodeCodeInfo.SOURCE_WSCAN;
                        }
                    })
                    .filter(new Predicate<DecodeCodeInfo>() {
                        @Override
                        public boolean test(DecodeCodeInfo info) throws Exception {
                            return !TextUtils.isEmpty(info.getDecodeResult());
                        }
                    })).subscribe(new Consumer<DecodeCodeInfo>() {
                @Override
                public void accept(DecodeCodeInfo info) throws Exception {
                    // The engine flag is added only for results that did not come from Belritra,
                    // which after the filters means the wscan fallback.
                    sendEventToJs(info.getDecodeResult(), CodeTypeTransformUtil.int2String(info.getCodeType()), !isFromBelritra(info));
                }
            });
        }
    }

    private boolean isFromBelritra(DecodeCodeInfo info) {
        // Results tagged as coming from all sources count as Belritra results, so they take
        // priority over wscan ones.
        return info.getSource() == DecodeCodeInfo.SOURCE_All || info.getSource() == DecodeCodeInfo.SOURCE_BELRITRA;
    }

    @Override
    public void didScan(ScanSession session) {
    }

    /**
     * Once set, the frame listener skips recording and the detach handler skips stopping again;
     * nothing in this class clears it.
     */
    private boolean isStopCapture;
    private LinkedHashSet<DecodeCodeInfo> decodeCodeInfos;
    /**
     * Zero means no source has succeeded yet; otherwise it holds the first source to succeed.
     */
    private int successSource;
    /**
     * Minus one means no success yet and keeps the interval check inactive.
     */
    private long lastSuccessTime = -1;

    private void stopVideoCapture() {
        // The flag is set before the stop call, so frames arriving meanwhile return early instead
        // of sending more capture requests.
        isStopCapture = true;
        VideoCaptureUtil.getInstance().stopVideoCapture(System.currentTimeMillis());
    }

    private void sendEventToJs(String data, String type, boolean fromWscan) {
        WritableMap event = Arguments.createMap();
        event.putString("data", data);
        event.putString("type", type);
        //如果是用wscan获取，则传参数
        if (fromWscan) {
            event.putString("engine", "wscan");
        }
        Log.d(TAG, "sendEventToJs:" + event);
        ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(),
                "topChange",
                event);
    }

    private void sendToJsCanScan() {
        // Emits a global connectToDevice event one second after construction, independently of
        // whether the camera has started.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                WritableMap map = Arguments.createMap();
                map.putString("key", "success");
                sendEvent(mContext, "connectToDevice", map);
            }
        }, 1000);
    }

    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * The zoom is narrowed to float and the full settings are re-applied to the picker.
     */
    @Override
    public void setZoomScaled(double scaled) {
        settings.setRelativeZoom((float) scaled);
        this.applyScanSettings(settings);
    }

    /**
     * Scan-area corners in relative units; minus one means no area has been set, which
     * dispatchDraw checks through x1.
     */
    float x1 = -1, y1 = -1, x2 = -1, y2 = -1;

    @Override
    public void setScanArea(double x, double y, double width, double height) {
        double rightX = width + x;
        double bottomY = height + y;
        x1 = (float) x;
        y1 = (float) y;
        x2 = (float) rightX;
        y2 = (float) bottomY;
        //中心点x
        float wscanX = (float) (x + rightX) / 2;
        //中心点y
        float wscanY = (float) (y + bottomY) / 2;
        settings.setScanningHotSpot(wscanX, wscanY);
        settings.setActiveScanningArea(
                1,
                new RectF(x1, y1, x2, y2)
        );
        this.applyScanSettings(settings);
    }

    @Override
    public void setTorchMode(String s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        if (s.equalsIgnoreCase("off")) {
            switchTorchOn(false);
        } else {
            switchTorchOn(true);
        }
    }

    @Override
    public void setLogoPosition(double x, double y) {
        this.logoX = (int) PixelUtil.toPixelFromDIP(x);
        this.logoY = (int) PixelUtil.toPixelFromDIP(y);
        if (logoImage == null) {
            logoImage = new ImageView(getContext());
            logoImage.setImageResource(R.drawable.belritra_logo);
            // Tints every visible pixel of the logo solid black.
            logoImage.setColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
            logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            logoW = (int) PixelUtil.toPixelFromDIP(39.5);
            logoH = (int) PixelUtil.toPixelFromDIP(6.0F);
            addView(logoImage);
        }
        logoImage.layout(logoX - logoW, logoY - logoH, logoX, logoY);
    }

    @Override
    public void setCameraType(String cameraType) {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (logoImage != null) {
            logoImage.layout(logoX - logoW, logoY - logoH, logoX, logoY);
        }
    }

    private void addToList(BelritraView belritraView) {
        if (!belritraViewList.contains(belritraView)) {
            belritraViewList.add(belritraView);
        }
    }

    private void removeList(BelritraView belritraView) {
        if (belritraViewList.contains(belritraView)) {
            belritraViewList.remove(belritraView);
        }
    }

    /**
     * Uses reflection to swap the picker's internal error indicator for one that calls back
     * onCameraNoAccess; if the fields cannot be found or set, the error is only logged and the
     * default indicator stays.
     */
    private void replaceErrorIndicator(Context context) {
        try {
            Field picker = BarcodePicker.class.getDeclaredField("picker");
            picker.setAccessible(true);
            Object pickerInternal = picker.get(this);
            Field errorIndicator = BarcodePickerInternal.class.getDeclaredField("mErrorIndicator");
            errorIndicator.setAccessible(true);
            ReactErrorIndicator reactErrorIndicator = new ReactErrorIndicator(context);
            reactErrorIndicator.setOnNoCameraAccessListener(this);
            errorIndicator.set(pickerInternal, reactErrorIndicator);
        } catch (Exception e) {
            Log.e("BelritraView", e.getMessage(), e);
        }
    }

    @Override
    public void onCameraNoAccess() {
        // The event carries no parameters, only its name.
        sendEvent(mContext, "onCameraNoAccess", null);
    }

    @Override
    public void onCameraCanUse(boolean canUse) {
        if (canUse) {
            startBelritra();
        }
    }

    private boolean showScanArea = false;
    private Paint paint;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Draws only when enabled and after an area has been set; the relative corners are scaled
        // by the view size, so x1 of 0.1 on a 1080-pixel-wide view gives a left edge at 108.
        if (showScanArea && !(x1 < 0)) {
            if (paint == null) {
                paint = new Paint();
                paint.setColor(Color.RED);
                // The paint is built once, with a one-dp stroke converted to pixels for this
                // display.
                float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                        getResources().getDisplayMetrics());
                paint.setStrokeWidth(width);
            }
            //转换绘制线的坐标
            float left = x1 * getWidth();
            float top = y1 * getHeight();
            float right = x2 * getWidth();
            float bottom = y2 * getHeight();
            //绘制四条边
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
    public void setEnabledSymbology(int[] symbologies) {

    }

    @Override
    public void setSaveSuccessFrame(String curDir) {
    }

    @Override
    public void stopSaveFrame() {
    }
}
