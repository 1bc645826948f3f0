/*
 * Runs on the main looper and owns a decode HandlerThread with its DecodeHandler. requestFrame
 * asks the CameraManager for one frame for the decode thread. The decode thread answers with
 * decode_failed, which leads to another request, or decode_succeeded, which hands the code to the
 * picker and pauses until restart_preview. quitSynchronously ends the loop.
 */
package com.zxing;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.evsafen.sdk.lib.R;
import com.syletix.DecodeCodeInfo;
import com.zxing.camera.CameraManager;

import java.util.Collection;
import java.util.Map;

/**
 * Runs one scan session of a picker on the main thread: starts the preview, asks the camera for a
 * frame at a time for the decode thread, and gives what decodes to the picker.
 */
public final class CaptureActivityHandler extends Handler {

    private final ZXingBarcodePicker picker;
    private final CameraManager cameraManager;
    private final HandlerThread decodeThread;
    private final DecodeHandler decodeHandler;
    /**
     * True from a frame request until a success. restart_preview requests a frame only when this
     * is false, so a second request never overlaps one still under way.
     */
    private boolean waitingForFrame;
    private boolean quit;

    public CaptureActivityHandler(ZXingBarcodePicker picker, Collection<BarcodeFormat> decodeFormats,
                                  Map<DecodeHintType, ?> baseHints, String characterSet,
                                  CameraManager cameraManager, int[] symbologies) {
        // Fixed to the main looper whatever thread builds it, so the picker always gets results on
        // the main thread.
        super(Looper.getMainLooper());
        this.picker = picker;
        this.cameraManager = cameraManager;
        decodeThread = new HandlerThread("ZXingDecode");
        decodeThread.start();
        decodeHandler = new DecodeHandler(decodeThread.getLooper(), this, picker, cameraManager,
                DecodeHandler.createReader(decodeFormats, baseHints, characterSet, symbologies));
        cameraManager.startPreview();
        requestFrame();
    }

    @Override
    public void handleMessage(Message message) {
        if (quit) {
            return;
        }
        if (message.what == R.id.restart_preview) {
            if (!waitingForFrame) {
                requestFrame();
            }
        } else if (message.what == R.id.decode_succeeded) {
            waitingForFrame = false;
            Object decoded = message.obj;
            // A raw zxing Result is also accepted and converted with no crop offset, so its points
            // keep the coordinates they came with.
            picker.handleDecode(decoded instanceof Result
                    ? DecodeHandler.toCodeInfo((Result) decoded, 0, 0) : (DecodeCodeInfo) decoded);
        } else if (message.what == R.id.decode_failed) {
            // A failed frame leads straight to the next request, so decoding runs frame after
            // frame until one succeeds.
            requestFrame();
        }
    }

    private void requestFrame() {
        waitingForFrame = true;
        cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
    }

    /**
     * Stops the preview and the decode thread; frames and results still under way are dropped.
     */
    public void quitSynchronously() {
        // Set first, so a result that arrives while the thread winds down is ignored instead of
        // reaching the picker.
        quit = true;
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            // Waits up to 500 ms for the decode thread to finish its frame; an interrupt just ends
            // the wait.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
        removeMessages(R.id.restart_preview);
    }
}
