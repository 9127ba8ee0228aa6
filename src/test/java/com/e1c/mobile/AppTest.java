/*
 * Robolectric tests that drive the App activity through launch, the splash-to-content swap, a
 * failed library load, view child syncing, the floating action mode, download completion, activity
 * results and settings-screen permission requests. Each test clears the Journal first. Afterwards
 * it reads the Journal as an ordered list of strings describing calls into the core, so the
 * assertions match exact argument text. launch builds and sets up the activity, start also waits
 * for contentView, and runUntil pumps the main looper until a condition holds. App, Starter and
 * ShadowApp keep static state across tests, so endTheProcess resets it after each one.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.e1c.mobile.videocalls.ECSVideoCallForegroundService;

import nativecore.Journal;
import nativecore.ShadowApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Clearing first makes index-based checks such as calls().get(0) independent of whatever
     * earlier tests recorded.
     */
    @Before
    public void startTheProcess() {
        Journal.clear();
    }

    /**
     * These statics outlive the activity, so without this reset one test's App, readiness flag,
     * failed library load or storage access flag would carry into the next test.
     */
    @After
    public void endTheProcess() {
        App.sActivity = null;
        Starter.ready = false;
        ShadowApp.librariesLoad = true;
        App.hasStorageManagerAccess = true;
    }

    /**
     * A null intent is replaced by the package's launcher intent, as on a normal start, and
     * setup() takes the activity through its creation and resume callbacks before it is returned.
     */
    static App launch(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        if (intent == null)
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(App.class, intent).setup().get();
    }

    /**
     * Startup finishes only after queued main-looper work runs, so contentView is still null when
     * launch returns, and start blocks until it is set.
     */
    public static App start() throws InterruptedException {
        App app = launch(null);
        runUntil(() -> app.contentView != null);
        return app;
    }

    /**
     * Checks the condition before each round, so a condition that is already true returns at once;
     * otherwise it idles the main looper and sleeps 5 ms, and it fails with "timed out" once 10
     * seconds pass.
     */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void startsAndShowsTheCoresFirstScreenInPlaceOfTheSplash() throws Exception {
        // Right after setup only the splash is attached, as the first child of the content frame.
        App app = launch(null);
        UIView splash = (UIView) app.splashView;
        assertNotNull(splash.textRenderer);
        assertEquals(13, splash.contentMode);
        assertSame(splash, ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));

        // Once startup completes, rootView replaces the splash in the content frame and holds the
        // core's content view as its first child, with native object 1 and two children.
        runUntil(() -> app.contentView != null);

        assertSame(app.rootView, ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(app.contentView, app.rootView.getChildAt(0));
        assertEquals(1, ((UIView) app.contentView).nativeObject);
        assertEquals(2, app.contentView.getChildCount());
        assertNull(app.splashView);
        assertNull(splash.getParent());
        // Library loading comes first and core initialisation second, with a null argument; the
        // application state change is only required to appear somewhere later in the list.
        assertEquals("App.NativeLoadLibs()", Journal.calls().get(0));
        assertEquals("App.NativeAppInit(null)", Journal.calls().get(1));
        assertTrue(Journal.calls().contains("App.NativeApplicationStateChanged(true)"));
        assertTrue(Starter.ready);
        assertNotNull(UIThread.executor);
    }

    @Test
    public void theManifestNamesTheAppWithItsIconAndTheServicesForegroundTypes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo application = packageManager.getApplicationInfo(context.getPackageName(), 0);
        assertEquals(R.string.app_name, application.labelRes);
        assertEquals(R.drawable.ic_launcher, application.icon);
        ServiceInfo audio = packageManager.getServiceInfo(new ComponentName(context, AudioForegroundService.class), 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, audio.getForegroundServiceType());
        ServiceInfo call = packageManager.getServiceInfo(new ComponentName(context, ECSVideoCallForegroundService.class), 0);
        // The video call service is expected to declare camera and microphone together, as the
        // bitwise OR of the two flags.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                call.getForegroundServiceType());
    }

    @Test
    public void handsTheIntentThatStartedTheAppToTheCoreOnceItIsReady() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/doc"))
                .setClassName(RuntimeEnvironment.getApplication(), App.class.getName());
        App app = launch(intent);
        // No Starter call is journaled while the core is still starting, so the intent is held
        // rather than passed on during launch.
        assertFalse(Journal.calls().stream().anyMatch(call -> call.startsWith("Starter.")));

        runUntil(() -> app.contentView != null);

        // After readiness the intent reaches the core once, as its action and data URI followed by
        // null and true.
        assertTrue(Journal.calls().contains(
                "Starter.NativeProcessIntent(android.intent.action.VIEW, https://example.com/doc, null, true)"));
    }

    @Test
    public void showsTheFailureScreenWhenTheLibrariesDoNotLoad_andItsButtonClosesTheApp() throws Exception {
        // Makes the library load fail, so App takes its failure path instead of initialising the
        // core.
        ShadowApp.librariesLoad = false;
        App app = launch(null);

        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.nativeLibrariesNotLoaded),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(app.contentView);
        // When loading fails the core is never initialised and no content view is built, but the
        // activity keeps running until the dialog is answered.
        assertFalse(Journal.calls().contains("App.NativeAppInit(null)"));
        assertFalse(app.isFinishing());

        // The positive button's handler finishes the activity; idling runs any work it posted
        // before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.isFinishing());
    }

    @Test
    public void syncingChildrenKeepsOnlyTheGivenViewsInTheGivenOrder() {
        // The activity is built but not set up, so no startup or core calls run; sActivity is
        // assigned before the views below are created.
        App.sActivity = Robolectric.buildActivity(App.class).get();
        UIView parent = (UIView) UIView.create(1);
        UIView first = (UIView) UIView.create(2), second = (UIView) UIView.create(3);
        // A plain View that is not in the list passed to doSyncChildren, so syncing must drop it.
        View splash = new View(App.sActivity);
        parent.addView(first);
        parent.addView(splash);
        parent.addView(second);
        // The bounds are set before the sync so the checks below show that reordering keeps them:
        // left 5, bottom 8.
        second.layout(5, 6, 7, 8);

        // Starting from first, splash, second, the result must be second, first, with splash
        // removed and only two children left.
        parent.doSyncChildren(new IView[] {second, first});

        assertArrayEquals(new View[] {second, first}, new View[] {parent.getChildAt(0), parent.getChildAt(1)});
        assertEquals(2, parent.getChildCount());
        assertEquals(5, second.getLeft());
        assertEquals(8, second.getBottom());
    }

    @Test
    public void aFloatingActionModeShowsItsMenuInAToolbarAndHandsClicksToTheCallback() throws Exception {
        App app = start();
        List<Integer> clicked = new ArrayList<>();
        // Creates items with ids 1 and 2; a click records the id and finishes the mode, which is
        // what tears the toolbar down.
        ActionMode.Callback callback = new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(0, 1, 0, "Copy");
                menu.add(0, 2, 0, "Paste");
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                clicked.add(item.getItemId());
                mode.finish();
                return true;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        };

        // The returned helper is also stored on the app, and the toolbar popup shows one button
        // per menu item inside collapsedContent.
        ActionModeHelper mode = app.startFloatingActionMode(app.contentView, callback);

        LayoutHost toolbar = app.actionModeBar.popup;
        assertSame(mode, app.actionModeHelper);
        assertTrue(toolbar.popup.isShowing());
        assertEquals(2, toolbar.collapsedContent.getChildCount());
        assertEquals("Paste", ((Button) toolbar.collapsedContent.getChildAt(1)).getText().toString());

        toolbar.collapsedContent.getChildAt(1).performClick();
        // Idling for a full second of looper time runs delayed tasks as well as immediate ones, so
        // teardown is done before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Only Paste, id 2, was clicked, and finishing the mode cleared both app fields and hid
        // the popup.
        assertEquals(List.of(2), clicked);
        assertNull(app.actionModeHelper);
        assertNull(app.actionModeBar);
        assertFalse(toolbar.popup.isShowing());
    }

    @Test
    public void aFinishedDownloadThatTheAppStartedIsReportedToTheCore() throws Exception {
        App app = start();
        // The id returned for the download is recorded in App.downloadIds, which is how
        // completions are matched later.
        long id = App.downloadFileWithUrl("https://example.com/file.bin", app.getCacheDir() + "/file.bin");
        assertEquals(List.of(id), App.downloadIds);

        // The first broadcast carries an id the app did not start (id + 100) and must be ignored;
        // the second matches and is reported exactly once, after which its id is removed from the
        // list.
        for (long downloadId : new long[] {id + 100, id}) {
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(List.of("App.NativeDownloadTaskComplete(" + id + ")"), Journal.calls().stream()
                .filter(call -> call.startsWith("App.NativeDownloadTaskComplete")).collect(Collectors.toList()));
        assertTrue(App.downloadIds.isEmpty());
    }

    @Test
    public void anActivityStartedForTheCoreAnswersItsRequestCode() throws Exception {
        App app = start();
        // The core's request code 77 is not passed to the system; the activity starts with code
        // 10000, and its result is mapped back to 77.
        App.startDeviceApplicationAsync(new Intent(Intent.ACTION_PICK), 77);

        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(10000, started.requestCode);
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));

        // RESULT_OK is -1, and the returned data URI is the fourth argument.
        assertTrue(Journal.calls().contains("App.NativeOnActivityResult(77, true, -1, content://x/1, null, null, null, null)"));
    }

    @Test
    public void settingsScreensAnswerPermissionRequestsAtTheirRequestCodes() throws Exception {
        App app = start();
        // An external dir plus MODE_ERRORED for the all-files operation make storage access appear
        // ungranted, so the storage request has to open a settings screen.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.permissionToOp(
                Manifest.permission.MANAGE_EXTERNAL_STORAGE), app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);

        // Both requests return false because their answers are pending, and each one starts a
        // settings screen for a result.
        assertFalse(App.requestExternalStoragePermission(5));
        ShadowActivity.IntentForResult storage = shadowOf(app).getNextStartedActivityForResult();
        assertFalse(App.forceRequestImageAndVideoLibrariesPermission(6));
        ShadowActivity.IntentForResult photos = shadowOf(app).getNextStartedActivityForResult();

        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, storage.intent.getAction());
        assertEquals(9500, storage.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, photos.intent.getAction());
        assertEquals(9501, photos.requestCode);
        // Results arrive in the reverse order of the requests, so the journal shows each is
        // matched by request code (9501 to 6, 9500 to 5) rather than by order, and both pending
        // entries are removed afterwards.
        shadowOf(app).receiveResult(photos.intent, Activity.RESULT_CANCELED, null);
        shadowOf(app).receiveResult(storage.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("App.NativeOnPermission(6, false)", "App.NativeOnPermission(5, false)"), Journal.calls().stream()
                .filter(call -> call.startsWith("App.NativeOnPermission")).collect(Collectors.toList()));
        assertTrue(App.pendingPermissionRequests.isEmpty());
    }
}
