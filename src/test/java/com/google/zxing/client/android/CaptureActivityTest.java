/*
 * Tests the barcode scanner activity under Robolectric, opened the way the core asks for it, with
 * format numbers and a status text. Each test starts the app and opens the scanner. It then feeds
 * NV21 preview frames drawn with ZXing's writer into the shadow camera's preview callback and
 * idles the main looper until the shadowed native receiver journals the decoded text. The Journal
 * is cleared before each test, so every count of calls starts at zero. After each test the scanner
 * is paused unless it is finishing, and the App statics are reset. The tests cover the feedback on
 * a read, noise, the camera's tie to the preview surface, the holding back of Code 39, re-arming
 * after an empty frame, the flash cycle, back, and the start intent.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.e1c.mobile.App;
import com.e1c.mobile.AppTest;
import com.e1c.mobile.Starter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import nativecore.Journal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    /**
     * Every frame buffer is built at this size, whatever size the code is drawn at, and open sets
     * the camera's preview size to match.
     */
    private static final int WIDTH = 640, HEIGHT = 480;

    private App app;
    /**
     * Set by open; endTheProcess pauses it if it is still live.
     */
    private ActivityController<CaptureActivity> scanner;

    @Before
    public void startTheApp() throws Exception {
        app = AppTest.start();
        // Every media source reports a 150 ms duration that is ready at once, so the player for
        // the beep has something to prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        Journal.clear();
    }

    @After
    public void endTheProcess() {
        // Skipped when the test has already finished the scanner, as the back test does, which
        // pauses it itself.
        if (scanner != null && !scanner.get().isFinishing())
            scanner.pause();
        // These statics outlive a test in the same JVM, so they are reset before the next test
        // starts the app.
        App.sActivity = null;
        Starter.ready = false;
    }

    /**
     * The scanner as the core opens it, its camera giving 640 x 480 frames. The camera opens once the preview's
     * surface exists, and shows its preview there before frames are asked for.
     */
    private CaptureActivity open(int... types) {
        CaptureActivity.start(types, "Code read");
        // The intent that CaptureActivity.start sent is taken from the shadow app and used to
        // build and set up the activity.
        scanner = Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertNull(scanner.get().cameraManager.camera);
        surface(scanner.get()).forEach(callback -> callback.surfaceCreated(scanner.get().preview.getHolder()));
        Camera camera = scanner.get().cameraManager.camera;
        assertSame(scanner.get().preview.getHolder(), shadowOf(camera).getPreviewDisplay());
        assertTrue(shadowOf(camera).isPreviewing());
        // Lets main-thread work posted while the camera started run before the preview size is
        // changed.
        shadowOf(Looper.getMainLooper()).idle();
        Camera.Parameters parameters = camera.getParameters();
        // Makes the camera's preview size agree with the 640 x 480 buffers that show hands it.
        parameters.setPreviewSize(WIDTH, HEIGHT);
        camera.setParameters(parameters);
        return scanner.get();
    }

    private static Set<SurfaceHolder.Callback> surface(CaptureActivity activity) {
        // Iterates a copy of the fake holder's callbacks rather than its own list, so a callback
        // that adds or removes one during the loop does not upset the loop.
        return new HashSet<>(shadowOf(activity.preview).getFakeSurfaceHolder().getCallbacks());
    }

    /** A preview frame (NV21) showing the code in the middle, or a blank page for a null format. */
    private static byte[] frame(BarcodeFormat format, String text, int width, int height) throws Exception {
        // The page is white (0xFF), the ink black (0) and there is no noise, so random is never
        // read and may be null.
        return frame(format, text, width, height, 0xFF, 0, 0, null);
    }

    /** The same on paper of the given luminance, printed in ink of another, each pixel off by up to noise. */
    private static byte[] frame(BarcodeFormat format, String text, int width, int height, int paper, int ink,
                                int noise, Random random) throws Exception {
        // NV21 is a full luminance plane, 640 x 480 = 307200 bytes, then interleaved chroma at a
        // quarter of that for each of V and U, 153600 bytes, 460800 in all.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) paper);
        // Chroma of 0x80 is neutral, so the picture is grey-scale and only the luminance plane
        // carries the code.
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 0x80);
        if (format != null) {
            BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
            // The matrix is centred by its own size, not the size asked for; a 200 x 200 matrix
            // lands at left 220 and top 140.
            int left = (WIDTH - code.getWidth()) / 2, top = (HEIGHT - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++)
                for (int x = 0; x < code.getWidth(); x++)
                    if (code.get(x, y))
                        nv21[(top + y) * WIDTH + left + x] = (byte) ink;
        }
        // Noise touches luminance only. Each byte moves by a uniform step in [-noise, noise] and
        // is clamped to 0..255, so paper 200 with noise 26 ranges 174..226.
        for (int i = 0; noise > 0 && i < WIDTH * HEIGHT; i++)
            nv21[i] = (byte) Math.max(0, Math.min(255, (nv21[i] & 0xFF) + random.nextInt(2 * noise + 1) - noise));
        return nv21;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 s and idles the main looper each time, so results posted
        // to the main thread are delivered. A condition already true returns before any check of
        // the deadline.
        for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static long received(String text) {
        // Counts exact journal lines for this text, so a code handed over twice gives 2 and fails
        // a test waiting for 1.
        return Journal.calls().stream().filter(("BarcodeReceiver.NativeOnBarcodeReceived(" + text + ")")::equals).count();
    }

    private void show(byte[] frame) {
        // Hands the frame to whatever preview callback the scanner has registered on the shadow
        // camera.
        shadowOf(scanner.get().cameraManager.camera).invokePreviewCallback(frame);
    }

    @Test
    public void aCodeInAFrameIsDecodedSignalledBroadcastAndHandedToTheCore() throws Exception {
        // Set before opening so the read also vibrates.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferences_vibrate", true).commit();
        CaptureActivity activity = open(12, 5);

        show(frame(BarcodeFormat.QR_CODE, "HELLO 42", 200, 200));
        waitFor(() -> received("HELLO 42") == 1);

        assertTrue(activity.beepManager.mediaPlayer.isPlaying());
        // The vibration the scanner asked for lasted 200 ms.
        assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("Code read", activity.statusView.getText().toString());
        assertEquals(View.VISIBLE, activity.thumbnailView.getVisibility());
        assertNotNull(activity.thumbnailView.getDrawable());
        assertFalse(activity.viewfinderView.showPoints);

        // Scanning goes on two seconds later, for a one-dimensional code too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The bars are drawn at 360 x 120, well inside the 640 x 480 frame.
        show(frame(BarcodeFormat.CODE_128, "CODE-128-7", 360, 120));
        waitFor(() -> received("CODE-128-7") == 1);
    }

    @Test
    public void aOneDimensionalCodeOnNoisyGreyPaperIsRead() throws Exception {
        open(9);
        // A fixed seed gives the same noise on every run.
        Random noise = new Random(7);

        // A fresh noisy frame is shown on each poll, so a frame that fails to decode is followed
        // by another with different noise.
        waitFor(() -> {
            try {
                // ITF encodes digits in pairs, so the text has an even count, 14 digits. Grey
                // paper at 200 and ink at 40 leave less contrast than black on white.
                show(frame(BarcodeFormat.ITF, "00123456789012", 360, 120, 200, 40, 26, noise));
            } catch (Exception e) {
                // Wrapped because BooleanSupplier cannot throw checked exceptions.
                throw new AssertionError(e);
            }
            return received("00123456789012") == 1;
        });
    }

    @Test
    public void theCameraRunsWhileThePreviewSurfaceExists() throws Exception {
        CaptureActivity activity = open(12);
        Camera camera = activity.cameraManager.camera;
        // Kept so the test can check, after the surface goes, that this thread has ended.
        Thread decoding = activity.resultHandler.decodeThread;

        surface(activity).forEach(callback -> callback.surfaceDestroyed(activity.preview.getHolder()));
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(decoding.isAlive());

        surface(activity).forEach(callback -> callback.surfaceCreated(activity.preview.getHolder()));
        // A new surface opens a new camera, so it is read again from cameraManager rather than
        // reused.
        assertSame(activity.preview.getHolder(), shadowOf(activity.cameraManager.camera).getPreviewDisplay());
        shadowOf(Looper.getMainLooper()).idle();
        show(frame(BarcodeFormat.QR_CODE, "AGAIN", 200, 200));
        waitFor(() -> received("AGAIN") == 1);
    }

    @Test
    public void aCode39IsHeldBackUntilThreeReadsAgree() throws Exception {
        CaptureActivity activity = open(3);
        byte[] code = frame(BarcodeFormat.CODE_39, "ABC-12", 360, 120);

        // The first two identical reads only raise sameResultCount to 1, then 2, and hand nothing
        // to the core. The third is handed over and the count drops back to 0.
        for (int read = 1; read <= 2; read++) {
            show(code);
            // Copied into an effectively final local for the lambda.
            int count = read;
            waitFor(() -> activity.resultHandler.sameResultCount == count);
            assertEquals(0, received("ABC-12"));
        }
        show(code);
        waitFor(() -> received("ABC-12") == 1);
        assertEquals(0, activity.resultHandler.sameResultCount);
    }

    @Test
    public void aFrameWithoutACodeReArmsDecoding() throws Exception {
        open(12);
        // A blank page holds no code, and its failed decode must leave the scanner asking for the
        // next frame.
        show(frame(null, null, 0, 0));
        byte[] code = frame(BarcodeFormat.QR_CODE, "AFTER", 200, 200);

        waitFor(() -> {
            // Shown on every poll rather than once, until a read arrives.
            show(code);
            return received("AFTER") == 1;
        });
        // The read is the only call the core received, so the empty frame sent it nothing.
        assertEquals(1, Journal.calls().size());
    }

    @Test
    public void theFlashCyclesWithAndWithoutALightSensor() throws Exception {
        CaptureActivity activity = open(12);
        Camera camera = activity.cameraManager.camera;
        assertEquals("Flash: off", activity.flashButton.getText().toString());
        activity.flashButton.performClick();
        // Without a light sensor the cycle starts at 3 (torch) and each click alternates between 3
        // and 4 (off).
        assertEquals(3, activity.flashMode);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        activity.flashButton.performClick();
        assertEquals(4, activity.flashMode);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        activity.flashButton.performClick();
        assertEquals(3, activity.flashMode);
        // The first scanner is paused before a second one is opened below.
        scanner.pause();

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // Added before open, so the new scanner finds a light sensor, and its first click gives 2,
        // shown as auto.
        shadowOf(sensors).addSensor(light);
        activity = open(12);
        camera = activity.cameraManager.camera;
        activity.flashButton.performClick();
        assertEquals(2, activity.flashMode);
        assertEquals("Flash: auto", activity.flashButton.getText().toString());
        // While in auto, a reading of 10 turns the torch on and a reading of 1000 turns it off.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {10f}).build());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {1000f}).build());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        activity.flashButton.performClick();
        assertEquals(3, activity.flashMode);
        // Leaving auto drops the light listener. Coming back to auto through torch and off
        // registers it again.
        assertFalse(shadowOf(sensors).hasListener(activity.ambientLightManager));
        activity.flashButton.performClick();
        activity.flashButton.performClick();
        assertEquals(2, activity.flashMode);
        assertTrue(shadowOf(sensors).hasListener(activity.ambientLightManager));
    }

    @Test
    public void backClosesTheScannerAndItsDecodeThread() throws Exception {
        CaptureActivity activity = open(12);
        Thread decoding = activity.resultHandler.decodeThread;

        Camera camera = activity.cameraManager.camera;

        ((ViewGroup) activity.flashButton.getParent()).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        // Pausing the finishing scanner is what ends its decode thread and releases its camera.
        scanner.pause();
        assertFalse(decoding.isAlive());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCoresCallOpensTheScannerForTheTypesAskedFor() throws Exception {
        CaptureActivity activity = open(12, 5);
        Intent started = activity.getIntent();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        assertArrayEquals(new int[] {12, 5}, activity.formats);
        assertEquals("Code read", activity.statusText);

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The scanner's screen is written under target to be looked at; nothing asserts on it.
        try (FileOutputStream out = new FileOutputStream("target/scanner-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
