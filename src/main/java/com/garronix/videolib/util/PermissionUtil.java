/*
 * Probes camera and microphone access by actually opening the device, treating any exception or
 * failed start as no permission.
 */
package com.garronix.videolib.util;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

public class PermissionUtil {

 /**
  * Check if the camera can be opened
  */
 public static boolean hasCameraPermission() {

	 Camera cam = null;
	 try {
		 cam = Camera.open(0);
		 // use flyme support
		 if (Build.MANUFACTURER.equals("Meizu")) {
			 Camera.Parameters parmeter = cam.getParameters();
			 cam.setParameters(parmeter);
			 cam.startPreview();
			 cam.stopPreview();
		 }
	 } catch (Exception e) {
		 return false;
	 } finally {
		 if (cam != null) {
			 cam.release();
		 }
	 }
	 return cam != null;
}

	public static boolean hasAudioPermission() {
		int sampleRate = 44100;

		try {
			// Records stereo 16-bit PCM at 44100 Hz with the minimum buffer; a recorder that does
			// not reach the recording state counts as denied.
			int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBuffer);
			audioRecord.startRecording();
			if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				return false;
			}
			audioRecord.stop();
			audioRecord.release();
		} catch (Exception e) {
			return false;
		}
		return true;

	}
}
