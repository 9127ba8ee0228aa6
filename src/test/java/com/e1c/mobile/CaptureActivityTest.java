/*
 * Tests that drive the capture screen the way the native core does. Each test opens it through the
 * static CaptureActivity.show entry, builds the activity from the intent that call started, and
 * presses its buttons or calls its camera callbacks directly. The outcome is read from the last
 * NativeOnResult call recorded in Journal. Setup registers a back camera with id 0 and a front
 * camera with id 1 and turns the camera features on, and teardown clears that static state again.
 * The helpers show, result, jpeg, awaitSave and takePhoto hold the shared open, wait and accept
 * steps. The camera2 tests also register cameras with the camera service, and the last test saves
 * renderings of the screen.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import nativecore.Journal;
import nativecore.ShadowCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Native graphics mode gives bitmaps real pixels, which the JPEG, stamp, mirroring and screen
 * checks read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {
    /**
     * The started application, used for its package manager, its cache directory and the intents
     * it has been asked to start.
     */
    App app;

    @Before
    public void startTheApp() throws Exception {
        app = AppTest.start();
        // Clearing the journal first means the last recorded call that result reads belongs to
        // this test.
        Journal.clear();
        ShadowCaptureActivity.reset();
        // Static overrides are reset so one test's choice of camera back end or tools manager does
        // not carry into the next.
        CaptureActivity.cameraImplClass = null;
        DeviceToolsManager.instance = null;
        // Legacy camera id 0 faces back and id 1 faces front; the switch test and the front photo
        // test depend on these ids.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // With all three features on, the support checks pass by default, and single tests turn
        // one off to see the other branch.
        setFeature(PackageManager.FEATURE_CAMERA, true);
        setFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        setFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    @After
    public void endTheProcess() {
        // The camera list and the app statics live beyond a single test, so they are cleared here
        // for the next startTheApp.
        ShadowCamera.clearCameraInfo();
        App.sActivity = null;
        Starter.ready = false;
    }

    void setFeature(String feature, boolean on) {
        // Changes the package manager's answer to hasSystemFeature for this feature.
        shadowOf(app.getPackageManager()).setSystemFeature(feature, on);
    }

    /**
     * Opens the screen with request id 42, which each result must echo, and with voice.m4a in the
     * cache as the audio path. Only the mode, grey flag, stamp and the two recording flags vary;
     * every other argument is fixed.
     */
    ActivityController<CaptureActivity> show(int mode, boolean grey, String stamp, boolean startRecording, boolean disableListening) {
        CaptureActivity.show(42, mode, 0, 0, 0, 90, grey, 0, stamp, new File(app.getCacheDir(), "voice.m4a").getPath(),
                0, false, 44100, 64000, startRecording, disableListening, false, false);
        // show only asks the app to start the activity, so the intent is taken from the app and
        // the activity is built from it here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity up to resumed, and idling the main looper then runs whatever it
        // posted while starting.
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        shadowMainLooper().idle();
        return controller;
    }

    /**
     * Ends a screen that should already be finishing: it runs the rest of the lifecycle and
     * returns the last journal call, which must be the result for id 42. The assert message shows
     * the unexpected call if it is not.
     */
    String result(ActivityController<CaptureActivity> controller) {
        shadowMainLooper().idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        List<String> calls = Journal.calls();
        // The result is taken as the last call, so any journal call made during pause, stop or
        // destroy would land after it and fail the check.
        String last = calls.get(calls.size() - 1);
        assertTrue(last, last.startsWith("CaptureActivity.NativeOnResult(42, "));
        return last;
    }

    static byte[] jpeg(int color) {
        // A 64 by 48 picture, the size used where the pixels do not matter.
        return jpeg(color, 64, 48);
    }

    static byte[] jpeg(int color, int width, int height) {
        // A single-colour bitmap compressed at quality 95, so the photo bytes are a real JPEG that
        // the screen can decode.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Waits until the photo review's background save has finished. */
    static void awaitSave(CaptureActivity activity) throws InterruptedException {
        // The save runs in the background and clears imageSaveTask when done, so the loop keeps
        // running main-looper work until that field is null.
        AppTest.runUntil(() -> {
            shadowMainLooper().idle();
            return activity.imageSaveTask == null;
        });
    }

    /** Takes a picture through the shutter, waits for the save and accepts it; returns the saved file. */
    File takePhoto(ActivityController<CaptureActivity> controller, byte[] picture) throws Exception {
        CaptureActivity activity = controller.get();
        CameraOldImpl camera = (CameraOldImpl) activity.cameraController;
        assertNotNull(activity.recordButton);
        activity.recordButton.performClick();
        // The shutter asks for autofocus first, so this checks the press reached the camera before
        // the picture arrives.
        assertTrue(shadowOf(camera.camera).hasRequestedAutoFocus());
        // The picture callback is called directly with the bytes, as the camera would deliver them
        // after focusing.
        camera.onPictureTaken(picture, camera.camera);
        shadowMainLooper().idle();
        // A zoom view means the screen has switched to reviewing the picture.
        assertNotNull(activity.zoomView);
        awaitSave(activity);
        // The path is read before accepting, since the expected result string is built from it.
        String path = activity.resultPath;
        activity.acceptButton.performClick();
        String result = result(controller);
        assertEquals("CaptureActivity.NativeOnResult(42, " + path + ", image/jpeg, 0, null)", result);
        return new File(path);
    }

    @Test
    public void aPhotoOnTheLegacyCameraIsSavedAsTakenAndReturnedToTheCore() throws Exception {
        // An empty file left in the photo folder shows whether opening the screen wipes earlier
        // captures.
        File old = new File(app.getCacheDir(), "multimedia/photo/old.jpg");
        old.getParentFile().mkdirs();
        new FileOutputStream(old).close();
        ActivityController<CaptureActivity> controller = show(0, false, "", false, false);
        assertFalse("the previous capture's files are wiped", old.exists());
        assertTrue(controller.get().cameraController instanceof CameraOldImpl);
        byte[] picture = jpeg(Color.BLUE);
        File file = takePhoto(controller, picture);
        assertTrue(file.getPath().startsWith(new File(app.getCacheDir(), "multimedia/photo").getPath()));
        // Without grey or a stamp the saved file holds exactly the bytes the camera returned, with
        // no decode and re-encode.
        assertArrayEquals(picture, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aGreyStampedPhotoIsDrawnAgain() throws Exception {
        // Grey plus the stamp text 12:00 makes the screen redraw the photo instead of saving the
        // camera's bytes.
        ActivityController<CaptureActivity> controller = show(0, true, "12:00", false, false);
        File file = takePhoto(controller, jpeg(Color.rgb(200, 30, 30), 576, 432));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // Redrawing keeps the 576 wide size.
        assertEquals(576, saved.getWidth());
        // The picture was a strong red, so a corner pixel whose red and green differ by under 8
        // shows the colour was turned to grey.
        int corner = saved.getPixel(2, 2);
        assertTrue(Math.abs(Color.red(corner) - Color.green(corner)) < 8);
        boolean yellow = false;
        // The scan covers the last 176 columns and 52 rows, the bottom right corner where the
        // stamp text is expected.
        for (int x = 400; x < 576; x++)
            for (int y = 380; y < 432; y++) {
                int p = saved.getPixel(x, y);
                yellow |= Color.red(p) > 150 && Color.green(p) > 150 && Color.blue(p) < 100;
            }
        assertTrue("the stamp is drawn in yellow at the bottom right", yellow);
    }

    @Test
    public void noStampIsTheSameAsAnEmptyOne() throws Exception {
        // A null stamp must leave the bytes untouched, as the empty stamp does in the first test.
        ActivityController<CaptureActivity> controller = show(0, false, null, false, false);
        byte[] picture = jpeg(Color.GREEN);
        assertArrayEquals(picture, Files.readAllBytes(takePhoto(controller, picture).toPath()));
    }

    @Test
    public void aFrontPhotoIsTurnedUprightAndMirroredAtASizeOfTheRequestedShape() throws Exception {
        // The front camera offers a square 1000x1000 size and a 4:3 1280x960 size, and is released
        // so the screen can open it.
        Camera front = Camera.open(1);
        front.getParameters().set("picture-size-values", "1000x1000,1280x960");
        front.release();
        // Camera 1 with a requested 1040 by 780, which is also 4:3, so the size of that shape,
        // 1280 wide, must be chosen over the square one.
        CaptureActivity.show(42, 0, 1, 1040, 780, 90, false, 0, "", null, 0, false, 44100, 64000, false, false, true, false);
        ActivityController<CaptureActivity> controller =
                Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowMainLooper().idle();
        Camera.Size size = ((CameraOldImpl) controller.get().cameraController).camera.getParameters().getPictureSize();
        assertEquals(1280, size.width);

        // Red in the picture's top left quarter, blue elsewhere.
        Bitmap taken = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        taken.eraseColor(Color.BLUE);
        new Canvas(taken).drawRect(0, 0, 32, 24, new android.graphics.Paint() {{ setColor(Color.RED); }});
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        taken.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        Bitmap saved = BitmapFactory.decodeFile(takePhoto(controller, jpeg.toByteArray()).getPath());
        // The 64 by 48 picture comes back 48 wide and 64 tall, so it was turned a quarter turn.
        assertEquals(48, saved.getWidth());
        assertTrue("turned upright the quarter is at the bottom left, mirrored at the bottom right",
                Color.red(saved.getPixel(40, 56)) > 150 && Color.blue(saved.getPixel(8, 56)) > 150);
    }

    @Test
    public void aCameraBackEndThatCannotBeMadeEndsTheScreenWithTheError() {
        // With the back-end class set to one the screen cannot use as a camera, it ends at once
        // with no path or type and code 3.
        CaptureActivity.cameraImplClass = ImageCaptureProcessor.class;
        ActivityController<CaptureActivity> controller = show(0, false, "", false, false);
        assertTrue(result(controller).startsWith("CaptureActivity.NativeOnResult(42, null, null, 3, "));
    }

    @Test
    public void aFailedSaveIsNotReportedAsAPhoto() throws Exception {
        List<Runnable> saves = new java.util.ArrayList<>();
        // Background tasks are queued in this list instead of running, so the test decides when
        // the save happens.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        ActivityController<CaptureActivity> controller = show(0, false, "", false, false);
        CaptureActivity activity = controller.get();
        activity.recordButton.performClick();
        CameraOldImpl camera = (CameraOldImpl) activity.cameraController;
        camera.onPictureTaken(jpeg(Color.RED), camera.camera);
        shadowMainLooper().idle();
        // The accept comes while the save still waits: the spinner waits for it, and the save
        // finds no folder to write to.
        activity.acceptButton.performClick();
        assertNotNull(activity.progressSpinner);
        // A plain file named photo in place of the folder leaves the save nowhere to write.
        new File(app.getCacheDir(), "multimedia").mkdirs();
        new FileOutputStream(new File(app.getCacheDir(), "multimedia/photo")).close();
        // Only now does the queued save run, and it fails, so the pending accept reports code 0
        // with null path and type.
        saves.forEach(Runnable::run);
        assertEquals("CaptureActivity.NativeOnResult(42, null, null, 0, null)", result(controller));
    }

    @Test
    public void theCameraIsSwitchedAndTheFlashCycled() {
        ActivityController<CaptureActivity> controller = show(0, false, "", false, false);
        CaptureActivity activity = controller.get();
        CameraOldImpl camera = (CameraOldImpl) activity.cameraController;
        // The back camera, id 0, is open first.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, camera.cameraId);
        // Switching reopens the legacy camera on the front one, id 1.
        activity.switchCameraButton.performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, camera.cameraId);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        shadowMainLooper().idle();
        assertNotNull(activity.flashButton);
        // The flash starts off; each press steps off, on, auto, and then the mode goes back to 0.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.camera.getParameters().getFlashMode());
        activity.flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.camera.getParameters().getFlashMode());
        activity.flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.camera.getParameters().getFlashMode());
        activity.flashButton.performClick();
        assertEquals(0, activity.flashlightMode);
    }

    @Test
    public void backAndCloseGiveTheirCodes() throws Exception {
        ActivityController<CaptureActivity> controller = show(0, false, "", false, false);
        CaptureActivity activity = controller.get();
        CameraOldImpl camera = (CameraOldImpl) activity.cameraController;
        activity.recordButton.performClick();
        camera.onPictureTaken(jpeg(Color.RED), camera.camera);
        awaitSave(activity);
        // Close in review goes back to the preview; back on the preview ends with code 1.
        activity.closeButton.performClick();
        // The preview runs again after close, and the screen stays open.
        assertTrue(activity.isPreviewRunning);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals("CaptureActivity.NativeOnResult(42, null, null, 1, null)", result(controller));
    }

    @Test
    public void aVideoIsRecordedToItsResultPath() {
        // A high quality recording profile for camera 0 so the recorder has settings to use.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 30, 2, 1, 1000000, 30, 640, 480, 64000, 1, 44100));
        // Mode 2 records video; the remaining arguments are fixed values.
        CaptureActivity.show(42, 2, 0, 0, 0, 0, false, 0, "", null, 0, false, 0, 0, false, false, false, false);
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        shadowMainLooper().idle();
        CaptureActivity activity = controller.get();
        // No flash button is made in this mode.
        assertNull(activity.flashButton);
        activity.recordButton.performClick();
        assertTrue(activity.isRecording);
        assertNull("the camera cannot be switched while recording", activity.switchCameraButton);
        String path = activity.resultPath;
        assertTrue(path.endsWith(".mp4"));
        // A second press on the record button stops the recording, stops the preview and offers
        // playback of the clip.
        activity.recordButton.performClick();
        assertFalse(activity.isPreviewRunning);
        assertNotNull(activity.playButton);
        activity.acceptButton.performClick();
        assertEquals("CaptureActivity.NativeOnResult(42, " + path + ", video/mp4, 0, null)", result(controller));
    }

    @Test
    public void audioIsRecordedThroughTheToolsAndReviewed() {
        String path = new File(app.getCacheDir(), "voice.m4a").getPath();
        // The player reports a length of 65000 ms for the audio file, which the review shows as
        // 01:05, one minute and five seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Mode 1 records audio, and the true flag starts recording as soon as the screen opens.
        ActivityController<CaptureActivity> controller = show(1, false, "", true, false);
        CaptureActivity activity = controller.get();
        assertTrue(activity.isRecording);
        // The multimedia tools for request 42 hold the recorder while recording; stopping sets it
        // to null.
        MultimediaToolsImpl tools = CaptureActivity.NativeGetMultimediaToolsImpl(42);
        assertNotNull(tools.mediaRecorder);
        activity.recordButton.performClick();
        assertNull(tools.mediaRecorder);
        shadowMainLooper().idle();
        assertEquals("01:05", activity.durationText.getText().toString());
        activity.playButton.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        activity.acceptButton.performClick();
        assertEquals("CaptureActivity.NativeOnResult(42, " + path + ", audio/mp4, 0, null)", result(controller));
    }

    @Test
    public void audioWithoutListeningEndsWithTheRecording() {
        // The last flag, true here, turns listening off, so stopping the recording ends the screen
        // at once with the audio result and no review.
        ActivityController<CaptureActivity> controller = show(1, false, "", false, true);
        CaptureActivity activity = controller.get();
        activity.recordButton.performClick();
        assertTrue(activity.isRecording);
        // The record button blinks between two reds while recording.
        CaptureFlashTask blink = new CaptureFlashTask(activity);
        // One run of the blink task switches the flash on and tints the record button through its
        // colour filter.
        blink.run();
        shadowMainLooper().idle();
        assertTrue(blink.flashOn);
        assertEquals(new PorterDuffColorFilter(0xFFFD3B31, PorterDuff.Mode.SRC_ATOP),
                activity.recordButton.getColorFilter());
        activity.recordButton.performClick();
        assertTrue(result(controller).endsWith(", audio/mp4, 0, null)"));
    }

    @Test
    public void theCapabilitiesFollowTheCameras() {
        assertTrue(CaptureActivity.isCameraSupported());
        assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(1));
        // The first number is the count of width and height pairs that follow: three sizes for the
        // back camera.
        assertArrayEquals(new int[]{3, 320, 240, 640, 480, 800, 600}, CaptureActivity.getSupportedCameraResolutions(0));
        setFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        // Turning off the front camera feature makes camera 1 unsupported, with no sizes at all.
        assertFalse(CaptureActivity.isSpecificDeviceCameraSupported(1));
        assertNull(CaptureActivity.getSupportedCameraResolutions(1));
        // With no camera info left, no camera is supported.
        ShadowCamera.clearCameraInfo();
        assertFalse(CaptureActivity.isCameraSupported());
    }

    /**
     * Registers a camera2 camera with full hardware level, the given facing and a flash. It reads
     * the camera service from App.sActivity, so the app must have been started first.
     */
    static void addCamera2(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    @Test
    public void aPhotoOnCamera2IsTakenThroughItsSession() throws Exception {
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT);
        // With camera2 cameras registered, the screen uses the camera2 back end, not the legacy
        // one.
        ActivityController<CaptureActivity> controller = show(0, false, "", false, false);
        CaptureActivity activity = controller.get();
        CameraNewImpl camera = (CameraNewImpl) activity.cameraController;
        shadowMainLooper().idle();
        assertNotNull(camera.device);
        assertNotNull(camera.session);
        // Once the session is open the controller reports that it is recording and also paused.
        assertTrue(camera.isRecording());
        assertTrue(camera.isPaused());
        assertTrue(CameraNewImpl.hasSeveralCameras());
        assertNotNull(activity.flashButton);
        activity.recordButton.performClick();
        shadowMainLooper().idle();
        assertFalse(activity.isFinishing());
        // The JPEG the reader gets goes through the shared review and save.
        byte[] picture = jpeg(Color.YELLOW);
        // The picture is passed to the shared review directly, so the capture request needs no
        // real image.
        camera.reviewPicture(picture);
        shadowMainLooper().idle();
        // The camera device is closed once the picture is under review.
        assertNull(camera.device);
        awaitSave(activity);
        String path = activity.resultPath;
        activity.acceptButton.performClick();
        assertEquals("CaptureActivity.NativeOnResult(42, " + path + ", image/jpeg, 0, null)", result(controller));
        assertArrayEquals(picture, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void theFlashlightUsesTheLegacyCamera() {
        // A fresh manager with no camera2 camera registered uses the legacy controller, whose
        // camera is checked below.
        DeviceToolsManager tools = new DeviceToolsManager();
        assertTrue(tools.flashlightSupported());
        tools.turnFlashlightOn(true);
        Camera camera = (Camera) ((LegacyFlashlightController) tools.getFlashlightController()).camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals("a camera that cannot focus at infinity keeps its mode", Camera.Parameters.FOCUS_MODE_AUTO,
                camera.getParameters().getFocusMode());
        // The torch needs a running preview, and turning the light off releases the camera.
        assertTrue(shadowOf(camera).isPreviewing());
        tools.turnFlashlightOn(false);
        assertTrue(shadowOf(camera).isReleased());
        // With the flash feature turned off, the flashlight counts as unsupported.
        setFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        assertFalse(tools.flashlightSupported());
    }

    @Test
    public void theFlashlightUsesCamera2WhenItIsThere() {
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK);
        DeviceToolsManager tools = new DeviceToolsManager();
        // Once a camera2 camera exists, the manager picks the camera2 controller and switches the
        // torch by the camera id.
        assertTrue(tools.getFlashlightController() instanceof Camera2FlashlightController);
        tools.turnFlashlightOn(true);
        CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        assertTrue(shadowOf(manager).getTorchMode("0"));
        tools.turnFlashlightOn(false);
        assertFalse(shadowOf(manager).getTorchMode("0"));
    }

    @Test
    public void aPlaceholderShowsForEachModesButtons() throws Exception {
        // Modes 0 to 2 are photo, audio and video, as the tests above use them, each opened, drawn
        // and closed in turn.
        for (int mode = 0; mode < 3; mode++) {
            ActivityController<CaptureActivity> controller = show(mode, false, "", false, false);
            Bitmap screen = drawScreen(controller.get(), "capture-mode-" + mode);
            // The record button's placeholder sits at the bottom centre.
            assertTrue(screen.getPixel(240, 800 - 40) != (mode == 1 ? Color.WHITE : Color.BLACK));
            if (mode == 0) {
                // In photo mode the review screen is also drawn, with a portrait 480 by 640
                // picture, and only saved for viewing.
                CameraOldImpl camera = (CameraOldImpl) controller.get().cameraController;
                controller.get().recordButton.performClick();
                camera.onPictureTaken(jpeg(Color.DKGRAY, 480, 640), camera.camera);
                awaitSave(controller.get());
                drawScreen(controller.get(), "capture-photo-review");
            }
            // Each screen is taken through its whole lifecycle before the next mode opens one.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Lays out the root view at an exact 480 by 800, draws it into a bitmap and returns that
     * bitmap.
     */
    static Bitmap drawScreen(CaptureActivity activity, String name) throws Exception {
        View root = activity.rootLayout;
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // A PNG of the rendering is written under target, relative to the working directory, named
        // after the screen.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return screen;
    }
}
