/*
 * Drives the app's bridge to the core under Robolectric. Each test starts the activity with
 * AppTest.start and clears Journal, which records calls into the core as strings. Each test then
 * checks those strings after running the main looper. The tests cover permission requests, opening
 * and sharing with other apps, device state, the sensors, keys, bundle typing, lifecycle and
 * location providers. The After method resets static state that a test may leave changed.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import nativecore.Journal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongPredicate;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    private App app;

    @Before
    public void startTheApp() throws Exception {
        app = AppTest.start();
        // Cleared so Journal.calls() holds only this test's calls; some tests compare the whole
        // list.
        Journal.clear();
    }

    @After
    public void endTheProcess() {
        // Statics the app or a test sets; left as they are, they would carry into the next test.
        App.sActivity = null;
        Starter.ready = false;
        // Put back because a test sets it to false while checking external storage.
        App.hasStorageManagerAccess = true;
    }

    private static void idle() {
        // Runs pending main-thread work, such as dialogs and calls into the core, before anything
        // is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastCall() {
        // Idles first so posted calls are recorded; returns null when nothing has been recorded.
        idle();
        List<String> calls = Journal.calls();
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /** The system's permission screen answering for every permission asked, as the user chose. */
    private void answer(boolean granted) {
        // Answers only the most recent request, with one result per permission it asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // A grant is also applied to the shadow application so later hasPermissions checks see it;
        // a denial leaves that state as it was.
        if (granted)
            shadowOf(app.getApplication()).grantPermissions(request.requestedPermissions);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivers the answer the way the platform routes a permission result back to the
        // activity, under the requestPermissions who string.
        shadowOf(app).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void eachPermissionKindIsRequestedAnsweredAndThenHeld() {
        // Each row holds the request method, the request code it must use, and the permissions it
        // must ask for, in order.
        Object[][] kinds = {
                {(LongPredicate) App::requestCameraPermission, 12345, new String[] {Manifest.permission.CAMERA}},
                {(LongPredicate) App::requestMicrophonePermission, 12346, new String[] {Manifest.permission.RECORD_AUDIO}},
                {(LongPredicate) App::requestCalendarPermission, 12347, new String[] {Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR, Manifest.permission.GET_ACCOUNTS}},
                {(LongPredicate) App::requestContactsPermission, 12348, new String[] {Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS}},
                {(LongPredicate) App::requestDialNumberPermission, 12352, new String[] {Manifest.permission.CALL_PHONE}},
                {(LongPredicate) App::requestReadCallLogPermission, 12354, new String[] {Manifest.permission.READ_CALL_LOG}},
                {(LongPredicate) App::requestHandlePhoneCallsPermission, 12353, new String[] {Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE}},
                {(LongPredicate) App::requestSendSMSPermission, 12355, new String[] {Manifest.permission.SEND_SMS}},
                {(LongPredicate) App::requestReceiveSMSPermission, 12356, new String[] {Manifest.permission.RECEIVE_SMS}},
                {(LongPredicate) App::requestReadSMSLogPermission, 12357, new String[] {Manifest.permission.READ_SMS}},
                {(LongPredicate) App::requestBluetoothPrintersPermission, 12360, new String[] {Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN}},
                {(LongPredicate) App::requestImageAndVideoLibrariesPermission, 12361, new String[] {Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}},
                {(LongPredicate) App::requestAudioLibraryPermission, 12362, new String[] {Manifest.permission.READ_MEDIA_AUDIO}},
                {(LongPredicate) App::requestPostNotificationPermission, 12363, new String[] {Manifest.permission.POST_NOTIFICATIONS}}};
        // Nothing is granted yet; this turns true once the image and video row has been granted.
        assertFalse(App.hasFullAccessToPhotoLibrary());
        long id = 100;
        for (Object[] kind : kinds) {
            LongPredicate request = (LongPredicate) kind[0];
            String[] permissions = (String[]) kind[2];
            assertFalse(App.hasPermissions(permissions));
            // While the permissions are missing the request returns false, and the answer reaches
            // the core later under the same id.
            assertFalse(request.test(++id));
            ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
            assertEquals(kind[1], asked.requestCode);
            assertArrayEquals(permissions, asked.requestedPermissions);

            answer(true);

            // The id given to the request comes back to the core with the user's answer.
            assertEquals("App.NativeOnPermission(" + id + ", true)", lastCall());
            assertTrue(App.hasPermissions(permissions));
            // A granted request records its first permission in prefs.dat; a denied one does not,
            // as the camera check further down shows.
            assertTrue(app.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE).contains(permissions[0]));
            // Once held, the request returns true at once instead of asking.
            assertTrue(request.test(id + 1000));
        }
        assertTrue(App.hasFullAccessToPhotoLibrary());

        // Background location asks for the foreground first, then for the background on its own.
        assertFalse(App.requestBackgroundGeolocationPermission(200));
        // 12349 is the foreground request; answering it leads straight to the separate background
        // request.
        assertEquals(12349, shadowOf(app).getLastRequestedPermission().requestCode);
        answer(true);
        ShadowActivity.PermissionsRequest background = shadowOf(app).getLastRequestedPermission();
        assertEquals(12350, background.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, background.requestedPermissions);
        answer(true);
        assertEquals("App.NativeOnPermission(200, true)", lastCall());
        // Foreground location is now held, so this request is already satisfied.
        assertTrue(App.requestGeolocationPermission(201));
        // Only the background permission is taken away, so the next background request asks for it
        // directly, skipping the foreground step.
        shadowOf(app.getApplication()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertFalse(App.requestBackgroundGeolocationPermission(202));
        assertEquals(12350, shadowOf(app).getLastRequestedPermission().requestCode);
        answer(false);
        assertEquals("App.NativeOnPermission(202, false)", lastCall());

        shadowOf(app.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(App.requestCameraPermission(300));
        answer(false);
        assertEquals("App.NativeOnPermission(300, false)", lastCall());
        // A denial leaves no prefs.dat entry.
        assertFalse(app.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE).contains(Manifest.permission.CAMERA));

        // Gives the environment external storage for the storage checks.
        ShadowEnvironment.addExternalDir("sdcard");
        String allFiles = AppOpsManager.permissionToOp(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // Turns the all-files access app op to errored for this package.
        shadowOf(ops).setMode(allFiles, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse("not asked yet", App.externalStoragePermissionGranted());
        App.hasStorageManagerAccess = false;
        // With the op errored, the answer stays false after the flag is cleared too.
        assertFalse(App.externalStoragePermissionGranted());
        shadowOf(ops).setMode(allFiles, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allowing the op makes access granted and sets hasStorageManagerAccess back to true.
        assertTrue(App.externalStoragePermissionGranted());
        assertTrue(App.hasStorageManagerAccess);
    }

    @Test
    public void theRationaleAsksAgainAndAnUnconfirmedMandatoryGrantIsConfirmedOrDenied() {
        // With the rationale flag set, the app shows its own dialog before asking the system.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertFalse(App.requestCameraPermission(7));
        idle();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        // The message falls back to the IDS key because permission_request_camera has no string
        // resource, as the device-state test also checks.
        assertEquals("IDS_PERMISSION_REQUEST_CAMERA", ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // No system request is made until the rationale is confirmed.
        assertNull(shadowOf(app).getLastRequestedPermission());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(12345, shadowOf(app).getLastRequestedPermission().requestCode);
        answer(false);
        assertEquals("App.NativeOnPermission(7, false)", lastCall());

        // CALL_PHONE is already granted here, yet the confirmation dialog still appears.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        boolean[] consent = {true};
        SignalLatch latch = new SignalLatch();
        String[] dial = {Manifest.permission.CALL_PHONE};
        // Returns false and shows a dialog; the consumer receives the user's answer in consent[0].
        assertFalse(App.requestPermissions(8, dial, "May the app dial?", 12352, true, new BooleanFlagConsumer(consent, latch)));
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("IDS_PERMISSION_TITLE2", shadowOf(confirm).getTitle().toString());
        assertEquals("IDS_DENY", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Deny reports false both to the core and to the consumer.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("App.NativeOnPermission(8, false)", lastCall());
        assertFalse(consent[0]);

        // After that denial the dial request no longer counts the grant as held: it shows a
        // dialog, and only the positive button leads to the system request.
        assertFalse(App.requestDialNumberPermission(9));
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(dial, shadowOf(app).getLastRequestedPermission().requestedPermissions);
        answer(true);
        assertEquals("App.NativeOnPermission(9, true)", lastCall());
        // Once confirmed and granted, the request is satisfied at once.
        assertTrue(App.requestDialNumberPermission(10));
    }

    @Test
    public void otherAppsAreOpenedSharedWithAndWaitedFor() throws Exception {
        // Registers these extensions so opened and shared files get a MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");

        assertTrue(App.openURLWithType("tel:+15550100", "tel", 55));
        ShadowActivity.IntentForResult dial = shadowOf(app).getNextStartedActivityForResult();
        // A tel address opens the dialer rather than calling.
        assertEquals(Intent.ACTION_DIAL, dial.intent.getAction());
        assertEquals("tel:+15550100", dial.intent.getDataString());
        String report = new File(app.getFilesDir(), "report.pdf").getPath();
        assertTrue(App.openURLWithType(report, "file", 56));
        ShadowActivity.IntentForResult view = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
        // A path inside the files directory becomes a content URI of the app's file provider, and
        // its type comes from the extension.
        assertEquals("content://com.e1c.mobile.fileprovider/files/report.pdf", view.intent.getDataString());
        assertEquals("application/pdf", view.intent.getType());
        assertTrue(App.openURLWithType("https://example.com/", "url", 57));
        assertEquals("https://example.com/", shadowOf(app).getNextStartedActivityForResult().intent.getDataString());
        // Results come back in reverse order, yet each reaches the core under its own id, with -1
        // for OK and 0 for canceled.
        shadowOf(app).receiveResult(view.intent, Activity.RESULT_OK, null);
        shadowOf(app).receiveResult(dial.intent, Activity.RESULT_CANCELED, null);
        // Only the process-result calls are compared, because other calls may also have been
        // recorded.
        assertEquals(List.of("App.NativeSetProcessResult(56, -1)", "App.NativeSetProcessResult(55, 0)"), Journal.calls().stream()
                .filter(call -> call.startsWith("App.NativeSetProcessResult")).collect(Collectors.toList()));

        // The entry flagged true is text; the rest are file paths.
        String[] paths = {"see the pictures", new File(app.getFilesDir(), "a.png").getPath(), new File(app.getFilesDir(), "b.jpg").getPath()};
        assertTrue(App.shareData(paths, new boolean[] {true, false, false}, "", "Share"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("see the pictures", share.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Parcelable> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(List.of(Uri.parse("content://com.e1c.mobile.fileprovider/files/a.png"),
                Uri.parse("content://com.e1c.mobile.fileprovider/files/b.jpg")), streams);
        // A single text entry gives plain SEND with text/plain, and an empty title still produces
        // a chooser.
        assertTrue(App.shareData(new String[] {"hi"}, new boolean[] {true}, "", ""));
        share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());

        Intent scanner = new Intent("com.example.SCAN");
        AtomicInteger waited = new AtomicInteger(Integer.MIN_VALUE);
        // With true the call blocks until the result arrives, so it runs on its own thread,
        // standing in for the core.
        Thread core = new Thread(() -> waited.set(App.startDeviceApplication(scanner, true)));
        core.start();
        ShadowActivity.IntentForResult started = null;
        // Polls for up to 10 s, idling the main looper, because the start is posted from the other
        // thread; other started activities are skipped.
        for (long deadline = System.currentTimeMillis() + 10000; started == null && System.currentTimeMillis() < deadline; Thread.sleep(5)) {
            idle();
            for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; )
                if (next.requestCode == 2000)
                    started = next;
        }
        assertEquals(2000, started.requestCode);
        // The calling thread is still blocked waiting for the result.
        assertTrue(core.isAlive());
        // The result's data and extras are kept for the core to read after the wait returns.
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("code:42")).putExtra("format", "QR"));
        core.join(10000);
        assertEquals(Activity.RESULT_OK, waited.get());
        assertEquals("code:42", App.getActivityResultData());
        assertEquals("QR", App.getActivityResultExtrasData().getString("format"));

        // With false the call does not wait and returns 1 at once.
        assertEquals(1, App.startDeviceApplication(new Intent("com.example.OPEN"), false));
        assertEquals("com.example.OPEN", shadowOf(app).getNextStartedActivity().getAction());

        // Setting 0 opens the app's notification settings, with the package given under both the
        // platform extra and app_package.
        App.openSystemSetting(0);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.e1c.mobile", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("com.e1c.mobile", settings.getStringExtra("app_package"));
    }

    @Test
    public void theDeviceStateIsReadAsTheCoreAsks() throws Exception {
        // 10 of 100 counts as low battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Clearing the check time forces a fresh read instead of a cached answer.
        App.lastBatteryCheckTime = 0;
        assertTrue(App.isLowBattery());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Without clearing, the cached answer stays true even though the level is now 80.
        assertTrue(App.isLowBattery());
        App.lastBatteryCheckTime = 0;
        assertFalse(App.isLowBattery());

        // Empty when no screenshot directory exists.
        assertEquals("", App.getLastScreenshotLocation());
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
        File older = new File(pictures, "older.png"), newer = new File(pictures, "newer.png"), shot = new File(dcim, "shot.png");
        pictures.mkdirs();
        assertTrue(older.createNewFile() && newer.createNewFile());
        // The most recently modified file wins: newer over older.
        older.setLastModified(1000000);
        newer.setLastModified(2000000);
        assertEquals(newer.getAbsolutePath(), App.getLastScreenshotLocation());
        dcim.mkdirs();
        assertTrue(shot.createNewFile());
        // The new DCIM file is newer still, so the search spans both directories.
        assertEquals(shot.getAbsolutePath(), App.getLastScreenshotLocation());

        App.keepScreenOn(true);
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        App.keepScreenOn(false);
        assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A QWERTY configuration counts as a hardware keyboard; no keys does not.
        app.getResources().getConfiguration().keyboard = Configuration.KEYBOARD_QWERTY;
        assertTrue(App.isHardKeyboardConnected());
        app.getResources().getConfiguration().keyboard = Configuration.KEYBOARD_NOKEYS;
        assertFalse(App.isHardKeyboardConnected());

        Bitmap snapshot = App.createSnapshot();
        // The snapshot has the content view's size.
        assertEquals(app.contentView.getWidth(), snapshot.getWidth());
        assertEquals(app.contentView.getHeight(), snapshot.getHeight());

        assertEquals(app.getString(R.string.errorHadOccurred), App.getStringResourceByName("errorHadOccurred"));
        // Null when no such string resource exists; the OrDefault form returns the given default
        // instead.
        assertNull(App.getStringResourceByName("permission_request_camera"));
        assertEquals("IDS_PERMISSION_REQUEST_CAMERA", App.getStringResourceOrDefault("permission_request_camera", "IDS_PERMISSION_REQUEST_CAMERA"));

        app.onLowMemory();
        assertEquals("App.NativeOnLowMemory()", lastCall());
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // Image changes are reported as 0 and audio changes as 2.
        assertEquals("App.NativeOnMultimediaContentChanged(0)", lastCall());
        app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        assertEquals("App.NativeOnMultimediaContentChanged(2)", lastCall());
    }

    @Test
    public void theProximitySensorReportsNearAndFarWhileItHoldsTheScreenLock() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // Readings below this maximum range count as near.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);

        App.makeProximitySensorActive(true);
        // Turning the sensor on acquires a wake lock.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                .setValues(new float[] {0f}).build());
        assertEquals("App.NativeOnProximityStateChanged(true)", lastCall());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                .setValues(new float[] {5f}).build());
        // A reading equal to the maximum range counts as far.
        assertEquals("App.NativeOnProximityStateChanged(false)", lastCall());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                .setValues(new float[] {3f}).build());
        // 3 is below the maximum again, so near is reported.
        assertEquals("App.NativeOnProximityStateChanged(true)", lastCall());

        App.makeProximitySensorActive(false);
        assertFalse(lock.isHeld());
        // Turning the sensor off releases the lock and unregisters every listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void orientationAndLocaleChangesReachTheCore() {
        App.setInterfaceOrientation(0);
        assertEquals(0, app.getRequestedOrientation());
        assertEquals(Utils.getScreenOrientation(), App.getDeviceOrientation());

        // The orientation sensor's reading counts once it has been held for more than 555 ms.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // The observer re-reads the auto-rotate setting; 1 leaves orientation unlocked.
        app.contentObserverMedia.onChange(false);
        assertFalse(app.lockDeviceOrientation);
        int turned = Utils.orientationFromRotation(1);
        // The first reading only starts the tentative timer, so nothing is reported yet.
        app.orientationListener.onOrientationChanged(270);
        assertFalse(Journal.calls().contains("App.NativeOnOrientationChanged(" + turned + ")"));
        // Backdating the start by 600 ms puts it past 555 ms; 268 falls into the same rotation, 1,
        // as 270, so it is now reported.
        App.tentativeDeviceOrientationTime -= 600;
        app.orientationListener.onOrientationChanged(268);
        assertEquals("App.NativeOnOrientationChanged(" + turned + ")", lastCall());
        assertEquals(turned, App.getDeviceOrientation());

        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        // Auto-rotate set to 0 locks the orientation.
        app.contentObserverMedia.onChange(false);
        assertTrue(app.lockDeviceOrientation);

        Configuration french = new Configuration(app.getResources().getConfiguration());
        french.setLocale(Locale.FRANCE);
        // A locale change reaches the core.
        app.onConfigurationChanged(french);
        assertEquals("App.NativeOnLocaleChanged()", lastCall());
    }

    @Test
    public void unhandledKeysAndBackReachTheCore() {
        View handler = new View(app);
        // A focusable view is added so key dispatch has a focus target.
        handler.setFocusableInTouchMode(true);
        app.contentView.addView(handler);
        handler.layout(0, 0, 10, 10);

        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // Unhandled keys reach the core as action, key code (29 for A), meta state 0 and character
        // 97.
        assertEquals(List.of("App.NativeOnKeyEvent(0, 29, 0, 97)", "App.NativeOnKeyEvent(1, 29, 0, 97)"), Journal.calls());

        // This listener consumes only DOWN, yet the UP and MULTIPLE events also return true and
        // none reaches the core, so the count stays 2.
        handler.setOnKeyListener((view, keyCode, event) -> event.getAction() == KeyEvent.ACTION_DOWN);
        assertTrue(handler.requestFocus());
        assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B)));
        assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B)));
        assertTrue(app.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_C, 2)));
        assertEquals(2, Journal.calls().size());

        app.startFloatingActionMode(app.contentView, new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add("Copy");
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        // The first back press closes the action mode without reaching the core.
        app.onBackPressed();
        assertNull(app.actionModeHelper);
        assertEquals(2, Journal.calls().size());
        app.onBackPressed();
        // With no action mode open, back reaches the core.
        assertEquals("App.NativeOnBack()", lastCall());
    }

    @Test
    public void bundleValuesAreNamedAndTypedForTheCore() {
        Bundle bundle = new Bundle();
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Uri uri = Uri.parse("content://x/1");
        Account account = new Account("anna", "com.example");
        Address address = new Address(Locale.ROOT);
        Location location = new Location("gps");
        // Each value is paired by index with the expected code below.
        Object[] values = {(byte) 1, 'c', 1.5d, 1.5f, 1, 1L, (short) 1, true, "s", new Bundle(), uri, bitmap, account, address,
                location, new byte[1], new char[1], new double[1], new float[1], new int[1], new long[1], new short[1],
                new boolean[1], new String[1], new Parcelable[] {uri}, new Parcelable[] {bitmap}, new Parcelable[] {account},
                new Parcelable[] {address}, new Parcelable[] {location}, new InternalRecordNdef[0],
                new ArrayList<>(List.of("s")), new ArrayList<>(List.of(uri)), new ArrayList<>(List.of(bitmap)),
                new ArrayList<>(List.of(account)), new ArrayList<>(List.of(address)), new ArrayList<>(List.of(location)),
                new ArrayList<>(), new Parcelable[0], new Object()};
        // Scalars and single objects get 0–14, arrays 20–34 and lists 40–45. The empty list, the
        // empty Parcelable[] and a plain Object get -1. The empty InternalRecordNdef[] still gets
        // 34.
        int[] codes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34,
                40, 41, 42, 43, 44, 45, -1, -1, -1};
        for (int i = 0; i < values.length; i++)
            assertEquals("value " + i, codes[i], App.getElementTypeCode(values[i]));

        bundle.putString("name", "Anna");
        bundle.putInt("age", 30);
        List<String> keys = List.of(App.getElementsKeys(bundle));
        assertEquals(2, keys.size());
        assertTrue(keys.containsAll(List.of("name", "age")));
        assertEquals("Anna", App.getElementValue(bundle, "name"));
        // An int stored in the bundle comes back typed as 4, the same code as an Integer.
        assertEquals(4, App.getElementTypeCode(App.getElementValue(bundle, "age")));
    }

    @Test
    public void lifecycleEventsReachTheListenersAndTheCoreAndExitEndsTheCore() {
        List<String> events = new ArrayList<>();
        app.addLifecycleListener(new ActivityLifecycleListener() {
            public void onStart() {
                events.add("start");
            }

            public void onStop() {
                events.add("stop");
            }

            public void onPause() {
                events.add("pause");
            }

            public void onResume() {
                events.add("resume");
            }

            public void onRotate() {
                events.add("rotate");
            }

            public void onDestroy() {
                events.add("destroy");
            }
        });

        // Every event reaches the listener, but only pause and resume reach the core, as
        // application state false and true.
        app.onPause();
        app.onResume();
        app.onStop();
        app.onStart();
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        // Flipping the orientation makes onConfigurationChanged report a rotation.
        turned.orientation = turned.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        app.onConfigurationChanged(turned);
        assertEquals(List.of("pause", "resume", "stop", "start", "rotate"), events);
        assertEquals(List.of("App.NativeApplicationStateChanged(false)", "App.NativeApplicationStateChanged(true)"), Journal.calls());

        // exit posts its work; after idling, the core is terminated and then its libraries
        // unloaded, the UI executor is cleared and the activity finishes.
        App.exit();
        idle();
        assertEquals(List.of("App.NativeAppTerm()", "App.NativeUnLoadLibs()"), Journal.calls().subList(2, 4));
        assertNull(UIThread.executor);
        assertTrue(app.isFinishing());
    }

    @Test
    public void providersTurnedOnAndOffReachTheCoreWhileTheWatchRuns() {
        // Both location permissions are granted so the watch can register with the location
        // manager.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // 77 is the id that each provider report carries back to the core.
        LocationTools tools = new LocationTools(77);
        tools.start();

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
        // After stop, the later GPS change is not reported.
        tools.stop();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();

        // Besides the two GPS changes, a disabled network provider is reported first.
        assertEquals(List.of("LocationTools.NativeOnProviderStatusChanged(77, network, false)",
                "LocationTools.NativeOnProviderStatusChanged(77, gps, false)",
                "LocationTools.NativeOnProviderStatusChanged(77, gps, true)"), Journal.calls());
        // stop leaves the location manager reference in place.
        assertNotNull(tools.locationManager);
    }
}
