/*
 * A FrameLayout that shows the camera preview in a TextureView, runs decoding through a
 * CaptureActivityHandler and publishes results to RxJava observers. Scanning starts from a
 * main-thread post in init. The camera opens at once if the texture already exists, or later in
 * onSurfaceTextureAvailable, and initCamera then creates the handler and reapplies the torch, zoom
 * and scan area stored in a ZXingScanSettings.Builder. Decoded results reach handleDecode, which
 * schedules a preview restart and pushes them into one PublishSubject shared by the three observer
 * methods. Detaching from the window stops scanning, closes the camera and completes that subject.
 */
package com.zxing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.belritra.base.system.SbSystemUtils;
import com.evsafen.sdk.lib.R;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;
import com.syletix.DecodeCodeInfo;
import com.zxing.camera.CameraManager;
import com.zxing.util.DisplayOrientationDetector;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Context must be an Activity, because keepScreenOn and clearKeepScreenOn cast it to one.
 */
public class ZXingBarcodePicker extends FrameLayout implements TextureView.SurfaceTextureListener, PreviewAdjustCallback {

    public static final String TORCH_MODE_OFF = "off";
    public static final String TORCH_MODE_ON = "on";

    /**
     * Set by initCamera and cleared whenever scanning starts or stops, so it is non-null only
     * while a scan session has opened the camera.
     */
    private CaptureActivityHandler handler;

    /**
     * Holds a result while no handler exists, so decodeOrStoreSavedBitmap can send it once a
     * handler is created.
     */
    private Result savedResultToShow;

    private Collection<BarcodeFormat> decodeFormats;

    private Map<DecodeHintType, ?> decodeHints;

    private String characterSet;

    private DisplayOrientationDetector displayOrientationDetector;

    private static final String TAG = "ZXingBarcodePicker";
    private String saveSuccessFrameDir;

    private AmbientLightManager ambientLightManager;

    private CameraManager cameraManager;

    /**
     * Set when the texture listener receives a surface during a scan and cleared when that surface
     * is destroyed, so one surface opens the camera only once.
     */
    private boolean hasSurface;

    /**
     * True from startScanning until stopScanning; onSurfaceTextureAvailable opens the camera only
     * while it is set.
     */
    private boolean isStartScanner = false;

    /**
     * Stays false until the first adjustPreviewDimensions call, so onSizeChanged does no preview
     * layout before real preview sizes are known.
     */
    private boolean adjustPreviewed;

    /**
     * Created lazily by whichever observer method runs first, and completed when the view
     * detaches.
     */
    private PublishSubject<List<DecodeCodeInfo>> decodeSubject;
    private static final long DEFAULT_INTENT_RESULT_DURATION_MS = 1500L;
    /**
     * A zero delay makes the preview restart immediately after each decode, so scanning keeps
     * going.
     */
    private static final long BULK_MODE_SCAN_DELAY_MS = 0L;
    private ViewfinderView viewfinderView;
    /**
     * Records the latest torch, zoom, scan area, logo and camera settings, so initCamera can
     * reapply them every time the camera is opened.
     */
    private ZXingScanSettings.Builder settingBuilder;

    /**
     * Read only when a CaptureActivityHandler is constructed.
     */
    private int[] symbologies;

    public ZXingBarcodePicker(Context context) {
        super(context);
        init();
    }

    public ZXingBarcodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZXingBarcodePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Returns the decode handler instead of the view's usual handler, so callers get null whenever
     * no scan session has opened the camera.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * Runs from every constructor. It keeps the screen on, inflates the capture layout into this
     * view, sets the eight default decode formats and posts startScan to the main looper.
     */
    protected void init() {
        keepScreenOn(getContext());
        hasSurface = false;
        ambientLightManager = new AmbientLightManager(getContext());

        // With readAgain false, the defaults from the XML are applied only if they have not
        // already been applied.
        PreferenceManager.setDefaultValues(this.getContext(), R.xml.preferences, false);

        LayoutInflater.from(getContext()).inflate(R.layout.capture, this, true);

        decodeFormats = new ArrayList<>();
        decodeFormats.add(BarcodeFormat.EAN_13);
        decodeFormats.add(BarcodeFormat.EAN_8);
        decodeFormats.add(BarcodeFormat.UPC_A);
        decodeFormats.add(BarcodeFormat.DATA_MATRIX);
        decodeFormats.add(BarcodeFormat.QR_CODE);
        decodeFormats.add(BarcodeFormat.CODE_39);
        decodeFormats.add(BarcodeFormat.CODE_128);
        decodeFormats.add(BarcodeFormat.UPC_E);

        cameraManager = new CameraManager(getContext().getApplicationContext());

        settingBuilder = new ZXingScanSettings.Builder();

        // Posting runs the scan start only after the constructor has returned, and the preview
        // view is made visible only after that.
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                startScan();
                ((TextureView) findViewById(R.id.preview_view)).setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * A context that is not an Activity makes this cast throw ClassCastException.
     */
    protected void keepScreenOn(Context context) {
        ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void clearKeepScreenOn(Context context) {
        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    public void startScan() {
        startScanning();
    }

    /**
     * 开启识别
     */
    private void startScanning() {
        // A session that is already running is torn down first, so a second start never reuses the
        // old handler or camera.
        Log.u("com.scanner", "startScanning");
        if (isStartScanner) {
            stopScanning();
        }
        // Clearing the handler makes initCamera build a new one for this session.
        handler = null;
        isStartScanner = true;
        resetStatusView();
        ambientLightManager.start(cameraManager);
        TextureView surfaceView = (TextureView) findViewById(R.id.preview_view);
        SurfaceTexture surfaceHolder = surfaceView.getSurfaceTexture();
        // The listener is attached in every case, and the camera opens right now only if the
        // texture already exists; otherwise onSurfaceTextureAvailable opens it.
        surfaceView.setSurfaceTextureListener(this);
        if (surfaceHolder != null) {
            initCamera(surfaceHolder);
        }
    }

    public void stopScan() {
        stopScanning();
    }

    private void stopScanning() {
        Log.u("com.scanner", "stopScanning");
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        isStartScanner = false;
        ambientLightManager.stop();
        // The listener is removed only when no surface is held; with a live surface it stays
        // attached, so onSurfaceTextureDestroyed can still clear hasSurface.
        if (!hasSurface) {
            TextureView surfaceView = (TextureView) findViewById(R.id.preview_view);
            surfaceView.setSurfaceTextureListener(null);
        }
        // The camera is closed last, after the handler has been stopped and cleared.
        cameraManager.closeDriver();
    }

    /**
     * Any value other than "on" (in any case) turns the torch off, and the raw string is stored so
     * initCamera applies it again on the next open.
     */
    public void setTorchMode(String torchMode) {
        if (cameraManager != null) {
            cameraManager.setTorch(TORCH_MODE_ON.equalsIgnoreCase(torchMode));
            settingBuilder.setTorchMode(torchMode);
        }
    }

    /**
     * The arguments are fractions of the screen, and the int casts truncate. For example, on a
     * 1080x1920 screen, left 0.25, top 0.25, width 0.5 and height 0.5 give a rectangle from
     * 270,480 to 810,1440.
     */
    public void setScanArea(double left, double top, double width, double height) {
        if (cameraManager != null) {
            cameraManager.setCropRatio(left, top, width, height);
            // Both sizes come from the default display, not from this view, so the rectangle is in
            // screen pixels.
            @SuppressWarnings("deprecation")
            int screenHeight = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getHeight();
            @SuppressWarnings("deprecation")
            double screenWidth = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getWidth();
            int scanLeft = (int) (screenWidth * left);
            int scanRight = (int) (screenWidth * (left + width));
            int scanTop = (int) (screenHeight * (top));
            int scanBottom = (int) (screenHeight * (top + height));
            cameraManager.setManualFramingRect(scanLeft, scanTop, scanRight, scanBottom);
            // Stored so that initCamera sets the same rectangle again whenever the camera opens.
            Rect scanArea = new Rect(scanLeft, scanTop, scanRight, scanBottom);
            settingBuilder.setScanArea(scanArea);

        }

    }

    /**
     * Stored for initCamera as well; if it was never set, initCamera applies the builder's default
     * zoom of 0.
     */
    public void setZoomScaled(double zoomScaled) {
        Log.d(TAG, "zoomScaled");
        if (cameraManager != null) {
            cameraManager.setZoomScaled(zoomScaled);
            settingBuilder.setZoomScaled(zoomScaled);
        }
    }

    public void setLogoPosition(double x, double y) {
        int[] logoPosition = new int[]{(int) x, ((int) y)};
        settingBuilder.setLogoPosition(logoPosition);
        Log.d(TAG, "method setLogoPosition not implemented");
    }


    public void setCameraType(String cameraType) {
        //前置摄像头、后置摄像头
        settingBuilder.setCameraType(cameraType);
        Log.d(TAG, "method setCameraType not implemented");
    }

    public void setSaveSuccessFrameDir(String dir) {
        saveSuccessFrameDir = dir;
    }

    public String getSaveSuccessFrameDir() {
        return saveSuccessFrameDir;
    }


    /**
     * With no handler the result is parked. Once a handler exists, a non-null result replaces the
     * parked one, whatever is present is sent as decode_succeeded, and the slot is then cleared.
     */
    private void decodeOrStoreSavedBitmap(Bitmap bitmap, Result result) {
        // Bitmap isn't used
        if (handler == null) {
            savedResultToShow = result;
        } else {
            if (result != null) {
                savedResultToShow = result;
            }
            if (savedResultToShow != null) {
                Message message = Message.obtain(handler, R.id.decode_succeeded, savedResultToShow);
                handler.sendMessage(message);
            }
            savedResultToShow = null;
        }
    }

    /**
     * 一系列处理完毕扫描后的操作
     */
    public void handleDecode(final DecodeCodeInfo decodeCodeInfo) {
        // The preview restart is scheduled before observers are notified. A result is dropped if
        // no observer method has created the subject yet or if detaching has completed it.
        restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
        if (null != decodeSubject && !decodeSubject.hasComplete()) {
            decodeSubject.onNext(Collections.singletonList(decodeCodeInfo));
        }
    }


    /**
     * 全量的扫码结果
     */
    public Observable<List<DecodeCodeInfo>> observerAllDecodeSuccess() {
        // A PublishSubject replays nothing, so results emitted before a subscription are not
        // delivered to it.
        if (decodeSubject == null) {
            decodeSubject = PublishSubject.create();
        }
        return decodeSubject;
    }

    /**
     * 只监听QR码的扫码成功结果
     */
    public Observable<List<DecodeCodeInfo>> observerQRDecodeSuccess() {
        if (decodeSubject == null) {
            decodeSubject = PublishSubject.create();
        }
        return getFilter(true);
    }

    /**
     * 只监听条码的扫码成功结果
     */
    public Observable<List<DecodeCodeInfo>> observerBarCodeDecodeSuccess() {
        if (decodeSubject == null) {
            decodeSubject = PublishSubject.create();
        }
        return getFilter(false);
    }

    /**
     * Keeps only the QR entries of each list, or only the non-QR ones, and then drops lists that
     * end up empty. For a list with one type-18 item and one of another type, the QR stream gets
     * the first and the barcode stream gets the second. blockingGet returns at once because the
     * list source is synchronous.
     */
    private Observable<List<DecodeCodeInfo>> getFilter(final boolean filterQR) {
        return decodeSubject.map(new Function<List<DecodeCodeInfo>, List<DecodeCodeInfo>>() {
            @Override
            public List<DecodeCodeInfo> apply(List<DecodeCodeInfo> decodeCodeInfos) throws Exception {
                return Observable.fromIterable(decodeCodeInfos).filter(new Predicate<DecodeCodeInfo>() {
                    @Override
                    public boolean test(DecodeCodeInfo decodeCodeInfo) throws Exception {
                        // codeType 18 为 QR 码
                        return (decodeCodeInfo.getCodeType() == 18) == filterQR;
                    }
                }).toList().blockingGet();
            }
        }).filter(new Predicate<List<DecodeCodeInfo>>() {
            @Override
            public boolean test(List<DecodeCodeInfo> decodeCodeInfos) throws Exception {
                return !decodeCodeInfos.isEmpty();
            }
        });
    }

    /**
     * Throws on a null texture and does nothing if the camera is already open. An IOException or
     * RuntimeException from opening, creating the handler or restoring settings is logged and
     * passed to openCameraFail.
     */
    private void initCamera(SurfaceTexture surfaceTexture) {
        Log.u("com.scanner", "initCamera");
        if (surfaceTexture == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            Log.u("com.scanner.error", "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            // This view is passed as the second argument, and the view implements
            // PreviewAdjustCallback.
            cameraManager.openDriver(surfaceTexture, this);

            // Creating the handler starts the preview, which can also throw a
            // RuntimeException.
            if (handler == null) {
                //该handler是用来发送消息的
                handler = new CaptureActivityHandler(this, decodeFormats, decodeHints, characterSet, cameraManager, symbologies);
            }

            // Sends any result that was parked while there was no handler.
            decodeOrStoreSavedBitmap(null, null);
            // A torch mode that was never set is null, so the call below turns the torch off.
            ZXingScanSettings settings = settingBuilder.build();
            // 恢复之前设置的扫描参数
            cameraManager.setTorch(TORCH_MODE_ON.equalsIgnoreCase(settings.getTorchMode()));
            cameraManager.setZoomScaled(settings.getZoomScaled());
            // A scan area is restored only if setScanArea has stored one.
            if (settings.getScanArea() != null) {
                cameraManager.setManualFramingRect(settings.getScanArea().left,
                        settings.getScanArea().top, settings.getScanArea().right, settings.getScanArea().bottom);
            }
        } catch (IOException e) {
            Log.u("com.scanner.error", "Unexpected error initializing camera", e);
            openCameraFail();
        } catch (RuntimeException e) {
            Log.u("com.scanner.error", "Unexpected error initializing camera", e);
            openCameraFail();
        }

    }

    /**
     * Empty hook that initCamera calls after it fails to start the camera.
     */
    protected void openCameraFail() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.u("com.scanner", "onAttachedToWindow");
        Log.d(TAG, "onAttached");
        // Orientation tracking is installed only when the view attaches in landscape (rotation 90
        // or 270); a portrait attach creates no detector.
        final int rotation = ViewCompat.getDisplay(this).getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            displayOrientationDetector = new DisplayOrientationDetector(getContext()) {

                // The value -1 means no landscape orientation has been seen yet, so the first such
                // event is only recorded.
                private int lastDisplayOrientation = -1;

                @Override
                public void onDisplayOrientationChanged(int displayOrientation, int deviceOrientation) {
                    if (displayOrientation == 90 || displayOrientation == 270) {
                        if (lastDisplayOrientation == -1) {
                            lastDisplayOrientation = displayOrientation;
                            return;
                        }
                        // Only a switch between 90 and 270 acts. For example, 90 then 270 marks
                        // the camera uninitialized and restarts scanning if it is open, while 90
                        // then 90 does nothing.
                        if (lastDisplayOrientation != displayOrientation) {
                            lastDisplayOrientation = displayOrientation;
                            cameraManager.setInitialized(false);
                            if (cameraManager.isOpen()) {
                                stopScan();
                                startScan();
                            }
                        }
                        Log.d(TAG, "onDisplayOrientationChanged,displayOrientation=" + displayOrientation + ",deviceOrientation=" + deviceOrientation);
                    }
                }
            };
            displayOrientationDetector.enable(ViewCompat.getDisplay(this));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged");
        // After the first adjustment, every size change fits the preview again using the camera's
        // current preview size; this is skipped while that size is unknown.
        if (adjustPreviewed) {
            Camera.Size previewSize = cameraManager.getPreviewSize();
            if (previewSize == null) {
                Log.d(TAG, "onSizeChanged0,w=" + w + ",h=" + h + ",oldw=" + oldw + ",oldh=" + oldh);
                return;
            }
            adjustPreviewDimensions(previewSize.width, previewSize.height);
            Log.d(TAG, "onSizeChanged1,w=" + w + ",h=" + h + ",oldw=" + oldw + ",oldh=" + oldh);
        }
    }

    @Override
    public void adjustPreviewDimensions(int previewWidthBs, int previewHeightBs) {
        // Returning on zero sizes also keeps the divisions below from dividing by zero.
        if (previewWidthBs == 0 || previewHeightBs == 0) {
            return;
        }
        int previewWidth = previewWidthBs;
        int previewHeight = previewHeightBs;
        // On these two models the width and height are exchanged before any further handling.
        if ("Glass 2 (OEM)".equals(Build.MODEL)) {
            previewWidth = previewHeightBs;
            previewHeight = previewWidthBs;
        }

        if ("S1000".equals(Build.MODEL)) {
            previewWidth = previewHeightBs;
            previewHeight = previewWidthBs;
        }

        View previewView = findViewById(R.id.preview_view);
        final int width = getWidth();
        final int height = getHeight();
        Point point = SbSystemUtils.getDisplaySize(getContext());
        // On a display taller than it is wide, the preview's width and height are swapped.
        if (point.y > point.x) {
            int swap = previewWidth;
            previewWidth = previewHeight;
            previewHeight = swap;
        }
        //maintain the ratio
        int resultWidth;
        int resultHeight;
        // The preview is scaled to cover the whole view. The side with the larger scale fills the
        // view, the other side overflows and is rounded down to a multiple of 8, and the offset
        // centres it. Example: a 1080x2160 view with a 720x1280 preview gives 1.5 < 1.6875, so the
        // width is 720*2160/1280 = 1215, rounded down to 1208, and offsetX is -64.
        if (width / ((float) previewWidth) < height / ((float) previewHeight)) {
            resultWidth = previewWidth * height / previewHeight;
            resultWidth = resultWidth - resultWidth % 8;
            resultHeight = height;
        } else {
            resultHeight = previewHeight * width / previewWidth;
            resultHeight = resultHeight - resultHeight % 8;
            resultWidth = width;
        }
        int offsetX = (width - resultWidth) / 2;
        int offsetY = (height - resultHeight) / 2;

        Log.d(TAG, "adjustPreviewDimensions,horizontalMargin=" + offsetX + ",verticalMargin=" + offsetY);
        previewView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        // The preview is measured at this view's size but laid out at the computed rectangle,
        // which can reach beyond this view's bounds.
        previewView.layout(offsetX, offsetY, offsetX + resultWidth, offsetY + resultHeight);
        getViewTreeObserver().dispatchOnGlobalLayout();
        adjustPreviewed = true;
    }

    /**
     * A restart is scheduled only if a handler exists; with one, restart_preview is sent after
     * delayMS.
     */
    public void restartPreviewAfterDelay(long delayMS) {
        if (null != handler) {
            handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
        resetStatusView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.u("com.scanner", "onDetachedFromWindow");
        clearKeepScreenOn(getContext());
        if (displayOrientationDetector != null) {
            displayOrientationDetector.disable();
        }
        // Stops the handler and closes the camera before the result stream is completed.
        stopScan();
        if (decodeSubject != null) {
            // The subject stays assigned after completion, so any observer method called later
            // returns a stream that only completes.
            decodeSubject.onComplete();
        }
    }

    private void resetStatusView() {

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.u("com.scanner", "onSurfaceTextureAvailable");
        if (surfaceTexture == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // The camera opens only for the first surface received during an active scan; hasSurface
        // blocks further calls until that surface is destroyed.
        if (!hasSurface && isStartScanner) {
            hasSurface = true;
            initCamera(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.e(TAG, "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.e(TAG, "onSurfaceTextureDestroyed");
        hasSurface = false;
        // Returning false means the TextureView does not release the SurfaceTexture itself.
        // Clearing hasSurface lets the next surface that arrives open the camera again.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * The array takes effect only when initCamera next creates a handler.
     */
    public void setEnabledSymbology(int[] decodableSymbologies) {
        symbologies = decodableSymbologies;
    }
}
