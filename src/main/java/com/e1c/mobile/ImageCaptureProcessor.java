package com.e1c.mobile;

import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.widget.FrameLayout;

/**
 * Camera back end used by CaptureActivity for preview, photo and video capture.
 */
public interface ImageCaptureProcessor {
	public boolean isPaused();
	public boolean isRecording();
	
	public void onResume();
	public void onPause();
	public void release();
	
	/**
	 * cameraType picks the camera (0 back, 1 front, other automatic); keepOriginal asks for a grey
	 * picture, watermark is the stamp drawn on it and rotateImage turns it to the device.
	 */
	public void startCapture(CaptureActivity activity, FrameLayout parentView,
			int cameraType, int captureMode, int jpegQuality,
			int width, int height, boolean keepOriginal,
			int flashMode, String watermark, boolean rotateImage);

	public void startRecording(MediaRecorder recorder);	
	/**
	 * Returns the saved result path, which ImageSaveTask calls off the UI thread.
	 */
	public String processImage(Bitmap bm, CaptureParams params, byte[] bytes);
	
	public void refreshFlashMode(int id);
	/**
	 * Switches between the back and front cameras; true when a preview runs afterwards.
	 */
	public boolean switchCamera();
	public void startPreview();
	public void prepareRecorder(MediaRecorder rec);
}
