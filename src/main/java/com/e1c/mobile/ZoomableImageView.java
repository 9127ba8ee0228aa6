/*
 * Shows a picture through one image matrix that the gesture callbacks edit in place. fitImage sets
 * the base scale and centring, pinch and scroll post scale or translation onto it, and
 * fixTranslation clamps each change before setImageMatrix applies it. The zoom and fitScale fields
 * must stay in step with the matrix, because the clamping uses the displayed size computed from
 * them rather than read from the matrix.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The photo review: the picture fits the view at zoom 1, and can be zoomed up to four times with
 * two fingers, moved with one and flung.
 */
public final class ZoomableImageView extends ImageView {
    public static final float MAX_ZOOM = 4;
    public static final int STATE_NONE = 0, STATE_DRAG = 1, STATE_ZOOM = 2, STATE_FLING = 3;

    /**
     * The fling in progress (a FlingRunnable), or null.
     */
    public Object savedState;
    public final Matrix matrix = new Matrix();
    public final float[] matrixValues = new float[9];
    public int viewWidth, viewHeight;
    public int state = STATE_NONE;
    /**
     * Zoom relative to the fitted picture, and the scale at which the picture fits.
     */
    public float zoom = 1, fitScale = 1;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;

    public ZoomableImageView(Context context) {
        super(context);
        // MATRIX scale type makes the view draw with the matrix passed to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                state = STATE_ZOOM;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom is clamped to 1..MAX_ZOOM and only its ratio to the old zoom is
                // applied, about the fingers' focus: zoom 3.5 with factor 1.5 gives 5.25, clamped
                // to 4, so the matrix scales by 4/3.5, about 1.14.
                float newZoom = Math.max(1, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                setImageMatrix(matrix);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                state = STATE_NONE;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch cancels a running fling, and returning true lets the detector go on
                // to report scroll and fling for this gesture.
                stopFling();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // While two fingers zoom, scrolls are left to the scale gesture.
                if (state == STATE_ZOOM)
                    return false;
                state = STATE_DRAG;
                // dx and dy are previous minus current position, so the picture moves by their
                // negation to follow the finger.
                matrix.postTranslate(-dx, -dy);
                fixTranslation();
                setImageMatrix(matrix);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Any earlier fling is removed first, and savedState keeps the new one so that
                // stopFling can take it off the queue.
                stopFling();
                FlingRunnable fling = new FlingRunnable(ZoomableImageView.this, getContext(),
                        (int) velocityX, (int) velocityY);
                savedState = fling;
                postOnAnimation(fling);
                return true;
            }
        });
    }

    public static void setState(ZoomableImageView view, int state) {
        view.state = state;
    }

    public static float getImageWidth(ZoomableImageView view) {
        Drawable d = view.getDrawable();
        // The displayed width is intrinsic width times fitScale times zoom: a 2000-pixel picture
        // fitted at 0.5 shows 2000 pixels wide at zoom 2. Without a drawable it is 0.
        return d == null ? 0 : d.getIntrinsicWidth() * view.fitScale * view.zoom;
    }

    public static float getImageHeight(ZoomableImageView view) {
        Drawable d = view.getDrawable();
        return d == null ? 0 : d.getIntrinsicHeight() * view.fitScale * view.zoom;
    }

    public void stopFling() {
        if (savedState != null) {
            removeCallbacks((Runnable) savedState);
            savedState = null;
        }
        state = STATE_NONE;
    }

    public void resetZoom() {
        // Only the field changes, and the matrix keeps its scale until fitImage runs.
        zoom = 1;
    }

    /**
     * Scales the picture to fit the view at the current zoom and centres it.
     */
    public void fitImage() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || viewWidth == 0 || viewHeight == 0)
            return;
        // The smaller ratio makes the whole picture fit: a 2000x1000 picture in a 1000x1000 view
        // gets 0.5, shows 1000x500 at zoom 1 and is shifted down by 250.
        fitScale = Math.min((float) viewWidth / d.getIntrinsicWidth(), (float) viewHeight / d.getIntrinsicHeight());
        float scale = fitScale * zoom;
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - getImageWidth(this)) / 2, (viewHeight - getImageHeight(this)) / 2);
        setImageMatrix(matrix);
    }

    /**
     * Keeps the picture on screen: a side smaller than the view is centred, a larger one may not
     * leave a gap at either edge.
     */
    public void fixTranslation() {
        matrix.getValues(matrixValues);
        float dx = fixOffset(matrixValues[Matrix.MTRANS_X], viewWidth, getImageWidth(this));
        float dy = fixOffset(matrixValues[Matrix.MTRANS_Y], viewHeight, getImageHeight(this));
        if (dx != 0 || dy != 0)
            matrix.postTranslate(dx, dy);
    }

    /**
     * Returns the shift to add to offset. With a 1000 view, a 500 image ends at offset 250. With a
     * 2000 image, offset 100 gets -100 and offset -1200 gets 200, so both edges stay covered.
     */
    public static float fixOffset(float offset, float viewSize, float imageSize) {
        if (imageSize <= viewSize)
            return (viewSize - imageSize) / 2 - offset;
        if (offset > 0)
            return -offset;
        if (offset < viewSize - imageSize)
            return viewSize - imageSize - offset;
        return 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. On the final lift the state returns to none unless it is
        // STATE_FLING, and returning true keeps the gesture's later events coming here.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && state != STATE_FLING)
            state = STATE_NONE;
        return true;
    }
}
