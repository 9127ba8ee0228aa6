/*
 * Runs processor.processImage in the background. On the UI thread it then stores the returned path
 * on the activity and clears the activity's task reference. If a progress spinner is showing, it
 * clears window flag 0x10, removes the spinner and the photo preview, records success for a
 * non-null path, and finishes the activity.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public final class ImageSaveTask extends AsyncTask<Void, Void, String> {
	
	public final CaptureActivity activity;
	public final ImageCaptureProcessor processor;
    public final Bitmap bitmap;
    public final CaptureParams info;
    public final byte[] data;

    public ImageSaveTask(final CaptureActivity activity, 
			final ImageCaptureProcessor processor,
    		final Bitmap bitmap, final CaptureParams info,
            final byte[] data) {
        super();
        this.activity = activity;
        this.processor = processor;
        this.bitmap = bitmap;
        this.info = info;
        this.data = data;
    }

    @Override
    public final String doInBackground(final Void... v) {
        return this.processor.processImage(this.bitmap, this.info, this.data);
    }

    @Override
    public final void onPostExecute(final String result) {
    	final CaptureActivity activity = this.activity; 
        activity.imageSaveTask = null;
        // A null result is stored as-is, and the path is recorded even when no spinner is showing.
        activity.resultPath = result;
        // With no spinner, the activity is not finished here.
        if (activity.progressSpinner != null) {
            activity.getWindow().clearFlags(0x10);
            activity.rootLayout.removeView(activity.progressSpinner);
            activity.progressSpinner = null;
            activity.removePhotoPreview();
            // A failed save has already set its own code (2 or 4) from the background thread.
            if (result != null) {
                // A non-null path marks the result as a JPEG with code 0.
                activity.resultMimeType = "image/jpeg";
                activity.resultCode = 0;
            }
            activity.finish();
        }
    }
}
