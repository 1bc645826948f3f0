/*
 * Records an mp4 with audio through the legacy Camera API and MediaRecorder while the camera
 * previews on a VideoView's surface. setSurfaceView must come first: it stores the context, view,
 * limit and callback and registers for surface events, which open the camera when the surface
 * appears and stop any recording and free the camera when it goes. A non-null recorder marks a
 * running recording, and it is stored only after start succeeds. Every stop path goes through
 * stop, which measures the running time without pauses before reporting or deleting the file.
 */
package com.obdetro.react.modules.videorecorder;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.videolib.model.VideoConstants;

import java.io.File;

/**
 * Records video from the camera into an mp4, previewed on a VideoView's surface. Results and
 * failures go to the IVideoRecordCallback: onRecordStop(path, duration in ms, silence) and
 * onRecordError(code, message).
 */
public class RecordManager implements SurfaceHolder.Callback {
    private static final String TAG = "RecordManager";
    /** The camera can't be opened or configured. */
    public static final int ERROR_CAMERA = 2001;
    /** The recorder failed to start or to stop (a recording too short to hold a frame). */
    public static final int ERROR_RECORD = 2002;

    private Context mContext;
    private VideoView mVideoView;
    /**
     * Passed to MediaRecorder.setMaxDuration, in milliseconds; reaching it stops and saves the
     * recording.
     */
    private int mMaxDuration;
    private IVideoRecordCallback mCallback;

    private Camera mCamera;
    private boolean mFrontCamera;
    private boolean mTorchOn;
    private MediaRecorder mMediaRecorder;
    private String mVideoPath;
    private int mWidth = VideoConstants.RECORD_WITH;
    private int mHeight = VideoConstants.RECORD_HEIGHT;
    private int mBitRate = VideoConstants.ENCODING_BIT_RATE;
    /**
     * Elapsed-realtime values, so wall-clock changes do not affect the duration. mPauseStart is 0
     * when not paused and otherwise the start of the current pause; mPausedTime sums the finished
     * pauses.
     */
    private long mStartTime;
    private long mPausedTime;
    private long mPauseStart;

    public void setSurfaceView(Context context, VideoView videoView, int maxDuration, IVideoRecordCallback callback) {
        mContext = context;
        mVideoView = videoView;
        mMaxDuration = maxDuration;
        mCallback = callback;
        videoView.getHolder().addCallback(this);
    }

    public boolean isRecording() {
        return mMediaRecorder != null;
    }

    public boolean isFrontCamera() {
        return mFrontCamera;
    }

    public void setRecordWidth(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setEncodingBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    public void turnLight(boolean on) {
        mTorchOn = on;
        applyTorch();
    }

    public void switchCamera() {
        // While recording, the recorder holds the camera, so the switch is ignored.
        if (isRecording()) {
            return;
        }
        mFrontCamera = !mFrontCamera;
        releaseCamera();
        openCamera();
    }

    public void startRecording() {
        // openCamera returns true at once when a camera is already open; when it fails, it has
        // already reported ERROR_CAMERA.
        if (isRecording() || !openCamera()) {
            return;
        }
        File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) {
            dir = new File(mContext.getCacheDir(), "video");
        }
        dir.mkdirs();
        mVideoPath = new File(dir, "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        MediaRecorder recorder = new MediaRecorder();
        try {
            // The camera must be unlocked before MediaRecorder can take it; the catch below locks
            // it again so the preview can use it.
            mCamera.unlock();
            recorder.setCamera(mCamera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoSize(mWidth, mHeight);
            recorder.setVideoEncodingBitRate(mBitRate);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The back camera gets 90 and the front camera 270, to go with the portrait preview
            // set in openCamera.
            recorder.setOrientationHint(mFrontCamera ? 270 : 90);
            recorder.setOutputFile(mVideoPath);
            recorder.setMaxDuration(mMaxDuration);
            recorder.setPreviewDisplay(mVideoView.getHolder().getSurface());
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        // Reaching the limit counts as a normal stop: the file is kept and
                        // reported through onRecordStop.
                        stopRecord(true);
                    }
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "start recording", e);
            recorder.release();
            mCamera.lock();
            new File(mVideoPath).delete();
            mCallback.onRecordError(ERROR_RECORD, "start recording failed: " + e.getMessage());
            return;
        }
        // Set only after start succeeded, so isRecording stays false when any step above throws.
        mMediaRecorder = recorder;
        mStartTime = SystemClock.elapsedRealtime();
        mPausedTime = 0;
        mPauseStart = 0;
    }

    /**
     * Stops the recording; a saved one is reported through onRecordStop, one not saved is deleted.
     */
    public void stopRecord(boolean save) {
        stop(save, false);
    }

    /** Stops the recording and reports it as silent (nobody asked for it). */
    public void stopRecordSilence() {
        stop(true, true);
    }

    private void stop(boolean save, boolean silence) {
        MediaRecorder recorder = mMediaRecorder;
        if (recorder == null) {
            return;
        }
        // Cleared first, so a second stop from the duration listener or from surface teardown
        // finds null and returns.
        mMediaRecorder = null;
        long now = SystemClock.elapsedRealtime();
        // Example: started at 10000, earlier pauses total 2000, paused again at 15000 and stopped
        // at 16000 gives 16000 - 10000 - 2000 - 1000 = 3000 ms.
        int duration = (int) (now - mStartTime - mPausedTime - (mPauseStart > 0 ? now - mPauseStart : 0));
        try {
            // MediaRecorder.stop throws when no valid data was captured; the file is then deleted
            // and ERROR_RECORD is reported instead of onRecordStop.
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stop recording", e);
            new File(mVideoPath).delete();
            mCallback.onRecordError(ERROR_RECORD, "stop recording failed: " + e.getMessage());
            return;
        } finally {
            // Runs on the error path too, so the recorder is freed and the camera relocked for
            // preview either way.
            recorder.release();
            if (mCamera != null) {
                mCamera.lock();
            }
        }
        if (save) {
            mCallback.onRecordStop(mVideoPath, duration, silence);
        } else {
            new File(mVideoPath).delete();
        }
    }

    public void onPause() {
        // MediaRecorder.pause exists only from Android N, so on older versions recording
        // continues; the mPauseStart == 0 check stops a second pause from moving the pause start.
        if (mMediaRecorder != null && mPauseStart == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mMediaRecorder.pause();
            mPauseStart = SystemClock.elapsedRealtime();
        }
    }

    public void onResume() {
        if (mMediaRecorder != null && mPauseStart > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mMediaRecorder.resume();
            // Adds the finished pause to the total and clears the marker, so stop does not
            // subtract it again.
            mPausedTime += SystemClock.elapsedRealtime() - mPauseStart;
            mPauseStart = 0;
        }
    }

    public void onDestory() {
        // Releases the recorder without calling stop, so no onRecordStop or error callback is sent
        // for a running recording.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        releaseCamera();
        if (mVideoView != null) {
            mVideoView.getHolder().removeCallback(this);
        }
    }

    private boolean openCamera() {
        if (mCamera != null) {
            return true;
        }
        try {
            int facing = mFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            // Stays 0 when no camera has the wanted facing, so the first camera is used.
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    id = i;
                    break;
                }
            }
            mCamera = Camera.open(id);
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mVideoView.getHolder());
            mCamera.startPreview();
            applyTorch();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "open camera", e);
            // Drops a half-opened camera so the next call starts again from scratch.
            releaseCamera();
            mCallback.onRecordError(ERROR_CAMERA, "camera not available: " + e.getMessage());
            return false;
        }
    }

    private void applyTorch() {
        // The torch is set on the back camera only; turnLight still stores the choice, and it is
        // applied when the back camera is opened.
        if (mCamera == null || mFrontCamera) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(mTorchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(parameters);
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (isRecording()) {
            // Keeps the file and reports it with silence set to true.
            stopRecordSilence();
        }
        releaseCamera();
    }
}
