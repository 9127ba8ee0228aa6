package com.google.zxing.client.android.oldcamera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.e1c.mobile.R;

import java.io.IOException;

import scan.decode.PreviewFrame;

/**
 * The scanner's camera (the legacy Camera API): it runs the preview, hands one preview frame at a time to the
 * decoder when asked, and is the lock under which the torch is switched.
 */
public final class CameraManager implements Camera.PreviewCallback {
    public Camera camera;
    /** The ResultHandler it serves. */
    public Handler resultHandler;
    private Handler frameHandler;

    public synchronized void open(SurfaceHolder holder) throws IOException {
        if (camera == null)
            camera = Camera.open();
        if (holder != null)
            camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    public synchronized void close() {
        if (camera != null) {
            // Clear the one-shot request before stopping, so no frame is delivered for a released
            // camera.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Also cleared when no camera was open, so a stale request sends nothing later.
        frameHandler = null;
    }

    /** Asks for the next preview frame, to be sent to handler as a decode message. */
    public synchronized void requestPreviewFrame(Handler handler) {
        frameHandler = handler;
        if (camera != null)
            camera.setOneShotPreviewCallback(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Handler handler;
        // Take and clear under the lock: each request yields at most one decode message, and a
        // frame arriving after close finds null and is dropped.
        synchronized (this) {
            handler = frameHandler;
            frameHandler = null;
        }
        if (handler == null)
            return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        PreviewFrame frame = new PreviewFrame();
        frame.data = data;
        frame.width = size.width;
        frame.height = size.height;
        // The same crop as ViewfinderView's frame, so the decoder reads what the viewfinder shows.
        frame.frame = framingRect(size.width, size.height);
        handler.obtainMessage(R.id.decode, frame).sendToTarget();
    }

    /** The part of an area under the viewfinder: its middle three quarters across and down. */
    public static Rect framingRect(int width, int height) {
        // Integer maths, e.g. 640x480 gives 480x360 at left 80, top 60, which is Rect(80, 60, 560,
        // 420).
        int frameWidth = width * 3 / 4, frameHeight = height * 3 / 4;
        int left = (width - frameWidth) / 2, top = (height - frameHeight) / 2;
        return new Rect(left, top, left + frameWidth, top + frameHeight);
    }
}
