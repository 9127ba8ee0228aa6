package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import java.util.ArrayList;
import java.util.List;

import com.google.zxing.client.android.oldcamera.CameraManager;

/**
 * The viewfinder over the camera preview: the frame a code is read in, the area around it dimmed, and while
 * scanning (showPoints) the points where a code may be.
 */
public final class ViewfinderView extends View implements ResultPointCallback {
    public boolean showPoints = true;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ResultPoint> possiblePoints = new ArrayList<>();
    private int previewWidth = 1, previewHeight = 1;

    public ViewfinderView(Context context) {
        super(context);
    }

    /** The viewfinder's frame, the same part of the view as the decoder reads of the preview. */
    public Rect getFrame() {
        return CameraManager.framingRect(getWidth(), getHeight());
    }

    /** The size of the preview frames whose points are reported, to place them in the view. */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        // Points may be reported off the UI thread. That is why onDraw shares this lock and the
        // redraw is requested with postInvalidate.
        synchronized (possiblePoints) {
            possiblePoints.add(point);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = getFrame();
        int width = getWidth(), height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x80000000);
        // Four bands dim everything outside the frame: above it, to its left, to its right, and
        // below it.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(frame, paint);
        if (!showPoints)
            return;
        Rect inPreview = CameraManager.framingRect(previewWidth, previewHeight);
        // Points are placed relative to the preview's framing rect, then stretched onto the view's
        // frame. Example: a 1080x1920 view gives an 810x1440 frame, and a 1280x720 preview gives a
        // 960x540 rect, so scaleX is about 0.84 and scaleY about 2.67.
        float scaleX = frame.width() / (float) inPreview.width(), scaleY = frame.height() / (float) inPreview.height();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFD600);
        synchronized (possiblePoints) {
            for (ResultPoint point : possiblePoints)
                canvas.drawCircle(frame.left + point.getX() * scaleX, frame.top + point.getY() * scaleY, 6, paint);
            // Each point is drawn once, so every redraw shows only points reported since the last
            // one.
            possiblePoints.clear();
        }
    }
}
