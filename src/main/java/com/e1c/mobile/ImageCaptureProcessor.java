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
	 * Limits are passed as parameters; useTorch and cameraId choose the hardware, and storagePath
	 * is where output goes.
	 */
	public void startCapture(CaptureActivity activity, FrameLayout parentView, 
			int maxWidth, int maxHeight, int maxFileSize,
			int timeoutSeconds, int videoDurationSeconds, boolean useTorch,
			int cameraId, String storagePath, boolean useExif);

	public void startRecording(MediaRecorder recorder);	
	/**
	 * Returns the saved result path, which ImageSaveTask calls off the UI thread.
	 */
	public String processImage(Bitmap bm, CaptureParams params, byte[] bytes);
	
	public void setFlashMode(int id);	
	public void stopPreview();
	public void startPreview();
	public void prepareRecorder(MediaRecorder rec);
}
