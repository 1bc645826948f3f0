// Stand-in for the Belritra SDK's picker engine: runs the camera (com.zxing.camera.CameraManager) and hands each frame to the wscan decoder (com.zxing.DecodeHandler, on zxing) for the mix listener.
package com.belritra.barcodepicker.internal;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.TextureView;

import com.belritra.barcodepicker.OnScanListener;
import com.belritra.barcodepicker.ScanSettings;
import com.evsafen.wscan.MixProcessFrameListener;
import com.google.zxing.MultiFormatReader;
import com.syletix.DecodeCodeInfo;
import com.zxing.DecodeHandler;
import com.zxing.PreviewAdjustCallback;
import com.zxing.camera.CameraManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * start marks scanning and opens the camera at once if the preview surface exists, or later in
 * onSurfaceTextureAvailable; open starts a frame thread and asks for one preview frame, and
 * handleMessage decodes it, optionally saves it, hands it to the mix listener and asks for the
 * next while scanning, so one frame is in flight at a time. stop closes the camera and quits the
 * thread. The OnScanListener is stored but never called, and of the settings only the relative
 * zoom is read.
 */
public final class BarcodePickerInternal implements TextureView.SurfaceTextureListener, PreviewAdjustCallback, Handler.Callback {
    private static final String TAG = "BelritraScanner";
    private static final int FRAME = 1;

    private final TextureView preview;
    private final CameraManager cameraManager;
    private final MultiFormatReader reader = DecodeHandler.createReader(null, null, null, null);
    private ErrorIndicator mErrorIndicator;
    private ScanSettings settings = ScanSettings.create();
    private OnScanListener onScanListener;
    private volatile MixProcessFrameListener mixListener;
    private volatile String saveDir;
    private volatile boolean scanning;
    private boolean torch;
    private HandlerThread frameThread;
    private Handler frameHandler;

    public BarcodePickerInternal(Context context, TextureView preview) {
        this.preview = preview;
        cameraManager = new CameraManager(context.getApplicationContext());
        mErrorIndicator = new ErrorIndicator(context);
    }

    public void refuseLicence(String appKey) {
        mErrorIndicator.showLicenceRefused(appKey);
    }

    public void start() {
        scanning = true;
        preview.setSurfaceTextureListener(this);
        if (preview.getSurfaceTexture() != null) {
            open(preview.getSurfaceTexture());
        }
    }

    public void stop() {
        scanning = false;
        cameraManager.closeDriver();
        if (frameThread != null) {
            frameThread.quit();
            frameThread = null;
        }
    }

    public void applyScanSettings(ScanSettings scanSettings) {
        settings = scanSettings;
        cameraManager.setZoomScaled(settings.getRelativeZoom());
    }

    public void setOnScanListener(OnScanListener listener) {
        onScanListener = listener;
    }

    public void setTorch(boolean on) {
        torch = on;
        cameraManager.setTorch(on);
    }

    public void setMixProcessFrameListener(MixProcessFrameListener listener, String dir) {
        mixListener = listener;
        saveDir = dir;
    }

    private void open(SurfaceTexture surfaceTexture) {
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceTexture, this);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "camera", e);
            cameraManager.closeDriver();
            mErrorIndicator.showNoCameraAccess();
            return;
        }
        cameraManager.setTorch(torch);
        cameraManager.setZoomScaled(settings.getRelativeZoom());
        frameThread = new HandlerThread("BelritraFrames");
        frameThread.start();
        frameHandler = new Handler(frameThread.getLooper(), this);
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(frameHandler, FRAME);
    }

    /**
     * One frame: the Belritra recognizer finds nothing without a licence, so the codes are those
     * of the wscan decoder (source SOURCE_WSCAN).
     */
    @Override
    public boolean handleMessage(Message message) {
        byte[] data = (byte[]) message.obj;
        MixProcessFrameListener listener = mixListener;
        String dir = saveDir;
        if (listener != null) {
            LinkedHashSet<DecodeCodeInfo> infos = new LinkedHashSet<>();
            DecodeCodeInfo info = DecodeHandler.decode(reader, data, message.arg1, message.arg2,
                    cameraManager.getDisplayOrientation(), null);
            if (info != null) {
                infos.add(info);
            }
            String saved = null;
            // Kept as it came (NV21), named by its time in milliseconds, as the video capture reads it.
            if (dir != null) {
                File file = new File(dir, String.valueOf(System.currentTimeMillis()));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                    saved = file.getAbsolutePath();
                } catch (IOException e) {
                    Log.w(TAG, "frame not saved", e);
                }
            }
            listener.onMixProcessFrame(data, message.arg1, message.arg2, infos, saved);
        }
        if (scanning) {
            cameraManager.requestPreviewFrame(frameHandler, FRAME);
        }
        return true;
    }

    @Override
    public void adjustPreviewDimensions(int previewWidth, int previewHeight) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (scanning) {
            open(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
