/*
 * Robolectric test of the zoomable image view's fitting, drag clamping and fling. A 600 x 300
 * picture is shown in a 300 x 300 view inside an activity. Single-pointer touches are fed straight
 * to onTouchEvent, and the image matrix's translation is read back after each gesture.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomableImageViewTest {
    /**
     * Reads only the translation entries of the view's image matrix, x first, then y.
     */
    static float[] translation(ZoomableImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return new float[]{values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]};
    }

    /**
     * Sends a one-pointer event at height 150, so only horizontal movement is exercised.
     */
    static void touch(ZoomableImageView view, int action, float x, long time) {
        view.onTouchEvent(MotionEvent.obtain(0, time, action, x, 150, 0));
    }

    @Test
    public void thePictureFitsIsDraggedWithinItsBoundsAndFlung() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ZoomableImageView view = new ZoomableImageView(host);
        BitmapDrawable picture = new BitmapDrawable(view.getResources(), Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
        // Matching the target density to the bitmap's own density keeps the drawable's intrinsic
        // size at 600 x 300 pixels.
        picture.setTargetDensity(picture.getBitmap().getDensity());
        view.setImageDrawable(picture);
        FrameLayout frame = new FrameLayout(host);
        frame.addView(view, new FrameLayout.LayoutParams(300, 300));
        host.setContentView(frame);
        // Idling lets layout run and fit the picture. 600 wide into 300 gives scale 0.5, and the
        // resulting 150-pixel height centres at (300 - 150) / 2 = 75.
        shadowMainLooper().idle();
        // Fitted: half size, centred vertically.
        assertEquals(0.5f, view.fitScale, 0.001f);
        assertEquals(75, translation(view)[1], 0.5f);

        view.zoom = 2;
        // At zoom 2 the picture is 600 x 300 on screen, centred at x (300 - 600) / 2 = -150.
        view.fitImage();
        assertEquals(-150, translation(view)[0], 0.5f);
        // A drag to the right stops at the picture's left edge.
        long time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 50, time);
        touch(view, MotionEvent.ACTION_MOVE, 150, time + 50);
        touch(view, MotionEvent.ACTION_MOVE, 280, time + 100);
        touch(view, MotionEvent.ACTION_UP, 280, time + 110);
        // The finger moves 230 pixels right, which from -150 would reach 80. The translation is
        // held at 0 so the picture's left edge stays at the view's edge.
        assertEquals(0, translation(view)[0], 0.5f);

        // A fast fling to the left runs out at the right edge.
        time += 1000;
        touch(view, MotionEvent.ACTION_DOWN, 280, time);
        touch(view, MotionEvent.ACTION_MOVE, 240, time + 10);
        touch(view, MotionEvent.ACTION_MOVE, 200, time + 20);
        // Moving 120 pixels in 30 ms is fast enough for the release to start a fling.
        touch(view, MotionEvent.ACTION_UP, 160, time + 30);
        assertEquals(ZoomableImageView.STATE_FLING, view.state);
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        // The fling stops at 300 - 600 = -300, where the picture's right edge meets the view's.
        // The 300-pixel height fills the view exactly.
        assertEquals(-300, translation(view)[0], 0.5f);
        assertEquals("the height fits: no vertical move", 0, translation(view)[1], 0.5f);
    }
}
