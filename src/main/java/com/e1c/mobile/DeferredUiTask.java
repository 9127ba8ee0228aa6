/*
 * Runs a deferred UI action chosen by kind; only kind 0 is handled, and any other kind does
 * nothing. For kind 0 it pauses the capture activity's camera controller and clears its layout. It
 * then rebuilds the layout as a rotatable container holding a zoomable view of the captured
 * bitmap, with a second rotatable container above it for the accept and close buttons. Last, it
 * starts an image save task with the bitmap, capture parameters and picture bytes. owner must be a
 * CaptureActivity, payload a Bitmap, config a CaptureParams and extra a byte array, or the casts
 * throw.
 */
package com.e1c.mobile;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;

public final class DeferredUiTask implements Runnable {

    public final int kind;
    public final Object owner;
    public final Object payload;
    public final Object config;
    public final Object extra;

    public DeferredUiTask(Object owner, Object payload, Object config, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.config = config;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                CaptureActivity activity = (CaptureActivity) owner;
                // The controller is paused and the controls removed before removeAllViews tears
                // the old views down.
                activity.cameraController.onPause();
                activity.removeControls();
                activity.rootLayout.removeAllViews();
                activity.videoContainer = new RotatableFrameLayout(activity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                activity.rootLayout.addView(activity.videoContainer, params);
                activity.zoomView = new ZoomableImageView(activity);
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                CaptureParams posture = (CaptureParams) config;
                // The preset rotation is applied only when the picture is to be turned.
                if (posture.matrix != null) {
                    activity.videoContainer.presetRotation = posture.rotation;
                    activity.videoContainer.requestLayout();
                }
                activity.videoContainer.addView(activity.zoomView, params);
                // Show the captured bitmap at its own density
                ZoomableImageView overlay = activity.zoomView;
                overlay.savedState = null;
                Resources resources = overlay.getContext().getResources();
                BitmapDrawable drawable = new BitmapDrawable(resources, (Bitmap) payload);
                drawable.setTargetDensity(drawable.getBitmap().getDensity());
                // With auto-mirroring on, the drawable is flipped when the layout direction is
                // right-to-left.
                drawable.setAutoMirrored(posture.mirrored);
                overlay.setImageDrawable(drawable);
                // Zoom is reset before the image is fitted, and invalidate then forces a redraw
                // with the new drawable.
                overlay.resetZoom();
                overlay.fitImage();
                overlay.invalidate();
                // The preview and, further down, the button container both take the activity's
                // current rotation, so they line up with each other.
                activity.videoContainer.setRotation(
                        CaptureActivity.currentRotation);
                // This container is added after the video container, so the FrameLayout draws it
                // and its buttons on top.
                activity.secondaryContainer = new RotatableFrameLayout(activity);
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                activity.rootLayout.addView(activity.secondaryContainer, params);
                activity.addAcceptButton(activity.secondaryContainer);
                activity.addCloseButton(activity.secondaryContainer, false);
                activity.secondaryContainer.setRotation(
                        CaptureActivity.currentRotation);
                byte[] pictureBytes = (byte[]) extra;
                // The save task gets the same bitmap that is on screen, together with the capture
                // parameters and the raw picture bytes.
                activity.imageSaveTask = new ImageSaveTask(activity,
                        activity.cameraController, (Bitmap) payload, posture,
                        pictureBytes);
                activity.imageSaveTask.execute();
            	break;
			}
        }
    }
}
