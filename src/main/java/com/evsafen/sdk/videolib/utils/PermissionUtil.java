/*
 * Probes camera and microphone access by actually opening the hardware and then releasing it,
 * rather than by querying granted permissions. Any exception along the way is read as no access.
 * Both checks run synchronously and briefly hold the device, so they also return false when the
 * device cannot be opened for other reasons.
 */
package com.evsafen.sdk.videolib.utils;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

public class PermissionUtil {

    /**
     * Opens camera id 0. For one manufacturer it also applies the current parameters and starts
     * and stops a preview.
     */
    public static boolean hasCameraPermission() {
        boolean result = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open(0);
            result = mCamera != null;
            // Meizu 机型额外做一次预览来确认权限
            if (Build.MANUFACTURER.equals("Meizu")) {
                mCamera.setParameters(mCamera.getParameters());
                mCamera.startPreview();
                mCamera.stopPreview();
            }
        } catch (Exception e) {
            result = false;
        } finally {
            // Releasing in finally frees the camera on both the success and the failure paths.
            if (mCamera != null) {
                mCamera.release();
            }
        }
        return result;
    }

    public static boolean hasAudioPermission() {
        try {
            // Probes with 44.1 kHz stereo 16-bit PCM at the minimum buffer size.
            int bufferSize = AudioRecord.getMinBufferSize(44100,
                                                          AudioFormat.CHANNEL_IN_STEREO,
                                                          AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                                             AudioFormat.CHANNEL_IN_STEREO,
                                             AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            ar.startRecording();
            // Starting may fail without throwing, so the recording state, not the absence of an
            // exception, decides the result.
            if (ar.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                ar.release();
                return false;
            }
            ar.stop();
            ar.release();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
