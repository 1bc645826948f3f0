/*
 * A picker opens the camera with openDriver, starts and stops the preview, and asks for frames one
 * at a time with requestPreviewFrame; closeDriver releases it. Orientation and preview size are
 * worked out on the first open and kept until setInitialized(false). Every public method is
 * synchronized on the instance, so the decode thread reads orientation and crop ratio consistently
 * with what the main thread set.
 */
package com.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.view.WindowManager;

import com.evsafen.sdk.utils.Log;
import com.zxing.PreviewAdjustCallback;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera for a picker: opens it onto the picker's texture, picks the preview size
 * and display orientation, sets torch and zoom, and hands single preview frames to the decoder.
 */
public final class CameraManager {

    private static final String TAG = "CameraManager";

    private final Context context;
    private Camera camera;
    private int cameraId;
    private boolean initialized;
    private boolean previewing;
    private int displayOrientation;
    /**
     * Null when no supported size fits the screen; the camera then keeps its own preview size.
     */
    private Camera.Size bestPreviewSize;
    /**
     * The area to decode as fractions of the picture the user sees: left, top, width, height.
     */
    private double[] cropRatio;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void openDriver(SurfaceTexture surfaceTexture, PreviewAdjustCallback callback) throws IOException {
        // An open camera is reused, so calling again only rebinds the texture and reapplies the
        // settings.
        if (camera == null) {
            cameraId = findBackCamera();
            camera = Camera.open(cameraId);
            if (camera == null) {
                throw new IOException("Camera " + cameraId + " could not be opened");
            }
        }
        // The texture is set on every open, before any preview starts, so a new texture replaces
        // the old one.
        camera.setPreviewTexture(surfaceTexture);
        if (!initialized) {
            initialized = true;
            workOutSettings();
        }
        applySettings();
        Camera.Size size = getPreviewSize();
        // The callback gets the size the camera actually uses, which is the camera's default when
        // no size was picked.
        callback.adjustPreviewDimensions(size.width, size.height);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // The preview stops before release, which clears the one-shot callback. initialized
            // stays true, so a later open reuses the old settings.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * A false value makes the next open work out orientation and preview size again, e.g. after
     * the display turned.
     */
    public synchronized void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the callback drops a frame request not yet served, so no frame reaches the
            // decoder after the stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as a message: what, arg1 width, arg2 height,
     * obj the NV21 bytes.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        // Without an open, previewing camera nothing is requested and no message is ever sent to
        // the handler.
        if (camera != null && previewing) {
            // A one-shot callback fires for a single frame and replaces any earlier one, so at
            // most one frame is in flight.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera frameCamera) {
                    Camera.Size size = frameCamera.getParameters().getPreviewSize();
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    public synchronized Camera.Size getPreviewSize() {
        return camera == null ? null : camera.getParameters().getPreviewSize();
    }

    /**
     * Degrees the frames must turn clockwise to stand as the user sees them.
     */
    public synchronized int getDisplayOrientation() {
        return displayOrientation;
    }

    public synchronized double[] getCropRatio() {
        return cropRatio;
    }

    public synchronized void setCropRatio(double left, double top, double width, double height) {
        // Values are stored as given, with no clamping here.
        cropRatio = new double[]{left, top, width, height};
    }

    /**
     * The same area as setCropRatio, in screen pixels.
     */
    public synchronized void setManualFramingRect(int left, int top, int right, int bottom) {
        Point screen = getScreenSize();
        // For example, on a 1080x1920 screen the rect (108, 480, 972, 1056) gives left 0.1, top
        // 0.25, width 0.8 and height 0.3.
        setCropRatio((double) left / screen.x, (double) top / screen.y,
                (double) (right - left) / screen.x, (double) (bottom - top) / screen.y);
    }

    public synchronized void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        // A device that lacks the mode, or reports no flash modes at all, gets no change and no
        // error.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * 0 is no zoom, 1 the camera's largest.
     */
    public synchronized void setZoomScaled(double zoomScaled) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            // Input is clamped to 0..1 and mapped to the camera's zoom steps: with a maximum of
            // 60, 0.5 gives step 30 and 1.7 gives 60.
            double scaled = Math.max(0, Math.min(1, zoomScaled));
            parameters.setZoom((int) Math.round(scaled * parameters.getMaxZoom()));
            camera.setParameters(parameters);
        }
    }

    private static int findBackCamera() throws IOException {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            throw new IOException("No camera");
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // When there are cameras but none faces back, camera 0 is used whatever way it faces.
        return 0;
    }

    /**
     * Orientation and preview size for this camera and display, kept for each later open.
     */
    private void workOutSettings() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera's picture is mirrored, so the sum is turned back the other way:
            // sensor 270 at rotation 0 gives 90.
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Back camera: a sensor mounted at 90 gives 90 with the display at rotation 0, and 0
            // in landscape at 90.
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        // Chosen once from the sizes the camera supports; applySettings sets it on every open.
        bestPreviewSize = pickPreviewSize(camera.getParameters().getSupportedPreviewSizes());
    }

    private void applySettings() {
        camera.setDisplayOrientation(displayOrientation);
        Camera.Parameters parameters = camera.getParameters();
        if (bestPreviewSize != null) {
            parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        Log.d(TAG, "displayOrientation=" + displayOrientation + ", preview=" + getPreviewSize().width + "x" + getPreviewSize().height);
    }

    /**
     * The largest size that has no more pixels than the screen.
     */
    private Camera.Size pickPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        Point screen = getScreenSize();
        // Pixel counts use long so large sizes can't overflow int. A 1080x1920 screen allows
        // 2,073,600 pixels, so 1920x1080 qualifies and beats 1280x720.
        long limit = (long) screen.x * screen.y;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            long pixels = (long) size.width * size.height;
            if (pixels <= limit && (best == null || pixels > (long) best.width * best.height)) {
                best = size;
            }
        }
        return best;
    }

    private Point getScreenSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    private WindowManager getWindowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
