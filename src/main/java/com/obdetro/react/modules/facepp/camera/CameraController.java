package com.obdetro.react.modules.facepp.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;

/**
 * The camera of a face view: the front camera when there is one, at the preview size nearest to
 * 640 x 480; every preview frame goes to the frame callback.
 */
public class CameraController {

    private static final String TAG = "CameraController";

    /**
     * Told the size, in view pixels, that shows the whole preview across the given width.
     */
    public interface PreviewSizeListener {
        void onPreviewSizeReady(CameraController controller, int width, int height);
    }

    private final Context context;
    private final Camera.PreviewCallback frameCallback;
    private final PreviewSizeListener sizeListener;
    private Camera camera;
    private boolean front;
    private int frameRotation;

    public CameraController(Context context, Camera.PreviewCallback frameCallback, PreviewSizeListener sizeListener) {
        this.context = context;
        this.frameCallback = frameCallback;
        this.sizeListener = sizeListener;
    }

    /**
     * false when no camera could be opened.
     */
    public boolean open(int viewWidth) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // The first camera is taken, then any front camera in its place; with several front
            // cameras, the last one wins. With a back camera at 0 and a front camera at 1, id is
            // 1.
            if (id < 0 || info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
            }
        }
        try {
            if (id < 0) {
                return false;
            }
            Camera.getCameraInfo(id, info);
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            Log.e(TAG, "open", e);
            return false;
        }
        front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // getRotation returns 0 to 3, so degrees is 0, 90, 180 or 270.
        int degrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        // Front camera with orientation 270 and display at 90: (270 + 90) % 360 = 0. Back camera
        // with orientation 90 and display at 0: 90. The + 360 keeps the result non-negative.
        frameRotation = front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        // The front camera's picture is shown mirrored, which turns it the other way.
        camera.setDisplayOrientation(front ? (360 - frameRotation) % 360 : frameRotation);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Nearest in pixel count to 307200. 640 x 360 (off by 76800) beats 800 x 600 (off by
            // 172800). On a tie the earlier size stays.
            if (best == null || Math.abs(size.width * size.height - 640 * 480) < Math.abs(best.width * best.height - 640 * 480)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
        }
        // With no supported sizes listed, the camera's default size is used.
        Camera.Size size = getPreviewSize();
        boolean turned = frameRotation % 180 != 0;
        int shownWidth = turned ? size.height : size.width;
        int shownHeight = turned ? size.width : size.height;
        // A 640 x 480 preview turned 90 degrees shows 480 wide and 640 high; across 1080 px that
        // is 1080 x 1440. Integer division rounds down.
        sizeListener.onPreviewSizeReady(this, viewWidth, viewWidth * shownHeight / shownWidth);
        return true;
    }

    public void startPreview(SurfaceTexture surfaceTexture) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            Log.e(TAG, "startPreview", e);
            return;
        }
        camera.setPreviewCallback(frameCallback);
        camera.startPreview();
    }

    public void stopPreview() {
        if (camera != null) {
            // The callback is cleared first, so no frame arrives once the preview has stopped.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void close() {
        if (camera != null) {
            stopPreview();
            camera.release();
            // Cleared so that a repeated close, stopPreview or startPreview does nothing.
            camera = null;
        }
    }

    /**
     * Only while open; camera is null before open succeeds and after close.
     */
    public Camera.Size getPreviewSize() {
        return camera.getParameters().getPreviewSize();
    }

    /**
     * Degrees the frames must turn clockwise to stand upright (before mirroring, for the front
     * camera).
     */
    public int getFrameRotation() {
        return frameRotation;
    }

    public boolean isFront() {
        return front;
    }
}
