/*
 * Joins a camera, a face tracker and React events in one view. startDetect builds the tracker and
 * then the camera controller, which feeds every preview frame to onPreviewFrame. The tracker
 * answers through onDetect, which stores the latest faces and image, redraws the outlines if they
 * are on, and may send them to JS. pickImage crops from that stored pair on the executor, and
 * stopDetect closes the camera, then the tracker. A host pause stops detection, and a host resume
 * restarts it only if that pause stopped it.
 */
package com.obdetro.react.modules.facepp.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obdetro.react.modules.facepp.FacePPInitializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import megvii.megfaceandroid.MegfaceCompleteTracker;
import megvii.megfaceandroid.MegfaceException;
import megvii.megfaceandroid.MegfaceFace;
import megvii.megfaceandroid.types.CameraImage;
import megvii.megfaceandroid.util.MegfaceUtil;

/**
 * The camera picture of a "RNXFaceDistinguishView" with the faces the tracker finds in it: they
 * go to JS as "topFaceDistinguished" (at most once per distinguishTimeInterval ms), can be
 * outlined, and each can be picked as a JPEG.
 */
public class FaceCameraView extends FrameLayout implements LifecycleEventListener, Camera.PreviewCallback,
        MegfaceCompleteTracker.MegfaceTrackerListener {

    private static final String TAG = "FaceCameraView";

    private final ThemedReactContext reactContext;
    private final ExecutorService executorService;
    private final CameraPreview preview;
    private final Paint rectPaint = new Paint();
    /**
     * Made anew by each startDetect and cleared by stopDetect; null while not detecting.
     */
    private CameraController controller;
    private MegfaceCompleteTracker tracker;
    /**
     * Stops startDetect from building a second tracker and camera. It is set even when no camera
     * opened, so a later startDetect does nothing until stopDetect runs.
     */
    private boolean detecting;
    /**
     * Set only when a host pause stopped running detection, so resume never starts detection that
     * was not running at the pause.
     */
    private boolean pausedByHost;
    private boolean showFaceDetectRect;
    private int distinguishTimeInterval;
    private long lastSentTime;
    /**
     * onDetect writes this pair, and it is kept after detection stops. pickImage and dispatchDraw
     * read each field once into a local.
     */
    private List<MegfaceFace> faces = Collections.emptyList();
    private CameraImage faceImage;

    public FaceCameraView(ThemedReactContext reactContext, ExecutorService executorService) {
        super(reactContext);
        this.reactContext = reactContext;
        this.executorService = executorService;
        preview = new CameraPreview(reactContext);
        addView(preview);
        rectPaint.setColor(Color.GREEN);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(3);
        setWillNotDraw(false);
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public void startDetect() {
        if (detecting) {
            return;
        }
        try {
            // The tracker is made before the camera, so frames never arrive without one. If the
            // model fails to load, nothing is opened and detection stays off.
            tracker = new MegfaceCompleteTracker(getContext(), FacePPInitializer.TRACKER_MODEL, this, 1);
        } catch (MegfaceException e) {
            Log.e(TAG, "startDetect: " + e.getMessage());
            return;
        }
        tracker.start();
        // preview is the size listener, so it learns the shown size of the camera picture when the
        // camera opens.
        controller = new CameraController(getContext(), this, preview);
        // Before layout getWidth is 0, so the screen width is used instead. On a 1080 px screen
        // with a 640 x 480 preview turned 90 degrees, the preview is sized 1080 x 1440.
        if (!controller.open(getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels)) {
            Log.e(TAG, "startDetect: no camera");
        }
        detecting = true;
    }

    public void stopDetect() {
        // Cleared first, so the next startDetect builds everything anew. The camera is closed
        // before the tracker so that no frame reaches a closed tracker.
        detecting = false;
        if (controller != null) {
            controller.close();
            controller = null;
        }
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
    }

    public void setShowFaceDetectRect(boolean show) {
        showFaceDetectRect = show;
        invalidate();
    }

    public void setDistinguishTimeInterval(int interval) {
        distinguishTimeInterval = interval;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames the tracker cannot take, as canOffer reports, are skipped.
        if (tracker != null && controller != null && tracker.canOffer()) {
            Camera.Size size = controller.getPreviewSize();
            // Each frame carries the controller's preview size, clockwise rotation and front flag
            // along with its bytes.
            tracker.track(new CameraImage(data, size.width, size.height, controller.getFrameRotation(), controller.isFront()));
        }
    }

    @Override
    public void onDetect(List<MegfaceFace> trackRes, CameraImage finalImage, CameraImage originImage) {
        // Stored even when empty, so pickImage and the outlines follow the latest result,
        // including one with no faces.
        faces = trackRes;
        faceImage = finalImage;
        if (showFaceDetectRect) {
            invalidate();
        }
        long now = SystemClock.elapsedRealtime();
        // With an interval of 500, results at 0, 300 and 600 ms are sent at 0 and 600. Empty
        // results are never sent and do not reset the clock, and an interval of 0 sends every
        // non-empty result.
        if (trackRes.isEmpty() || now - lastSentTime < distinguishTimeInterval) {
            return;
        }
        lastSentTime = now;
        WritableArray list = Arguments.createArray();
        for (MegfaceFace face : trackRes) {
            WritableMap item = Arguments.createMap();
            item.putDouble("trackId", face.trackID);
            item.putInt("left", face.rect.left);
            item.putInt("top", face.rect.top);
            // Width and height come from the rect's edges, e.g. left 100 and right 260 give 160;
            // they are in the tracked image's pixels, whose size the event also carries.
            item.putInt("width", face.rect.right - face.rect.left);
            item.putInt("height", face.rect.bottom - face.rect.top);
            // The pose keys are left out when the tracker gave no pose.
            if (face.pose != null) {
                item.putDouble("roll", face.pose.roll);
                item.putDouble("pitch", face.pose.pitch);
                item.putDouble("yaw", face.pose.yaw);
            }
            list.pushMap(item);
        }
        WritableMap event = Arguments.createMap();
        event.putArray("faces", list);
        event.putInt("imageWidth", finalImage.width);
        event.putInt("imageHeight", finalImage.height);
        // Sent to this view's React tag, so the JS component that rendered this view receives it.
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topFaceDistinguished", event);
    }

    /**
     * The face at index among the last found, with a margin, as a JPEG: a file path when
     * saveFile, else Base64.
     */
    public void pickImage(final int index, final boolean saveFile, final Promise promise) {
        // Copied now, so the crop uses the faces and image of this moment even if onDetect
        // replaces them before the task runs.
        final List<MegfaceFace> found = faces;
        final CameraImage image = faceImage;
        if (image == null || index < 0 || index >= found.size()) {
            promise.reject("-1", "no face at " + index);
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // 0.5f is the margin passed for around the face box; the crop's bytes are then
                // compressed as NV21 at JPEG quality 90.
                CameraImage crop = MegfaceUtil.cropFaceScaled(found.get(index), image, 0.5f);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                new YuvImage(crop.data, ImageFormat.NV21, crop.width, crop.height, null)
                        .compressToJpeg(new Rect(0, 0, crop.width, crop.height), 90, jpeg);
                if (!saveFile) {
                    promise.resolve(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
                    return;
                }
                File file = new File(getContext().getCacheDir(), "face_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    jpeg.writeTo(out);
                    // Resolved only after the write has finished; a failed write rejects with "-2"
                    // instead.
                    promise.resolve(file.getAbsolutePath());
                } catch (IOException e) {
                    promise.reject("-2", e.getMessage());
                }
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        CameraImage image = faceImage;
        // Nothing is drawn while outlines are off or before the first result; an image width of 0
        // is left out because the scale divides by it.
        if (!showFaceDetectRect || image == null || image.width == 0) {
            return;
        }
        // Face rects are in image pixels; scale maps them onto the preview, e.g. a 480 px image on
        // a 1080 px preview gives 2.25.
        float scale = (float) preview.getWidth() / image.width;
        for (MegfaceFace face : faces) {
            // For a mirrored image, left and right flip around the image width: at width 480, a
            // rect from 100 to 200 is drawn from 280 to 380.
            float left = image.mirror ? image.width - face.rect.right : face.rect.left;
            float right = image.mirror ? image.width - face.rect.left : face.rect.right;
            canvas.drawRect(left * scale, face.rect.top * scale, right * scale, face.rect.bottom * scale, rectPaint);
        }
    }

    @Override
    public void onHostResume() {
        if (pausedByHost) {
            pausedByHost = false;
            startDetect();
        }
    }

    @Override
    public void onHostPause() {
        // Only running detection is stopped and flagged, so resume restarts just what this pause
        // closed.
        if (detecting) {
            pausedByHost = true;
            stopDetect();
        }
    }

    @Override
    public void onHostDestroy() {
        stopDetect();
    }
}
