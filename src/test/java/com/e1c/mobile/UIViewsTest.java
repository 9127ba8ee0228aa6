/*
 * Robolectric tests for the core's view classes, run with real pixel rendering so that drawn
 * bitmaps can be sampled. Before each test the app is started through AppTest.start and the
 * Journal, which records calls made toward the native core, is cleared. Afterwards the static
 * activity and the ready flag are reset. Each test creates views by native handle, drives them
 * through setters, draws or animates them, and then checks pixels, fields or journal entries. The
 * dispatch test also checks work sent to the pool, the timer and the UI thread, idling the main
 * looper where callbacks are posted.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import nativecore.Journal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Native graphics mode makes Canvas draws produce real pixels, which every getPixel check below
 * relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIViewsTest {
    /**
     * The started application: the ad-view test drives its lifecycle, and the animation test adds
     * views to its content view.
     */
    private App app;

    @Before
    public void startTheApp() throws Exception {
        app = AppTest.start();
        Journal.clear();
    }

    @After
    public void endTheProcess() {
        // Static state set during start is cleared here so it does not carry over from one test
        // into the next.
        App.sActivity = null;
        Starter.ready = false;
    }

    /**
     * Returns an ARGB_8888 bitmap filled with one colour, used both as a content image and as a
     * white drawing target.
     */
    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The content image drawn into a 100 x 100 view in the mode, sampled at the points, red or not. */
    private static String drawn(Bitmap image, int mode, int... points) {
        BitmapDrawer drawer = new BitmapDrawer();
        drawer.setBitmap(image);
        Bitmap target = solid(100, 100, Color.WHITE);
        // The drawer fills the whole 100 x 100 target in the given mode with no colour filter, so
        // white shows wherever the image leaves a point uncovered.
        drawer.draw2(new Canvas(target), 100, 100, mode, null, 0);
        StringBuilder seen = new StringBuilder();
        // Points come as x, y pairs and each pair adds one letter: R for pure red, B for pure blue
        // and '.' for anything else. So "R." means the image covered the first point but not the
        // second.
        for (int i = 0; i < points.length; i += 2)
            seen.append(target.getPixel(points[i], points[i + 1]) == Color.RED ? 'R' : target.getPixel(points[i], points[i + 1]) == Color.BLUE ? 'B' : '.');
        return seen.toString();
    }

    /**
     * Polls the condition every 10 ms for up to five seconds, idling the main looper on each turn
     * so callbacks posted there can run. The assertion fails the test with "timed out" once the
     * deadline passes.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theCoresViewsKeepTheirStateAndDrawTheirContent() throws Exception {
        // The handle passed to create is kept as nativeObject, and journal entries later name the
        // view by it.
        UIView view = (UIView) UIView.create(5);
        assertEquals(5, view.nativeObject);
        view.setBounds(0, 0, 100, 40);
        view.setPosition(10, 20);
        view.setBackgroundColor(Color.BLUE);
        view.setBorderColor(Color.RED);
        RectF bounds = new RectF();
        view.getBounds(bounds);
        assertEquals(new RectF(0, 0, 100, 40), bounds);
        assertEquals(10, view.getLeft());
        assertEquals(20, view.getTop());
        assertEquals(100, view.getWidth());
        Bitmap picture = solid(100, 40, Color.WHITE);
        view.draw(new Canvas(picture));
        assertEquals(Color.BLUE, picture.getPixel(50, 20));
        // The background fills the bounds, but the border is drawn along the edge, so the left
        // column has a red component above 0x70.
        assertTrue(Color.red(picture.getPixel(0, 20)) > 0x70);
        view.setVisible(false);
        // setVisible(false) maps to INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view.getVisibility());

        // Placement modes: stretch, fit, fill, centre, top, bottom-right corner, tile, bottom-anchored fill.
        Bitmap wide = solid(20, 10, Color.RED);
        // The 20 x 10 image is stretched over the whole view, so opposite corners are both red.
        assertEquals("RR", drawn(wide, 0, 0, 0, 99, 99));
        // Fit scales 20 x 10 to 100 x 50 and centres it at y 25 to 75, so only the middle point at
        // x 50 is red.
        assertEquals(".R.", drawn(wide, 1, 50, 10, 50, 50, 50, 90));
        // Fill scales the image to 200 x 100 so it covers the view, and even points one pixel from
        // the corners are red.
        assertEquals("RR", drawn(wide, 2, 1, 1, 98, 98));
        // Centre draws the image unscaled at x 40 to 60 and y 45 to 55, so only (50, 50) is red.
        assertEquals(".R.", drawn(wide, 3, 30, 50, 50, 50, 70, 50));
        // Top mode places the image along the top edge, covering (50, 5) but not the view's
        // centre.
        assertEquals("R.", drawn(wide, 4, 50, 5, 50, 50));
        // (95, 95) lies inside the image placed in the bottom-right corner, while the centre stays
        // white.
        assertEquals("R.", drawn(wide, 11, 95, 95, 50, 50));
        // Repeated copies of the image cover points spread over the whole view.
        assertEquals("RRR", drawn(wide, 12, 5, 5, 55, 45, 95, 95));
        Bitmap tall = solid(20, 40, Color.RED);
        // The top half of the tall image is painted blue, so the samples show which half lands
        // where.
        new Canvas(tall).drawRect(0, 0, 20, 20, new android.graphics.Paint() {{ setColor(Color.BLUE); }});
        // Fill scales 20 x 40 to 100 x 200, centred at y -50 to 150. The blue half then covers y
        // 10 and the red half covers y 90.
        assertEquals("BR", drawn(tall, 2, 50, 10, 50, 90));
        // Anchored to the bottom, the 100 x 200 image spans y -100 to 100. Only its red lower half
        // is visible, so both points are red.
        assertEquals("RR", drawn(tall, 13, 50, 10, 50, 90));

        // A nine-patch drawn once through a colour filter is drawn in its own colour again without one.
        ByteBuffer chunk = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
        // A nine-patch chunk is built by hand in native byte order and given to the drawer through
        // its chunkData field.
        chunk.put((byte) 0).put((byte) 2).put((byte) 2).put((byte) 9).putInt(32).putInt(40).putInt(0).putInt(0).putInt(0).putInt(0).putInt(48);
        chunk.putInt(1).putInt(9).putInt(1).putInt(9);
        for (int i = 0; i < 9; i++)
            chunk.putInt(1);
        BitmapDrawer patch = new BitmapDrawer();
        patch.chunkData = chunk;
        patch.setBitmap(solid(10, 10, Color.RED));
        Bitmap panel = solid(100, 100, Color.WHITE);
        // SRC_IN replaces the colour of every opaque pixel with the filter colour, so the solid
        // red image comes out green.
        patch.draw2(new Canvas(panel), 100, 100, 0, new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), 0);
        assertEquals(Color.GREEN, panel.getPixel(50, 50));
        patch.draw2(new Canvas(panel), 100, 100, 0, null, 0);
        assertEquals(Color.RED, panel.getPixel(50, 50));

        UIText text = (UIText) UIText.create(7);
        text.setBounds(0, 0, 60, 20);
        text.draw(new Canvas(solid(60, 20, Color.WHITE)));
        // Without a content image, the text view hands drawing to the core, and the journal
        // records the call with the handle and size.
        assertEquals("UIText.NativeOnDraw(7, true, 60, 20)", Journal.calls().get(Journal.calls().size() - 1));
        text.setContentImage(solid(60, 20, Color.RED));
        text.contentMode = 0;
        Bitmap rendered = solid(60, 20, Color.WHITE);
        // The journal is cleared so the check below sees only calls made by this second draw.
        Journal.clear();
        text.draw(new Canvas(rendered));
        // With a content image set, drawing takes the image path and the core is not called.
        // Content mode 0 stretches the red image over the whole view.
        assertTrue(Journal.calls().isEmpty());
        assertEquals(Color.RED, rendered.getPixel(30, 10));
    }

    @Test
    public void theSpinnerShowsProgressAndTurnsWhileAnimating() throws Exception {
        UIActivityIndicator spinner = (UIActivityIndicator) UIActivityIndicator.create(9);
        spinner.setBounds(0, 0, 40, 40);
        spinner.doAISync(true, 3f, true, 0.5f, 1f, false, false, false, false, true, Color.BLACK);
        assertEquals(255, spinner.alphas[5]);
        assertEquals(0, spinner.alphas[6]);

        // Starting the animation, drawing once and letting 160 ms pass on the main looper steps
        // it, moving headIndex to 3 and turning startAngle.
        spinner.syncHourglassAI(true, true);
        assertTrue(spinner.animating);
        spinner.draw(new Canvas(solid(40, 40, Color.WHITE)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(160));
        assertEquals(3, spinner.headIndex);
        assertTrue(spinner.startAngle > 0);
        assertEquals(255, spinner.alphas[2]);
        assertEquals(215, spinner.alphas[0]);

        // Stopping drops the handler and clears the alphas the animation had set, as entry 2
        // shows.
        spinner.syncHourglassAI(true, false);
        assertNull(spinner.handler);
        assertEquals(0, spinner.alphas[2]);
    }

    @Test
    public void theAdViewPlacesItsAdAndForwardsTheLifecycle() throws Exception {
        UIAdView host = (UIAdView) UIAdView.create(11);
        // An anonymous view that always measures itself at 50 x 20, whatever specs it is given.
        View ad = new View(app) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                setMeasuredDimension(50, 20);
            }
        };
        host.setAdView(ad);
        assertSame(host, ad.getParent());
        // layoutAdView is private, so it is called by reflection with the host's width and height.
        java.lang.reflect.Method layout = UIAdView.class.getDeclaredMethod("layoutAdView", int.class, int.class);
        layout.setAccessible(true);
        layout.invoke(host, 200, 100);
        // The ad is centred: (200 - 50) / 2 = 75 and (100 - 20) / 2 = 40.
        assertEquals(75, ad.getLeft());
        assertEquals(40, ad.getTop());

        app.onStop();
        app.onStart();
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        // The orientation is flipped from whatever the current configuration holds, so the change
        // always differs from it.
        turned.orientation = turned.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        app.onConfigurationChanged(turned);
        // After detachNative the second stop reaches no native call, which is why exactly three
        // UIAdView entries are expected. The ad has also been removed from the host.
        host.detachNative();
        app.onStop();
        assertNull(ad.getParent());
        assertEquals(java.util.List.of("UIAdView.NativeOnAppStop(11)", "UIAdView.NativeOnAppStart(11)", "UIAdView.NativeOnAppRotate(11)"),
                Journal.calls().stream().filter(call -> call.startsWith("UIAdView.")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void workIsDispatchedToThePoolTheTimerAndTheUiThread() throws Exception {
        assertNotNull(UIThread.executor);
        // The work item runs on another thread, so its callback is waited for instead of being
        // checked at once.
        UIThread.dispatchWorkItem(21);
        waitFor(() -> Journal.calls().contains("UIThread.workItemCallback(21)"));
        long start = System.nanoTime();
        UIThread.dispatchTimer(22, 200);
        waitFor(() -> Journal.calls().contains("UIThread.timerCallback(22)"));
        // The timer callback must not arrive before its 200 ms delay, measured here in
        // nanoseconds.
        assertTrue(System.nanoTime() - start >= 200_000_000L);

        // Called on the main thread, ucall performs the call at once, so no looper idle is needed
        // before the check.
        UIThread.ucall(23);
        assertTrue(Journal.calls().contains("UIThread.PerformOnSystemThread(23)"));
        // From another thread, both calls are posted to the main looper and only run after the
        // join and the idle below.
        Thread core = new Thread(() -> {
            UIThread.ucall(24);
            UIThread.ucall(25);
        });
        core.start();
        core.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Journal.calls().contains("UIThread.PerformOnSystemThread(24)"));
        assertTrue(Journal.calls().contains("UIThread.PerformOnSystemThread(25)"));
        // The hourglass sync is posted as well, so the main looper is idled before the journal's
        // last entry is read.
        UIThread.syncHourglassOnUIThread();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("UIThread.NativeHourglassSync()", Journal.calls().get(Journal.calls().size() - 1));
    }

    /** The set's transformation at the time, its animations stepped to it. */
    private static Transformation step(AnimationSet set, long time) {
        // Stepping the set at an absolute time also applies each property animation's current
        // value to the view, which the assertions below read back.
        Transformation t = new Transformation();
        set.getTransformation(time, t);
        return t;
    }

    @Test
    public void propertyAnimationsRunParkValuesAndHandBackTheirTime() throws Exception {
        UIView view = (UIView) UIView.create(31);
        app.contentView.addView(view);
        view.setBounds(0, 0, 100, 50);
        view.setPosition(10, 10);

        Animation fade = AnimationSet.createAlphaAnimation(false, 1f, 0f, view);
        // Each animation gets 1000 ms and an id that is handed back when it is removed. The first
        // add creates the AnimationSet attached to the view, and later adds join the same set.
        AnimationSet.addAnimation(view, fade, 1000, 0, 0, false, 0, 777);
        AnimationSet set = (AnimationSet) view.getAnimation();
        AnimationSet.addAnimation(view, AnimationSet.createBackgroundColorAnimation(false, Color.BLACK, Color.WHITE, view), 1000, 0, 0, false, 0, 778);
        AnimationSet.addAnimation(view, AnimationSet.createBoundsAnimation(false, 0, 0, 100, 50, 0, 0, 200, 100, view), 1000, 0, 0, false, 0, 779);
        AnimationSet.addAnimation(view, AnimationSet.createPositionAnimation(true, 0, 50, 0, 60, view), 1000, 0, 0, false, 4, 780);
        AnimationSet.addAnimation(view, AnimationSet.createRotateAnimation(false, 0, 90, view), 1000, 0, 0, false, 0, 781);
        AnimationSet.addAnimation(view, AnimationSet.createScaleAnimation(false, 1, 2, 1, 2, view), 1000, 0, 0, false, 0, 782);
        assertSame(set, view.getAnimation());
        assertEquals(0x7B, set.animationFlags & 0x7F);
        assertTrue(set.willChangeBounds());
        assertTrue(set.willChangeTransformationMatrix());

        // The first step at 10000 starts every animation, so 10500 is their midpoint.
        step(set, 10000);
        Transformation half = step(set, 10500);
        assertEquals(0.5f, half.getAlpha(), 0.01f);
        int grey = view.getBackgroundColor();
        assertTrue(Color.red(grey) > 0 && Color.red(grey) < 255 && Color.red(grey) == Color.blue(grey));
        RectF bounds = new RectF();
        view.getBounds(bounds);
        // Width runs from 100 to 200, so at the midpoint right is 150.
        assertEquals(150, bounds.right, 0.5f);
        assertTrue("the custom curve overshoots", view.positionX > 30);
        float[] matrix = new float[9];
        half.getMatrix().getValues(matrix);
        // At the midpoint, rotation 0 to 90 is at 45 degrees and scale 1 to 2 is at 1.5. The
        // matrix's x scale is therefore cos 45 times 1.5, about 1.06.
        assertEquals(Math.cos(Math.toRadians(45)) * 1.5, matrix[Matrix.MSCALE_X], 0.01);

        // While the alpha animation runs, setAlpha2 parks the value instead of applying it.
        // Removing the animation returns its id 777 and applies the parked 0.25. A second removal
        // finds no animation and returns 0.
        AnimationSet.setAlpha2(view, 0.25f);
        assertEquals(1f, view.getAlpha(), 0f);
        assertEquals(777, AnimationSet.removeAlphaAnimation(view));
        assertEquals(0.25f, view.getAlpha(), 0f);
        assertEquals(0, AnimationSet.removeAlphaAnimation(view));
        // The background colour follows the same rule: the parked green is applied when animation
        // 778 is removed.
        AnimationSet.setBackgroundColor2(view, Color.GREEN);
        assertEquals(778, AnimationSet.removeBackgroundColorAnimation(view));
        assertEquals(Color.GREEN, view.getBackgroundColor());

        // Bounds and position set during their animations are parked too. Stepping to 12000, past
        // the 1000 ms end, finishes those animations, leaves the parked values in place and clears
        // their flag bits.
        AnimationSet.setBounds2(view, 0, 0, 300, 120);
        AnimationSet.setPosition2(view, 5, 6);
        step(set, 12000);
        view.getBounds(bounds);
        assertEquals(new RectF(0, 0, 300, 120), bounds);
        assertEquals(5, view.getLeft());
        assertEquals(0, set.animationFlags & 0x18);

        Bitmap first = solid(4, 4, Color.RED), second = solid(4, 4, Color.BLUE);
        AnimationSet.setFrameAnimation(view, new Bitmap[] {first, second}, new int[] {100, 100});
        assertNotNull(set.frameAnimation);
        // There are two 100 ms frames. The first step starts the frame animation at 20000, so at
        // 20150 the second frame's bitmap is the view's source.
        set.frameAnimation.getTransformation(20000, new Transformation());
        set.frameAnimation.getTransformation(20150, new Transformation());
        assertSame(second, view.textRenderer.source);
        // Passing null frames removes the frame animation.
        AnimationSet.setFrameAnimation(view, null, null);
        assertNull(set.frameAnimation);

        // A view at full alpha and normal scale keeps them when its animations are removed.
        UIView plain = (UIView) UIView.create(32);
        app.contentView.addView(plain);
        AnimationSet.addAnimation(plain, AnimationSet.createAlphaAnimation(false, 1f, 0f, plain), 1000, 0, 0, false, 0, 783);
        AnimationSet.addAnimation(plain, AnimationSet.createScaleAnimation(false, 1, 2, 1, 2, plain), 1000, 0, 0, false, 0, 784);
        AnimationSet.removeAlphaAnimation(plain);
        AnimationSet.removeScaleAnimation(plain);
        // Neither property had a parked value, so the view ends at alpha 1 and scale 1 rather than
        // at the animations' values.
        assertEquals(1f, plain.getAlpha(), 0f);
        assertEquals(1f, plain.getScaleX(), 0f);
    }
}
