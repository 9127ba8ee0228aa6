/*
 * Hosts a native runtime inside a single Android activity. On first creation it shows a splash
 * view, loads the native libraries on a background thread, and later swaps in the view tree that
 * native code builds through show. The static sActivity holds the live instance, and most static
 * helpers called from native code go through it to request runtime permissions, launch other apps,
 * share files, queue downloads and read battery, sensor and orientation state. Results return
 * through onActivityResult and onRequestPermissionsResult, which route by request code to native
 * callbacks using static pending-request lists and request-code ring buffers. Lifecycle callbacks
 * fan out to registered listeners and, once native content exists, report the active state to
 * native code.
 */
package com.e1c.mobile;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import compat.PermissionCompat;
import compat.ReceiverCompat;
import launcher.StartActivityTask;
import menu.ActionMenu;
import prompts.PermissionRationale;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The Runnable side is the loader thread body: onCreate starts run() on a new Thread only for the
 * first instance in the process.
 */
public class App extends Activity implements Runnable {
    /**
     * Built by createSplashView in onCreate and onConfigurationChanged; the first show call
     * reparents it under the new content view and then sets this field to null.
     */
    public View splashView;
    /**
     * Created lazily by the first show call and kept with exactly one child, the current content
     * view; a re-created activity takes it over from the previous instance.
     */
    public UIView rootView;
    /**
     * Stays null until the first show; many callbacks treat a non-null value as "native UI is
     * running" before notifying native code.
     */
    public ViewGroup contentView;
    /**
     * True between onStart and onStop; show passes it to native code whenever content is replaced.
     */
    public boolean isActive;
    /**
     * Toolbar built by startFloatingActionMode and torn down by clearActionModeState.
     */
    public ActionModeBar actionModeBar;
    /**
     * The floating action mode now open, if any; finishActionMode ends it and reports whether one
     * existed.
     */
    public ActionModeHelper actionModeHelper;
    /**
     * Anchor view whose view tree observer carries preDrawListener; clearActionModeState needs
     * both to remove that same listener instance.
     */
    public View actionModeView;
    public PreDrawLayoutListener preDrawListener;
    /**
     * Records whether super handled the last ACTION_DOWN, so that dispatchKeyEvent can swallow the
     * matching ACTION_UP instead of sending it to native code.
     */
    public boolean keyDownHandled;
    /**
     * Initialised in onCreate from the current configuration; onConfigurationChanged compares new
     * values against these two fields to detect rotation and locale changes.
     */
    public int currentOrientation;
    public Locale currentLocale;
    public ScreenOrientationListener orientationListener;
    /**
     * Set by setNfcTagHandler; onNewIntent delivers NFC tags only while this is non-null.
     */
    public NfcTagHandler nfcTagHandler;

    /**
     * Each observer gets its own Handler bound to the thread constructing the activity, and an int
     * tag that tells the three apart; onDestroy unregisters all three.
     */
    public final AutoRotateObserver contentObserverMedia = new AutoRotateObserver(this, new Handler(), 0);
    public final AutoRotateObserver contentObserverVideo = new AutoRotateObserver(this, new Handler(), 1);
    public final AutoRotateObserver contentObserverAudio = new AutoRotateObserver(this, new Handler(), 2);

    /**
     * The view is sized to Utils.getWorkArea and laid out by hand, because it is shown before any
     * parent has measured it. When Utils.chooseSplash names an asset, that image goes into a
     * UIView; otherwise a black TextView with white text is used.
     */
    public static View createSplashView(Activity activity) {
        Rect size = Utils.getWorkArea();

        var screenWidth = size.width();
        var screenHeight = size.height();
        var splashName = Utils.chooseSplash(screenWidth, screenHeight);
        if (splashName != null) {
            var content = (UIView) UIView.create(0L);
            InputStream is = null;
            Bitmap bitmap = null;
            try {
                is = activity.getAssets().open(splashName);
                bitmap = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
            } finally {
                // Runs in finally so the asset stream is closed on success and on failure; is is
                // still null when open itself threw.
                Utils.closeQuietly(is);
            }
            content.setContentImage(bitmap);
            content.contentMode = 13;
            // These bounds matter later: show reads the splash view's width and height to size the
            // first content view.
            content.layout(0, 0, screenWidth, screenHeight);
            return content;
        } else {
            var content = new TextView(activity);
            content.setText("There is no logo image.");
            content.setBackgroundColor(0xFF000000);
            content.setTextColor(0xFFFFFFFF);
            content.layout(0, 0, screenWidth, screenHeight);
            return content;
        }
    }

    /**
     * The blocking branch of startActivityInternal waits on this latch, and the end of
     * onActivityResult signals it.
     */
    public static final SignalLatch activityResultLatch = new SignalLatch();

    /**
     * Notified in onStart, onResume, onPause, onStop and onDestroy, and on rotation; a re-created
     * activity takes every listener over from the old instance.
     */
    public final ArrayList<ActivityLifecycleListener> lifecycleListeners = new ArrayList<ActivityLifecycleListener>();

    /**
     * Static, so entries outlive activity re-creation. requestPermissions and the photo-library
     * path add entries; result callbacks match them by getRequestCode against the client or
     * request code, notify native code with getRequestId, and remove them.
     */
    public final static ArrayList<EventChannel> pendingPermissionRequests = new ArrayList<EventChannel>();

    /**
     * Both arrays are filled in the static initialiser according to the running SDK level.
     */
    public static final String[] photoPermissions;
    public static final String[] audioPermissions;

    public static final String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Holds the ids returned by DownloadManager.enqueue. Whether the list is empty decides whether
     * downloadFileWithUrl registers downloadReceiver and whether onDestroy unregisters it, so that
     * receiver registration follows the list's contents.
     */
    public static final ArrayList<Long> downloadIds = new ArrayList<>();
    public static final DownloadReceiver downloadReceiver;

    public boolean lockDeviceOrientation;
    /**
     * openURLWithType stores the caller's request code at activityResultIndex and starts the
     * activity with index + 1000, so onActivityResult maps codes 1000..1099 back to the caller's
     * code. The index wraps modulo 100, so the 101st outstanding request overwrites slot 0.
     */
    public int activityResultContextIndex;
    public int activityResultIndex;
    public final long[] activityResultRequestCodes = new long[100];
    /**
     * Request codes 10000..10099 index this array, and onActivityResult passes the stored value to
     * NativeOnActivityResult as its first argument.
     */
    public final long[] activityResultContexts = new long[100];
    /**
     * The three proximity fields are set together by makeProximitySensorActive(true) and cleared
     * together by (false); a null proximitySensor means the feature is off.
     */
    public static PowerManager.WakeLock proximityWakeLock = null;
    public static Sensor proximitySensor = null;
    public static ProximitySensorListener proximityListener = null;

    /**
     * Shared state of the blocking device-application launch: startDeviceApplication resets the
     * result fields, and onActivityResult fills them for request code 2000.
     */
    public static int activityRequestCode;
    public static int activityResultCode;
    public static String activityResultData;
    public static Bundle activityResultExtras;
    public static long unusedLongField;

    /**
     * Filled by onActivityResult for request code 9000 and only stored here.
     */
    public static int pendingResultCode;
    public static Intent pendingResultIntent;

    /**
     * Reset at the start of every startActivityInternal call; that method returns its negation.
     */
    public static boolean activityStartFailed;
    /**
     * Intent handed from the calling thread to the UI-thread task in the blocking branch of
     * startActivityInternal.
     */
    public static Intent pendingIntent;

    /**
     * Cached battery fraction and the time it was read; isLowBattery rereads it at most once every
     * 30 seconds.
     */
    public static float batteryLevel;
    public static long lastBatteryCheckTime;

    /**
     * -1 means not read yet; getDeviceOrientation fills it on first use.
     */
    public static int deviceOrientation = -1;
    public static int tentativeDeviceOrientation;
    public static long tentativeDeviceOrientationTime;

    /**
     * Fetched in onStart; downloadFileWithUrl enqueues through it, so it is only usable after the
     * first onStart.
     */
    public static DownloadManager downloadManager;

    /**
     * The current activity. It is set by the first onCreate, replaced when the activity is
     * re-created, and set to null only by the onDestroy of the instance it still points to, which
     * then exits the process. Many static helpers dereference it without a null check, so they
     * must only run while an activity exists.
     */
    public static App sActivity;
    /**
     * Starts true so that the first requestExternalStoragePermission call on API 30+ opens the
     * settings screen. After a settings round trip (code 9500) it holds the outcome, and a false
     * value makes later calls report denial at once.
     */
    public static boolean hasStorageManagerAccess = true;
    public static int unusedIntField = -1;
    /**
     * Set when a background-location request on API 30+ must wait for foreground location;
     * onRequestPermissionsResult consumes it for client code 12349 and clears it after any handled
     * result.
     */
    public static boolean backgroundLocationPending;

    /**
     * Created once per process by reflection in onCreate.
     */
    public static Object sStatisticsAppMetricaObject;

    /**
     * Returns the absolute path of the most recently modified entry, or "" when the directory is
     * missing, cannot be listed (listFiles returns null) or is empty. Entries are not filtered, so
     * a subdirectory can win. Because the comparison is a strict less-than, a tie keeps the entry
     * that came earlier in listFiles order.
     */
    public static String getLatestFile(File screenshotsDir) {
        if (!screenshotsDir.exists()) {
            return "";
        }

        File[] files = screenshotsDir.listFiles();

        if (files == null) {
            return "";
        }

        int length = files.length;

        if (length != 0) {
            File lastFile = files[0];
            if (length > 1) {
                for (int i = 1; i < length; i++) {
                    File anotherFile = files[i];
                    if (lastFile.lastModified() < anotherFile.lastModified()) {
                        lastFile = anotherFile;
                    }
                }
            }

            return lastFile.getAbsolutePath();
        }
        return "";
    }

    /**
     * The app's own string resource wins; the native string table is consulted by identifier only
     * when no resource with that name exists.
     */
    public static String getStringResourceOrDefault(final String name, final String identifier) {
        final var strByName = getStringResourceByName(name);
        return (strByName == null) ? Utils.NativeLoadString(identifier) : strByName;
    }

    public static void notifyMultimediaContentChanged(int content) {
        NativeOnMultimediaContentChanged(content);
    }

    /**
     * Posts the shutdown task to the UI thread; without an activity it does nothing.
     */
    public static void exit() {
        Activity activity = sActivity;
        if (activity != null) {
            activity.runOnUiThread(new AppShutdownTask(0));
        }
    }

    /**
     * Toggles the window flag on sActivity, so an activity must exist when this is called.
     */
    public static void keepScreenOn(boolean keepOn) {
        if (keepOn)
            sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            sActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Only type 0 is handled: it opens the app's notification settings. The extras carry the
     * package both under the platform EXTRA_APP_PACKAGE key and under the "app_package" and
     * "app_uid" keys. Any other type does nothing.
     */
    public static void openSystemSetting(int type) {
        if (type == 0) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", sActivity.getPackageName());
            intent.putExtra("app_uid", sActivity.getApplicationInfo().uid);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, sActivity.getPackageName());
            sActivity.startActivity(intent);
        }
    }

    /**
     * Loader for optional libraries: UnsatisfiedLinkError is swallowed, so a missing library does
     * not stop startup. run() loads the required libraries with System.loadLibrary directly, so
     * their failures do propagate.
     */
    public static void loadNativeLibrary(String lib) {
        try {
            System.loadLibrary(lib);
        } catch (UnsatisfiedLinkError e) {
        }
    }

    public static void notifyDownloadComplete(long downloadId) {
        NativeDownloadTaskComplete(downloadId);
    }

    /**
     * Chooses between the system dialog and the settings screen. On API 34+ with a partial
     * selection already granted, and on API 23+ while the system would still show a rationale for
     * any photo permission, it goes through requestPhotoLibraryPermission. Otherwise it posts a
     * PermissionSettingsLauncher and returns false, and the outcome arrives later through
     * onActivityResult.
     */
    public static boolean forceRequestImageAndVideoLibrariesPermission(long permissionRequestCode) {
        final var sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 34 && hasPermissions(new String[]{Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED})) {
            return requestPhotoLibraryPermission(permissionRequestCode);
        }
        if (sdkInt >= Build.VERSION_CODES.M) {
            for (String permission : photoPermissions) {
                if (sActivity.shouldShowRequestPermissionRationale(permission)) {
                    return requestPhotoLibraryPermission(permissionRequestCode);
                }
            }
        }
        sActivity.runOnUiThread(new PermissionSettingsLauncher(permissionRequestCode, 1));
        return false;
    }

    /**
     * Returns true only when every permission is already granted and no confirmation is needed,
     * and always on API < 23. Otherwise it queues a pending entry under clientCode, shows a prompt
     * and returns false, and the final answer reaches NativeOnPermission with requestCode from
     * onRequestPermissionsResult. Example: CAMERA already granted and not mandatory gives true
     * with nothing queued; CAMERA denied earlier with a rationale pending gives a queued entry, a
     * posted PermissionRationale and false.
     */
    public static boolean requestPermissions(
            long requestCode, final String[] permissions, final String message, final int clientCode, final boolean mandatory, final BooleanFlagConsumer listener) {

        final var sdkInt = Build.VERSION.SDK_INT;
        boolean hasPermission = true;
        boolean shouldShowRationale = false;

        if (sdkInt >= Build.VERSION_CODES.M) {
            for (String str : permissions) {
                // A checkSelfPermission result of 0 is PERMISSION_GRANTED; a single missing
                // permission makes the whole set count as not granted.
                if (sActivity.checkSelfPermission(str) != 0) {
                    hasPermission = false;
                    if (sActivity.shouldShowRequestPermissionRationale(str)) {
                        shouldShowRationale = true;
                    }
                }
            }
            // For mandatory sets that are already fully granted, the "prefs.dat" preferences are
            // checked, where onRequestPermissionsResult stores each granted permission under its
            // own name.
            if (mandatory && hasPermission) {
                final var sp = sActivity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
                boolean shouldRequestPermissions = false;
                for (String string : permissions) {
                    if (!sp.contains(string)) {
                        shouldRequestPermissions = true;
                        break;
                    }
                }
                // Ask again when a granted permission was never confirmed through this app
                if (shouldRequestPermissions || permissions.length == 0) {
                    // In this branch the posted PermissionRequest task handles the prompt, and the
                    // method returns false although the system reports every permission as
                    // granted; an empty permissions array also takes this path.
                    var pendingPermissionRequest = new PermissionRequestData(clientCode, requestCode, listener, 1);
                    pendingPermissionRequests.add(pendingPermissionRequest);
                    sActivity.runOnUiThread(new PermissionRequest(message, permissions, clientCode, requestCode, pendingPermissionRequest, listener));
                    return false;
                }
            }
            // Skipped when everything is granted, so in that case nothing is queued and true is
            // returned.
            if (!hasPermission) {
                pendingPermissionRequests.add(new PermissionRequestData(clientCode, requestCode, listener, 0));
                if (shouldShowRationale) {
                    sActivity.runOnUiThread(new PermissionRationale(clientCode, message, permissions));
                } else {
                    sActivity.requestPermissions(permissions, clientCode);
                }
            }
        }
        return hasPermission;
    }

    /**
     * Returns true on API < 23 and for an empty array; otherwise it returns false at the first
     * permission not granted.
     */
    public static boolean hasPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (sActivity.checkSelfPermission(permission) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    static {
        // Photo permissions depend on the SDK level: images, video and the partial "user selected"
        // permission on 34+; images and video on 33; READ_EXTERNAL_STORAGE below that.
        photoPermissions = Build.VERSION.SDK_INT >= 34 ? new String[] {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        } : (Build.VERSION.SDK_INT >= 33 ? (new String[] {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO
        }) : (new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }));
        // Audio uses READ_MEDIA_AUDIO from API 33 and READ_EXTERNAL_STORAGE below it.
        audioPermissions = (Build.VERSION.SDK_INT >= 33) ? (new String[] {
            Manifest.permission.READ_MEDIA_AUDIO
        }) : (new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE
        });
        // One receiver instance for the whole process, so the register and unregister calls in
        // downloadFileWithUrl and onDestroy always refer to the same object.
        downloadReceiver = new DownloadReceiver(2);
    }

    /**
     * These bind to native libraries loaded in run(); calling one before its library is loaded
     * throws UnsatisfiedLinkError, which onActivityResult and onNewIntent rely on through their
     * probe calls.
     */
    public static native void NativeAppInit(String appBundlePath);
    public static native void NativeAppTerm();
    public static native void NativeOnPermission(long requestCode, boolean accepted);
    public static native void NativeOnActivityResult(long requestCode, boolean resultOk, int resultCode, String data, String action, String dataType, Bundle extras, ClipData clipData);
    public static native void NativeOnKeyEvent(int action, int keyCode, int modifiers, int unicode);
    public static native void NativeOnBack();
    private static native void NativeApplicationDestroy();
    public static native void NativeSetProcessResult(long requestCode, int resultCode);
    public static native boolean NativeLoadLibs();
    public static native void NativeUnLoadLibs();
    public static native void NativeOnLowMemory();
    public static native void NativeOnOrientationChanged(int orientation);
    public static native void NativeOnDesktopVisibleAreaChanged(int left, int top, int rotation);
    public static native void NativeOnLocaleChanged();
    public static native void NativeOnProximityStateChanged(boolean near);
    private static native void NativeApplicationStateChanged(boolean isActive);
    private static native void NativeDownloadTaskComplete(long downloadId);
    private static native void NativeOnMultimediaContentChanged(int content);

    /**
     * Draws the current content view into a new ARGB_8888 bitmap of its present size. It returns
     * null when there is no activity, no content, or a zero dimension because the view is not laid
     * out yet. At 4 bytes per pixel, a 1080x2340 view needs about 10 MB.
     */
    public static Bitmap createSnapshot() {
        App activity = sActivity;
        if (activity != null) {
            View contentView = activity.contentView;
            if (contentView != null) {
                if (contentView.getWidth() > 0
                    && contentView.getHeight() > 0) {
                    Bitmap bitmapSnapshot =
                        Bitmap.createBitmap(
                            contentView.getWidth(), contentView.getHeight(), Bitmap.Config.ARGB_8888);
                    contentView.draw(new Canvas(bitmapSnapshot));
                    return bitmapSnapshot;
                }
            }
        }
        return null;
    }

    /**
     * Returns the id from DownloadManager.enqueue. The file is saved to the given path, uses Wi-Fi
     * or mobile data but not roaming, and shows a notification both while running and after
     * completion.
     */
    public static long downloadFileWithUrl(String url, String filename) {
        long downloadId;

        // Locking downloadIds keeps the empty check, the receiver registration and the list update
        // together for all callers that lock it.
        synchronized (downloadIds) {
            if (downloadIds.isEmpty()) {
                // From API 33 registration goes through ReceiverCompat instead of the plain call.
                if (Build.VERSION.SDK_INT >= 33)
                    ReceiverCompat.registerReceiver(sActivity, downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                else
                    sActivity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }

            downloadId = 0;
            try {
                var request = new DownloadManager.Request(Uri.parse(url))
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setVisibleInDownloadsUi(true)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationUri(Uri.fromFile(new File(filename)));

                // Returns 0 if the request could not be built or enqueued; nothing is added to
                // downloadIds in that case, and a receiver registered for it is unregistered.
                downloadId = downloadManager.enqueue(request);
                downloadIds.add(downloadId);
            } catch (Exception e) {
                if (downloadIds.isEmpty())
                    sActivity.unregisterReceiver(downloadReceiver);
            }
        }

        return downloadId;
    }

    public static boolean externalStoragePermissionGranted() {
        // Below API 30 only the two runtime storage permissions count.
        if (Build.VERSION.SDK_INT < 30) {
            return hasPermissions(storagePermissions);
        }
        // The assignment only runs when the app is a storage manager, so that case sets the flag
        // and yields true; otherwise access is not granted.
        return Environment.isExternalStorageManager() && (hasStorageManagerAccess = true);
    }

    /**
     * Holds the data string of the last result for request code 2000; startDeviceApplication
     * resets it to null.
     */
    public static String getActivityResultData() {
        return activityResultData;
    }

    /**
     * Holds the extras of the last result for request code 2000; startDeviceApplication resets
     * them to null.
     */
    public static Bundle getActivityResultExtrasData() {
        return activityResultExtras;
    }

    /**
     * The value is read from Utils only while the cache holds -1, so later calls return the cached
     * value until other code changes deviceOrientation.
     */
    public static int getDeviceOrientation() {
        if (deviceOrientation == -1) {
            deviceOrientation = Utils.getScreenOrientation();
        }

        return deviceOrientation;
    }

    /**
     * Maps a Bundle value to a numeric tag: 0-14 for scalars and single objects, 20-28 for
     * primitive and String arrays, 29-33 for Parcelable arrays, 34 for InternalRecordNdef arrays,
     * 40-45 for ArrayLists, and -1 otherwise. Most checks compare exact classes, so subclasses do
     * not match; Uri uses instanceof because its runtime class is always a subclass. A null value
     * throws a NullPointerException.
     */
    public static int getElementTypeCode(Object elementValue) {
        final var type = elementValue.getClass();

        if (type.equals(Byte.class)) {
            return 0;
        }
        if (type.equals(Character.class)) {
            return 1;
        }
        if (type.equals(Double.class)) {
            return 2;
        }
        if (type.equals(Float.class)) {
            return 3;
        }
        if (type.equals(Integer.class)) {
            return 4;
        }
        if (type.equals(Long.class)) {
            return 5;
        }
        if (type.equals(Short.class)) {
            return 6;
        }
        if (type.equals(Boolean.class)) {
            return 7;
        }
        if (type.equals(String.class)) {
            return 8;
        }
        if (type.equals(Bundle.class)) {
            return 9;
        }
        if (elementValue instanceof Uri) {
            return 10;
        }
        if (type.equals(Bitmap.class)) {
            return 11;
        }
        if (type.equals(Account.class)) {
            return 12;
        }
        if (type.equals(Address.class)) {
            return 13;
        }
        if (type.equals(Location.class)) {
            return 14;
        }
        if (type.equals(byte[].class)) {
            return 20;
        }
        if (type.equals(char[].class)) {
            return 21;
        }
        if (type.equals(double[].class)) {
            return 22;
        }
        if (type.equals(float[].class)) {
            return 23;
        }
        if (type.equals(int[].class)) {
            return 24;
        }
        if (type.equals(long[].class)) {
            return 25;
        }
        if (type.equals(short[].class)) {
            return 26;
        }
        if (type.equals(boolean[].class)) {
            return 27;
        }
        if (type.equals(String[].class)) {
            return 28;
        }
        // Only an array whose exact class is Parcelable[] gets here; its kind comes from the first
        // element alone, so an empty array or an unlisted element type falls through and ends at
        // -1.
        if (type.equals(Parcelable[].class)) {
            Parcelable[] parcelableArray = (Parcelable[]) elementValue;

            if (parcelableArray.length > 0) {
                var parcelable = parcelableArray[0];

                if (parcelable instanceof Uri) {
                    return 29;
                }
                if (parcelable instanceof Bitmap) {
                    return 30;
                }
                if (parcelable instanceof Account) {
                    return 31;
                }
                if (parcelable instanceof Address) {
                    return 32;
                }
                if (parcelable instanceof Location) {
                    return 33;
                }
            }
        }
        if (type.equals(InternalRecordNdef[].class)) {
            return 34;
        }
        // Only the first element is inspected; an empty list or an unlisted element type yields
        // -1.
        if (elementValue instanceof ArrayList && !((ArrayList) elementValue).isEmpty()) {
            var listEntry = ((ArrayList) elementValue).get(0);

            if (listEntry instanceof String) {
                return 40;
            }
            if (listEntry instanceof Uri) {
                return 41;
            }
            if (listEntry instanceof Bitmap) {
                return 42;
            }
            if (listEntry instanceof Account) {
                return 43;
            }
            if (listEntry instanceof Address) {
                return 44;
            }
            if (listEntry instanceof Location) {
                return 45;
            }
        }

        return -1;
    }

    public static Object getElementValue(Bundle bundle, String key) {
        // Uses the untyped Bundle.get so that any value can be handed on to getElementTypeCode.
        return bundle.get(key);
    }

    public static String[] getElementsKeys(Bundle bundle) {
        // Copies the key set into a correctly sized array, in the key set's iteration order.
        var keySet = bundle.keySet();
        var keys = new String[keySet.size()];
        return keySet.toArray(keys);
    }

    /**
     * DCIM/Screenshots is searched first and Pictures/Screenshots only when the first gives
     * nothing, so a newer file in the second folder is not returned if the first folder has any
     * entry.
     */
    public static String getLastScreenshotLocation() {
        var path = getLatestFile(new File(new StringBuilder()
                .append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath())
                .append(File.separator)
                .append("Screenshots").toString()));

        if (!path.isEmpty())
            return path;

        path = getLatestFile(new File(new StringBuilder()
                .append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath())
                .append(File.separator)
                .append("Screenshots")
                .toString()));

        if (!path.isEmpty())
            return path;

        return "";
    }

    public static String getStringResourceByName(String aString) {
        final Resources resources = sActivity.getResources();
        // getIdentifier returns 0 when no string resource has that name, which becomes the null
        // result.
        final int resId = resources.getIdentifier(aString, "string", sActivity.getPackageName());

        if (resId > 0) {
            return resources.getString(resId);
        } else {
            return null;
        }
    }

    /**
     * Текущий статус получения полного доступа к галерее (фото и видео):
     * начиная с Android 13 проверяются разрешения на изображения и видео,
     * на более ранних версиях — разрешение READ_EXTERNAL_STORAGE.
     */
    public static boolean hasFullAccessToPhotoLibrary() {
        // Only the image and video permissions count here, so on API 34 a partial "user selected"
        // grant alone does not give full access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return PermissionCompat.checkReadMediaImages(sActivity) == PackageManager.PERMISSION_GRANTED &&
                    PermissionCompat.checkReadMediaVideo(sActivity) == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PermissionCompat.checkReadExternalStorage(sActivity) == PackageManager.PERMISSION_GRANTED;
        }
        return Utils.checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
    }

    public static void hideContextMenu() {
        App activity = sActivity;
        if (activity != null) {
            activity.finishActionMode();
        }
    }

    /**
     * Only the keyboard type in the configuration is checked, not whether a hardware keyboard is
     * hidden.
     */
    public static boolean isHardKeyboardConnected() {
        int keyboard = sActivity.getResources().getConfiguration().keyboard;
        switch (keyboard) {
            case Configuration.KEYBOARD_NOKEYS:
            case Configuration.KEYBOARD_UNDEFINED:
                return false;
            default:
                return true;
        }
    }

    public static boolean isInterfaceOrientationSupported(int orientation) {
        // The orientation argument is ignored; any orientation is accepted while an activity
        // exists.
        return sActivity != null;
    }

    /**
     * Example: level 10 with scale 100 gives 0.10, and 0.10 <= 0.11 reports low; 12/100 gives 0.12
     * and does not. batteryLevel starts at 0, so until one read succeeds the method reports low
     * battery.
     */
    public static boolean isLowBattery() {
        final var cur = System.currentTimeMillis();
        final Context activity = sActivity;
        if (activity != null && (lastBatteryCheckTime == 0 || cur - lastBatteryCheckTime >= 30 * 1000)) {
            // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
            // anything.
            final var batteryStatus = activity.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatus != null) {
                final var level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                final var scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // When either extra is missing (-1), neither the cache nor its timestamp changes,
                // so the next call tries again right away.
                if (level >= 0 && scale >= 0) {
                    batteryLevel = (float) level / (float) scale;
                    lastBatteryCheckTime = cur;
                }
            }
        }
        return batteryLevel <= 0.11f;
    }

    /**
     * With true it registers a proximity listener and acquires a PROXIMITY_SCREEN_OFF wake lock,
     * which lets the system blank the screen while something is near. A device without a proximity
     * sensor returns before any of this. With false it unregisters, releases the lock if held and
     * clears all three fields.
     */
    public static void makeProximitySensorActive(final boolean status) {
        if (status) {
            final var mSensorManager = (SensorManager) sActivity.getSystemService(SENSOR_SERVICE);
            proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (proximitySensor == null)
                return;
            proximityListener = new ProximitySensorListener();
            mSensorManager.registerListener(proximityListener, proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL);
            final var powerManager = (PowerManager) sActivity.getSystemService(POWER_SERVICE);
            proximityWakeLock =
                powerManager.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ProximityWakeLock:");
            if (!proximityWakeLock.isHeld())
                proximityWakeLock.acquire();
        } else {
            if (proximitySensor == null)
                return;
            ((SensorManager) sActivity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(
                proximityListener, proximitySensor);
            if (proximityWakeLock != null && proximityWakeLock.isHeld())
                proximityWakeLock.release();
            proximitySensor = null;
            proximityWakeLock = null;
            proximityListener = null;
        }
    }

    public static boolean requestSmsPermission(final long requestCode, final String message) {
        // Asks for all three SMS permissions under client code 12358 as a mandatory set, so
        // requestPermissions also checks the stored confirmations.
        return requestPermissions(requestCode,
                new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS},
                message, 12358, true, null);
    }

    /**
     * Requests photoPermissions under client code 12361, not mandatory; the message comes from the
     * app resource or else the native string table.
     */
    public static boolean requestPhotoLibraryPermission(final long permission) {
        var message = getStringResourceByName("permission_request_image_video");
        if (message == null) {
            message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_PHOTO_VIDEO_LIBRARY");
        }
        return requestPermissions(permission, photoPermissions,
                message, 12361, false, null);
    }

    /**
     * Same flow as the photo request, using audioPermissions and client code 12362.
     */
    public static boolean requestAudioLibraryPermission(final long permission) {
        var message = getStringResourceByName("permission_request_audio");
        if (message == null) {
            message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_MUSIC_LIBRARY");
        }
        return requestPermissions(permission, audioPermissions,
                message, 12362, false, null);
    }

    /**
     * On API 29, background and foreground location are requested together under 12349. From API
     * 30 foreground location comes first; if it is already granted, background location is
     * requested under 12350. If not, backgroundLocationPending lets onRequestPermissionsResult ask
     * for background location after the foreground grant. Below 29 only foreground location is
     * requested.
     */
    public static boolean requestBackgroundGeolocationPermission(final long permissionRequestCode) {
        final var sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt == 29) {
            return requestPermissions(permissionRequestCode,
                    new String[]{
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    getStringResourceOrDefault(
                            "permission_request_background_geolocation",
                            "IDS_PERMISSION_REQUEST_BACKGROUND_GEOLOCATION"), 12349, false, null);
        }
        // Runs for every level except 29, including below 29, where its result is returned as is.
        final var requestGeolocation = requestGeolocationPermission(permissionRequestCode);
        if (sdkInt >= 30) {
            if (requestGeolocation) {
                return requestPermissions(permissionRequestCode, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    getStringResourceOrDefault(
                            "permission_request_background_geolocation",
                            "IDS_PERMISSION_REQUEST_BACKGROUND_GEOLOCATION"), 12350, false, null);
            } else {
                // Returns false now; the background request is sent from
                // onRequestPermissionsResult when client code 12349 reports a grant.
                backgroundLocationPending = true;
                return false;
            }
        }
        return requestGeolocation;
    }

    /**
     * Bluetooth connect and scan are runtime permissions only from API 31; on older levels true is
     * returned without asking.
     */
    public static boolean requestBluetoothPrintersPermission(long permissionRequestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return requestPermissions(permissionRequestCode,
                new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN
                },
                getStringResourceOrDefault(
                        "permission_request_bluetooth_printers",
                        "IDS_PERMISSION_REQUEST_BLUETOOTH_PRINTERS"), 12360, false, null);
        }
        return true;
    }

    public static boolean requestCalendarPermission(long permissionRequestCode) {
        // Calendar read and write plus GET_ACCOUNTS, under client code 12347.
        return requestPermissions(permissionRequestCode,
                new String[]{
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR,
                        Manifest.permission.GET_ACCOUNTS
                },
                getStringResourceOrDefault(
                        "permission_request_calendar",
                        "IDS_PERMISSION_REQUEST_CALENDAR"), 12347, false, null);
    }

    public static boolean requestCameraPermission(long permissionRequestCode) {
        // Camera permission under client code 12345; the message comes from the app resource or
        // else the native string table.
        return requestPermissions(permissionRequestCode,
                new String[]{Manifest.permission.CAMERA},
                getStringResourceOrDefault(
                        "permission_request_camera",
                        "IDS_PERMISSION_REQUEST_CAMERA"), 12345, false, null);
    }

    public static boolean requestContactsPermission(long permissionRequestCode) {
        // Contacts read and write plus GET_ACCOUNTS, under client code 12348.
        return requestPermissions(permissionRequestCode,
                new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.GET_ACCOUNTS
                },
                getStringResourceOrDefault(
                        "permission_request_contacts",
                        "IDS_PERMISSION_REQUEST_CONTACTS"), 12348, false, null);
    }

    /**
     * CALL_PHONE as a mandatory request under client code 12352.
     */
    public static boolean requestDialNumberPermission(long permissionRequestCode) {
        String permissionRationale = getStringResourceByName("permission_request_phone");
        if (permissionRationale == null) {
            permissionRationale = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_CALL_PHONE");
        }
        return requestPermissions(permissionRequestCode,
                new String[]{Manifest.permission.CALL_PHONE},
                permissionRationale,
                12352, true, null);
    }

    /**
     * Below API 30 this is a normal runtime request under 12351. From API 30 all-files access
     * counts instead: when already granted, or already known to be refused, native code is told at
     * once and true is returned. Otherwise the settings screen is opened and the answer arrives
     * through request code 9500.
     */
    public static boolean requestExternalStoragePermission(long permissionRequestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            var message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_EXTERNAL_STORAGE");
            return requestPermissions(permissionRequestCode,
                storagePermissions,
                    message,
                12351, false, null);
        }
        if (Environment.isExternalStorageManager()) {
            hasStorageManagerAccess = true;
            NativeOnPermission(permissionRequestCode, true);
            return true;
        }
        if (!hasStorageManagerAccess) {
            NativeOnPermission(permissionRequestCode, false);
            return true;
        }

        sActivity.runOnUiThread(new PermissionSettingsLauncher(permissionRequestCode, 0));
        return false;
    }

    /**
     * Client code 12349 is shared with the API 29 background request; onRequestPermissionsResult
     * checks this code to chain a pending background request.
     */
    public static boolean requestGeolocationPermission(long permissionRequestCode) {
        return requestPermissions(permissionRequestCode, 
            new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS
            },
            getStringResourceOrDefault(
                    "permission_request_geolocation",
                    "IDS_PERMISSION_REQUEST_GEOLOCATION"), 12349, false, null);
    }

    /**
     * When the app defines the call-log message resource, the same three permissions use client
     * code 12359; otherwise they use 12353. Both requests are mandatory.
     */
    public static boolean requestHandlePhoneCallsPermission(long permissionRequestCode) {
        String permissionRationale = getStringResourceByName("permission_request_call_log");
        if (permissionRationale != null) {
            return requestPermissions(permissionRequestCode,
                    new String[]{
                            Manifest.permission.READ_CALL_LOG,
                            Manifest.permission.PROCESS_OUTGOING_CALLS,
                            Manifest.permission.READ_PHONE_STATE
                    },
                    permissionRationale,
                    12359, true, null);
        }
        return requestPermissions(permissionRequestCode,
            new String[]{
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.PROCESS_OUTGOING_CALLS,
                    Manifest.permission.READ_PHONE_STATE
            },
            Utils.NativeLoadString("IDS_PERMISSION_REQUEST_HANDLE_PHONE_CALLS"),
            12353, true, null);
    }

    /**
     * Returns true without a prompt when the level-specific check passes; on API 34+ a partial
     * "user selected" grant is enough. Otherwise it falls through to
     * requestPhotoLibraryPermission.
     */
    public static boolean requestImageAndVideoLibrariesPermission(long permission) {
        final var sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (hasPermissions(new String[]{Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED})) {
                return true;
            }
        } else if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            if (hasPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO})) {
                return true;
            }
        } else if (hasPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
            return true;
        }
        return requestPhotoLibraryPermission(permission);
    }

    /**
     * RECORD_AUDIO under client code 12346.
     */
    public static boolean requestMicrophonePermission(long permissionRequestCode) {
        return requestPermissions(permissionRequestCode,
                new String[]{Manifest.permission.RECORD_AUDIO},
                getStringResourceOrDefault(
                        "permission_request_microphone",
                        "IDS_PERMISSION_REQUEST_MICROPHONE"), 12346, false, null);
    }

    /**
     * POST_NOTIFICATIONS exists as a runtime permission from API 33; earlier levels return true
     * without asking.
     */
    public static boolean requestPostNotificationPermission(final long requestCode) {
        if (Build.VERSION.SDK_INT >= 33) {
            var message = getStringResourceByName("permission_post_notifications");
            if (message == null) {
                message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_POST_NOTIFICATIONS");
            }
            return requestPermissions(
                requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                message,
                12363, false, null
            );
        }

        return true;
    }

    /**
     * With the call-log message resource this asks for the same three permissions and code 12359
     * as requestHandlePhoneCallsPermission; without it, only READ_CALL_LOG under 12354.
     */
    public static boolean requestReadCallLogPermission(long permissionRequestCode) {
        String permissionRationale = getStringResourceByName("permission_request_call_log");
        if (permissionRationale != null) {
            return requestPermissions(permissionRequestCode,
                    new String[]{
                            Manifest.permission.READ_CALL_LOG,
                            Manifest.permission.PROCESS_OUTGOING_CALLS,
                            Manifest.permission.READ_PHONE_STATE
                    },
                    permissionRationale,
                    12359, true, null);
        }
        return requestPermissions(permissionRequestCode,
            new String[]{
                    Manifest.permission.READ_CALL_LOG
            }, 
            Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_CALL_LOG"),
            12354, true, null);
    }

    /**
     * When the app defines the SMS message resource, all three SMS permissions are requested
     * through requestSmsPermission; otherwise only READ_SMS under 12357.
     */
    public static boolean requestReadSMSLogPermission(long permissionRequestCode) {
        var message = getStringResourceByName("permission_request_sms");
        if (message != null) {
            return requestSmsPermission(permissionRequestCode, message);
        }
        return requestPermissions(permissionRequestCode,
                new String[]{Manifest.permission.READ_SMS},
                Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_SMS_LOG"), 12357, true, null);
    }

    /**
     * Same choice as the other SMS requests, falling back to RECEIVE_SMS alone under 12356.
     */
    public static boolean requestReceiveSMSPermission(final long permissionRequestCode) {
        var message = getStringResourceByName("permission_request_sms");
        if (message != null) {
            return requestSmsPermission(permissionRequestCode, message);
        }
        return requestPermissions(permissionRequestCode,
            new String[]{Manifest.permission.RECEIVE_SMS},
            Utils.NativeLoadString("IDS_PERMISSION_REQUEST_RECEIVE_SMS"),
            12356, true, null);
    }

    /**
     * Same choice as the other SMS requests, falling back to SEND_SMS alone under 12355.
     */
    public static boolean requestSendSMSPermission(final long permissionRequestCode) {
        var message = getStringResourceByName("permission_request_sms");
        if (message != null) {
            return requestSmsPermission(permissionRequestCode, message);
        }
        return requestPermissions(permissionRequestCode,
            new String[]{Manifest.permission.SEND_SMS},
            Utils.NativeLoadString("IDS_PERMISSION_REQUEST_SEND_SMS"),
            12355, true, null);
    }

    /**
     * paths and isText are parallel arrays, so isText must be at least as long as paths. Text
     * entries go to EXTRA_TEXT; files become content URIs through ExFileProvider, and any file
     * whose conversion throws is left out. Returns true once the chooser has started, false if
     * there is no activity or the launch fails.
     */
    public static boolean shareData(String[] paths, boolean[] isText, String mimeType, String title) {
        if (sActivity != null) {

            final var intent = new Intent();
            final var textData = new ArrayList<String>();
            final var streamData = new ArrayList<Uri>();
            final var extensions = new ArrayList<String>();

            for (int i = 0; i < paths.length; i += 1) {
                if (isText[i]) {
                    textData.add(paths[i]);
                }
                else {
                    try {
                        final var filePath = paths[i];
                        final var extIndex = filePath.lastIndexOf('.');
                        // Only a dot after the first character counts, so a name like ".profile"
                        // adds no extension.
                        if (extIndex > 0) {
                            extensions.add(filePath.substring(extIndex + 1).toLowerCase());
                        }

                        final var uri = ExFileProvider.toContentUri(sActivity, filePath);
                        streamData.add(uri);
                    }
                    catch (Exception ignored) {
                    }
                }
            }

            // One item goes in as a single extra and several as an array list, matching
            // ACTION_SEND and ACTION_SEND_MULTIPLE below.
            if (textData.size() > 1)
                intent.putStringArrayListExtra(Intent.EXTRA_TEXT, textData);
            else if (textData.size() == 1) {
                intent.putExtra(Intent.EXTRA_TEXT, textData.get(0));
            }

            if (streamData.size() > 1)
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streamData);
            else if (streamData.size() == 1)
                intent.putExtra(Intent.EXTRA_STREAM, streamData.get(0));

            if (mimeType.trim().length() == 0) {
                if (!extensions.isEmpty()) {
                    String mimeTypePrefix = null;
                    String mimeTypeSuffix = null;

                    for (var extension : extensions) {
                        var extensionMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        if (extensionMimeType == null) {
                            extensionMimeType = "*/*";
                        }
                        var typeWithSubtype = extensionMimeType.split("/");
                        mimeTypePrefix = (mimeTypePrefix == null) ? typeWithSubtype[0] : (mimeTypePrefix.compareTo(typeWithSubtype[0]) != 0 ? "*" : mimeTypePrefix);
                        mimeTypeSuffix = (mimeTypeSuffix == null) ? typeWithSubtype[1] : (mimeTypeSuffix.compareTo(typeWithSubtype[1]) != 0 ? "*" : mimeTypeSuffix);
                    }
                    mimeType = mimeTypePrefix + "/" + mimeTypeSuffix;
                } else {
                    if (textData.size() > 0)
                        mimeType = "text/plain";
                    else mimeType = "*/*";
                }
            }

            // SEND_MULTIPLE is used when either list holds more than one item.
            intent.setAction((textData.size() > 1 || streamData.size() > 1)
                    ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            // The grant flags go on both the inner intent and the chooser, so the chosen app can
            // open the content URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setType(mimeType);

            try {
                // An empty title becomes null, which leaves the chooser with the system's default
                // title.
                final var chooser = Intent.createChooser(intent, (title.length() > 0) ? title : null);
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                sActivity.startActivity(chooser);
                return true;
            } catch (ActivityNotFoundException e) {
                System.out.println("Activity not found: " + e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Replaces the root's single child with the given view, cancelling any animation still running
     * on the previous content. The argument must be a ViewGroup at runtime, and as a view-tree
     * change this must run on the UI thread.
     */
    public static void show(final IView view) {
        final var activity = sActivity;
        final var view2 = (ViewGroup) view;

        if (activity.contentView != null) {
            var animation = activity.contentView.getAnimation();
            if (animation != null)
                animation.cancel();
        }

        // The root view is created once and reused for every later show call, including by
        // re-created activities.
        if (activity.rootView == null) {
            activity.rootView = (UIView) UIView.create(0L);
            activity.rootView.setScrollContainer(true);
            activity.rootView.isRootView = true;
            activity.rootView.contentMode = 4096;
            activity.rootView.setClipChildren(true);
        }

        activity.rootView.removeAllViews();
        activity.rootView.addView(view2);

        // Only on the first call: the root becomes the window content, the new view takes the
        // splash view's laid-out size, and the splash is added as its last child so it draws over
        // the native content; then the splash reference is dropped.
        if (activity.contentView == null) {
            activity.setContentView(activity.rootView);
            view2.layout(0, 0, activity.splashView.getWidth(), activity.splashView.getHeight());
            view2.addView(activity.splashView);
            activity.splashView.layout(0, 0, activity.splashView.getWidth(), activity.splashView.getHeight());
            activity.splashView = null;
        }
        activity.contentView = view2;
        if (view2 != null) {
            // Native code learns the current active state each time content is replaced.
            NativeApplicationStateChanged(activity.isActive);
        }
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Without flag, the activity starts at once and only ActivityNotFoundException counts as
     * failure. The result is the negation of activityStartFailed, which is reset here on entry.
     */
    public static boolean startActivityInternal(Intent intent, boolean flag, int index) {
        activityStartFailed = false;

        // The synchronous path sets the lock before posting to the UI thread, then blocks this
        // (non-UI) thread until onActivityResult calls activityResultLatch.signal(). It must never be
        // called on the UI thread.
        if (flag) {
            pendingIntent = intent;
            activityRequestCode = index;
            synchronized (activityResultLatch) {
                activityResultLatch.signaled = true;
            }
            sActivity.runOnUiThread(new AppShutdownTask(2));
            activityResultLatch.await();
        } else {
            try {
                sActivity.startActivity(intent);
                activityResultCode = 1;
            } catch (ActivityNotFoundException nf) {
                System.out.println("Activity not found: " + intent);
                activityStartFailed = true;
            }
        }

        return !activityStartFailed;
    }

    /**
     * Returns false when there is no activity or root view; otherwise the focus is cleared and
     * true is returned.
     */
    public static boolean clearViewFocus(View view) {
        App activity = sActivity;
        if (activity != null) {
            UIView root = activity.rootView;
            if (root != null) {
                // The root must be focusable, or clearing the focus would leave no view to take
                // it.
                root.setFocusableInTouchMode(true);
                root.setFocusable(true);
                // Block descendants for a moment so the focus goes to the root view instead of another child
                int descendantFocusability = root.getDescendantFocusability();
                root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                view.clearFocus();
                // The saved focusability is restored straight after clearFocus, so later focus
                // rules on the root stay unchanged.
                root.setDescendantFocusability(descendantFocusability);
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the shared result fields, then runs the launch under request code 2000. With
     * waitResult the call blocks until onActivityResult has stored the result, which is returned.
     * Returns RESULT_CANCELED when there is no activity or the launch failed.
     */
    public static int startDeviceApplication(Intent intent, boolean waitResult) {
        activityResultCode = Activity.RESULT_CANCELED;
        activityResultData = null;
        activityResultExtras = null;

        if (sActivity != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (startActivityInternal(intent, waitResult, 2000)) {
                return activityResultCode;
            }
        }
        return Activity.RESULT_CANCELED;
    }

    /**
     * Fire-and-forget: the start is posted to the UI thread and its outcome is tied to requestCode
     * by StartActivityTask.
     */
    public static void startDeviceApplicationAsync(Intent intent, long requestCode) {
        if (sActivity != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            sActivity.runOnUiThread(new StartActivityTask(intent, requestCode));
        }
    }

    /**
     * "tel" opens the dialer, anything else a VIEW intent. Example: index 5 and requestCode 42
     * store 42 in slot 5 and start with code 1005; onActivityResult then calls
     * NativeSetProcessResult(42, resultCode). The index moves only after a successful start.
     */
    public static boolean openURLWithType(String url, String type, long requestCode) {
        if (sActivity != null) {
            Intent intent = new Intent();
            intent.setAction(type.equalsIgnoreCase("tel") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri uri = ExFileProvider.toContentUri(sActivity, url);
            int extIndex;
            // For "file" URLs with an extension the MIME type comes from the extension;
            // getMimeTypeFromExtension may return null, which leaves the type unset.
            if (type.equalsIgnoreCase("file") && (extIndex = url.lastIndexOf('.')) > 0) {
                String extension = url.substring(extIndex + 1).toLowerCase();
                intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            } else {
                intent.setData(uri);
            }
            try {
                App activity = sActivity;
                long[] requestCodes = activity.activityResultRequestCodes;
                int index = activity.activityResultIndex;
                requestCodes[index] = requestCode;
                activity.startActivityForResult(intent, index + 1000);
                activity.activityResultIndex = (activity.activityResultIndex + 1) % activity.activityResultRequestCodes.length;
                return true;
            } catch (Throwable e) {
                System.out.println("Activity not found: " + pendingIntent);
                System.out.println("error: " + e);
                return false;
            }
        }
        return false;
    }

    public static void setInterfaceOrientation(int orientation) {
        if (isInterfaceOrientationSupported(orientation)) {
            sActivity.setRequestedOrientation(orientation);
        }
    }

    /**
     * super runs first, so views get the event before native code. Events carrying the 0x40000000
     * flag bit return super's answer with no bookkeeping. Example: an EditText consumes
     * ACTION_DOWN, keyDownHandled becomes true, and the matching ACTION_UP returns true without
     * reaching native code.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        final boolean handled = super.dispatchKeyEvent(event);
        if ((event.getFlags() & 0x40000000) != 0)
            return handled;
        if (action == KeyEvent.ACTION_DOWN) {
            this.keyDownHandled = handled;
        } else if (action == KeyEvent.ACTION_UP) {
            if (this.keyDownHandled) {
                this.keyDownHandled = false;
                return true;
            }
        } else
            return true;
        // Only down and up events that no view consumed are forwarded, with the meta state as
        // modifiers.
        if (!handled)
            NativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getMetaState(), event.getUnicodeChar());
        return handled;
    }

    /**
     * Any open mode is finished and its toolbar state cleared first, so at most one floating mode
     * exists. Returns null when the callback's onCreateActionMode refuses, and then no toolbar or
     * pre-draw listener is registered.
     */
    public final ActionModeHelper startFloatingActionMode(View view, ActionMode.Callback callback) {
        final var callbackWrapper = new ActionModeCallbackWrapper(this, callback);
        Window window = getWindow();
        ActionModeHelper startedMode = null;
        boolean windowDestroyed = false;
        try {
            // Probes Window.isDestroyed by reflection on this activity's window; any failure leaves
            // windowDestroyed false, so onActionModeStarted is still delivered.
            windowDestroyed = (Boolean) Window.class.getMethod("isDestroyed", null).invoke(window, null);
        } catch (Throwable e) {
        }
        ActionModeHelper previousMode = actionModeHelper;
        if (previousMode != null) {
            previousMode.finish();
        }
        clearActionModeState();
        ActionModeHelper mode = new ActionModeHelper(this, callbackWrapper, view);
        actionModeView = view;
        // Created even when the callback later refuses, and kept together with actionModeView
        // until the next clearActionModeState call.
        preDrawListener = new PreDrawLayoutListener(mode);
        ActionMenu actionMenu = mode.menu;
        if (callbackWrapper.delegate.onCreateActionMode(mode, actionMenu)) {
            actionModeHelper = mode;
            ActionModeBar bar = new ActionModeBar(this, window, rootView);
            actionModeBar = bar;
            ActionModeHelper current = actionModeHelper;
            bar.menu = current.menu;
            bar.menuItemClickListener = new MenuItemClickHandler(current);
            current.toolbar = bar;
            ToolbarVisibilityHelper visibilityHelper = new ToolbarVisibilityHelper(bar);
            current.visibilityHelper = visibilityHelper;
            // The visibility flags are set before invalidate, so the first layout of the toolbar
            // starts from a known state.
            visibilityHelper.hideRequested = false;
            visibilityHelper.moving = false;
            visibilityHelper.outOfBounds = false;
            visibilityHelper.windowFocused = true;
            visibilityHelper.active = true;
            current.invalidate();
            // The pre-draw listener is added only for an accepted mode, on the same view tree that
            // clearActionModeState later detaches it from.
            actionModeView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            startedMode = mode;
        }
        // The window callback is told about the new mode only when one started and the window is
        // not known to be destroyed; AbstractMethodError is tolerated for callbacks that lack this
        // method.
        if (startedMode != null && window.getCallback() != null && !windowDestroyed) {
            try {
                window.getCallback().onActionModeStarted(startedMode);
            } catch (AbstractMethodError e) {
            }
        }
        return startedMode;
    }

    public final void addLifecycleListener(ActivityLifecycleListener listener) {
        // No duplicate check: a listener added twice receives each event twice.
        lifecycleListeners.add(listener);
    }
    public final void removeLifecycleListener(ActivityLifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Until native content exists, the splash is rebuilt, so it matches the new work area
        // after a rotation.
        if (contentView == null) {
            splashView = createSplashView(this);
            this.setContentView(splashView);
        }
        if (currentOrientation != configuration.orientation) {

            // Listeners get onRotate once per change of orientation, not on every configuration
            // change.
            for (ActivityLifecycleListener listener : lifecycleListeners) {
                listener.onRotate();
            }

            currentOrientation = configuration.orientation;
        }

        // Locale changes are reported only after onCreate has recorded a starting locale.
        if (currentLocale != null && !currentLocale.equals(configuration.locale)) {
            currentLocale = configuration.locale;
            NativeOnLocaleChanged();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The probe throws when native libraries are not loaded yet; the result is then
            // dropped, and activityResultLatch is not signalled either.
            PushNotificationService.NativeFake();
        } catch (Throwable t) {
            return;
        }

        // Codes 1000..1099 come from openURLWithType. They return early, so neither the purchase
        // handler nor the latch sees them.
        if (requestCode >= 1000 && requestCode < 1000 + activityResultRequestCodes.length) {
            NativeSetProcessResult(activityResultRequestCodes[requestCode - 1000], resultCode);
            return;
        }
        // The data string, MIME type, package, extras and clip data are passed in that order, and
        // resultOk is always true; the actual result code is passed separately.
        if (requestCode >= 10000 && requestCode < 10000 + activityResultContexts.length) {
            String action = null;
            String type = null;
            String pack = null;
            Bundle extras = null;
            ClipData clip = null;
            final var context = activityResultContexts[requestCode - 10000];
            if (data != null) {
                action = data.getDataString();
                type = data.getType();
                pack = data.getPackage();
                extras = data.getExtras();
                clip = data.getClipData();
            }
            NativeOnActivityResult(context, true, resultCode, action, type, pack, extras, clip);
            return;
        }

        // Return from the all-files access settings screen: access is checked again, and each
        // pending entry with this code is notified and removed, iterating over a copy because the
        // list changes.
        if (requestCode == 9500) {
            if (Build.VERSION.SDK_INT >= 30) {
                for (final var request : new ArrayList<>(pendingPermissionRequests)) {
                    if (requestCode == request.getRequestCode()) {
                        hasStorageManagerAccess = Environment.isExternalStorageManager();
                        NativeOnPermission(request.getRequestId(), hasStorageManagerAccess);
                        pendingPermissionRequests.remove(request);
                    }
                }
            }
        } else if (requestCode == 9501) {
            // Iterates over a copy: the loop both adds a RequestSpec and removes the
            // handled entry.
            for (final var request : new ArrayList<>(pendingPermissionRequests)) {
                if (requestCode == request.getRequestCode()) {
                    final boolean hasFullAccess = hasFullAccessToPhotoLibrary();
                    // On API 34+, when only a partial selection was granted, a new pending entry
                    // is queued and the photo permissions are requested through the system dialog,
                    // so native code hears the final answer from that result instead.
                    if (Build.VERSION.SDK_INT >= 34 && !hasFullAccess && PermissionCompat.checkReadMediaVisualUserSelected(sActivity) == PackageManager.PERMISSION_GRANTED) {
                        pendingPermissionRequests.add(new RequestSpec(request.getRequestId(), 2));
                        PermissionCompat.requestPermissions(sActivity, photoPermissions);
                    } else {
                        NativeOnPermission(request.getRequestId(), hasFullAccess);
                    }
                    pendingPermissionRequests.remove(request);
                }
            }
        } else if (requestCode == 2000) {
            // These three fields are read back by startDeviceApplication after the blocking latch
            // is released.
            activityResultCode = resultCode;
            if (data != null) {
                activityResultData = data.getDataString();
                activityResultExtras = data.getExtras();
            }
        } else if (requestCode == 3000) {
            // Nothing waits on this result.
        } else if (requestCode == 6000) {
            // The static callback is cleared before it runs, so each pending biometric callback
            // gets one result: 0 for RESULT_OK, 1 for anything else.
            BiometricResultCallback callback = Biometrics.pendingCallback;
            Biometrics.pendingCallback = null;
            if (callback != null) {
                callback.onResult(resultCode == RESULT_OK ? 0 : 1, null);
            }
        } else if (requestCode == 5000) {
            if (data != null) {
                try {
                    // Static method found by reflection; any failure, including a missing method,
                    // is ignored.
                    OAuth2LoginImpl.class.getMethod("onLoginResult", int.class, Intent.class).invoke(null, resultCode, data);
                }
                catch (Throwable ignored) {
                }
            }
        } else if (requestCode == 7000 || requestCode == 8000) {
            // 7000 delivers picked files, as several ClipData items or a single data URI; 8000
            // delivers a directory URI. pickResult becomes 0 only when something was delivered.
            if (resultCode == RESULT_OK) {
                if (requestCode == 7000) {
                    var clip = data.getClipData();
                    if (clip != null) {
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            var uri = ExFileProvider.wrapExternalUri(clip.getItemAt(i).getUri());
                            FilePicker.NativeAddPickedFile(FilePicker.nativeHandle, uri.normalizeScheme().toString());
                        }
                        FilePicker.pickResult = 0;
                    }
                    else {
                        var uri = data.getData();
                        if (uri != null) {
                            uri = ExFileProvider.wrapExternalUri(uri);
                            FilePicker.NativeAddPickedFile(FilePicker.nativeHandle, uri.normalizeScheme().toString());
                            FilePicker.pickResult = 0;
                        }
                    }
                }
                else {
                    var uri = data.getData();
                    if (uri != null) {
                        FilePicker.NativeSetPickedDirectory(FilePicker.nativeHandle, uri.toString());
                        FilePicker.pickResult = 0;
                    }
                }
            }

            // Runs for cancelled pickers too, reporting whatever pickResult already holds.
            FilePicker.notifyResult(FilePicker.pickResult);
        } else if (requestCode == 9000) {
            pendingResultCode = resultCode;
            pendingResultIntent = data;
        } else if (requestCode == 15002) {
            System.out.println("requestCode == 15002, resultCode = " + resultCode);
        }
        // Every branch that did not return early falls through to here. The purchase manager class
        // is looked up by name; a true result means it consumed the result and the latch is not
        // signalled. A missing class throws and is ignored.
        try {
            Class<?> clazz = Class.forName("com.e1c.mobile.inappbilling.huawei.InAppPurchaseManagerImpl");
            boolean result = (Boolean) clazz.getDeclaredMethod("onActivityResult", int.class, Intent.class)
                    .invoke(clazz, requestCode, data);
            if (result)
                return;
        } catch (Throwable e) {
        }
        // Releases a caller blocked in startActivityInternal.
        activityResultLatch.signal();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final var intent = this.getIntent();

        // The launch intent reaches Starter before any view or library work.
        Starter.handleIntent(intent);

        var configuration = getResources().getConfiguration();
        currentOrientation = configuration.orientation;
        currentLocale = configuration.locale;

        // The first instance in the process shows the splash and starts the library loader thread;
        // later instances never start it again.
        if (sActivity == null) {
            sActivity = this;
            splashView = createSplashView(this);
            this.setContentView(splashView);
            new Thread(this).start();
        }
        else {
            // The activity is re-created: take over the views of the previous instance
            // and finish it
            var oldApp = sActivity;
            var newApp = this;

            // Giving the old activity an empty view detaches the root and splash views from its
            // window, since a view can have only one parent.
            oldApp.setContentView(new View(oldApp));

            newApp.splashView = oldApp.splashView;
            newApp.rootView = oldApp.rootView;
            newApp.contentView = oldApp.contentView;

            sActivity = newApp;

            // When native content already exists it goes straight into this window, and pending
            // intents are processed; with only the splash, that processing is skipped here.
            if (newApp.rootView != null)
            {
                this.setContentView(newApp.rootView);
                PushNotificationService.handleIntent(this.getIntent());
                Starter.processPendingIntent(false);
            }
            else {
                this.setContentView(newApp.splashView);
            }

            // Iterates a copy because each listener is removed from the old instance's list inside
            // the loop.
            for (var listener : new ArrayList<>(oldApp.lifecycleListeners)) {
                oldApp.removeLifecycleListener(listener);
                newApp.addLifecycleListener(listener);
            }

            // The old instance's onDestroy then sees that sActivity is no longer itself, so it
            // skips global teardown and does not exit the process.
            oldApp.finish();
        }

        // Created here but only enabled in onStart and disabled in onStop.
        orientationListener = new ScreenOrientationListener(this, this);

        var contentResolver = this.getContentResolver();
        // Image changes are also reported through the video observer (type 1). The media observer
        // (type 0) watches the auto-rotate setting; the orientation listener registers it.
        contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            contentObserverVideo);

        contentResolver.registerContentObserver(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            true,
            contentObserverVideo);

        contentResolver.registerContentObserver(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            true,
            contentObserverAudio);

        // Created at most once per process by reflection; when the class is absent or fails to
        // start, everything is ignored.
        if (sStatisticsAppMetricaObject == null) {
            try {
                final var ctor = Class.forName("com.e1c.mobile.statistics.StatisticsAppMetrica").getDeclaredConstructor(Activity.class);
                sStatisticsAppMetricaObject = ctor.newInstance(this);
                final var start = sStatisticsAppMetricaObject.getClass().getMethod("start");
                start.invoke(sStatisticsAppMetricaObject);
            }
            catch (final Throwable ignored) {
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Disabled here as well as in onStop, then dropped.
        if (orientationListener != null) {
            orientationListener.disable();
        }
        orientationListener = null;

        var contentResolver = this.getContentResolver();
        contentResolver.unregisterContentObserver(contentObserverMedia);
        contentResolver.unregisterContentObserver(contentObserverVideo);
        contentResolver.unregisterContentObserver(contentObserverAudio);

        // Destroy last active activity only
        if (sActivity == this) {
            for (var listener : lifecycleListeners) {
                listener.onDestroy();
            }

            // Native destroy is called only if native content was ever shown.
            if (contentView != null) {
                NativeApplicationDestroy();
            }

            final var records = TelephonyToolsImpl.instances;

            // Walks backwards, so removal of the current entry during the call would not shift
            // entries still to be visited.
            for (var index = records.size() - 1; index >= 0; index--)
                records.get(index).unregisterReceivers();

            CryptoStore.keyStore = null;
            HTTPConnectionImpl.SSL_SESSION_CACHE.clear();

            // Matches the registration rule in downloadFileWithUrl: the receiver is registered
            // exactly while downloadIds is non-empty.
            if (!downloadIds.isEmpty())
                sActivity.unregisterReceiver(downloadReceiver);

            sActivity = null;
        }

        super.onDestroy();

        // Kill entire application
        if (sActivity == null) {
            try {
                System.exit(0);
            } catch (final Throwable ignored) {
            }
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Closes any floating action mode before the window goes away, so its toolbar is not left
        // attached.
        finishActionMode();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onLowMemory() {
        NativeOnLowMemory();
        super.onLowMemory();
    }

    @Override
    public final void onPause() {
        // Listeners hear about pause before the platform pause runs, and about resume after the
        // platform resume, mirroring each other.
        for (final var listener : lifecycleListeners) {
            listener.onPause();
        }

        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        for (final var listener : lifecycleListeners) {
            listener.onResume();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ActionModeHelper actionModeHelper = this.actionModeHelper;
        if (actionModeHelper != null) {
            // Forwarded only while a floating action mode is open.
            actionModeHelper.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // When native libraries are missing, the intent is stored with setIntent and relaunched as
        // a new task instead of being handled.
        try {
            PushNotificationService.NativeFake();
        } catch (Throwable t) {
            setIntent(intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        super.onNewIntent(intent);

        if (intent != null) {
            final var extras = intent.getExtras();

            if (extras != null) {
                final var text = extras.getString("text");

                // A notification is processed only when "text" is non-empty and a "local" key
                // exists; missing "title", "base" and "data" become "".
                if (text != null && !text.isEmpty()) {
                    final var title = extras.getString("title", "");
                    final var id = extras.getString("base", "");
                    final var data = extras.getString("data", "");

                    if (extras.get("local") != null) {
                        PushNotificationService.NativeProcessNotification(id, text, title, data, extras.getBoolean("local"), true);
                    }
                }
            }
        }

        Starter.handleIntent(intent);

        // Pending intents are processed only after native content is shown.
        if (contentView != null) {
            Starter.processPendingIntent(false);
        }

        // The three NFC actions are handled the same way, and only while a handler is set; the tag
        // or message extras may be absent and are passed on as null.
        if (nfcTagHandler != null) {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                final var tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                final var rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                nfcTagHandler.handleTag(tag, rawMessages);
            } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
                final var tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                final var rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                nfcTagHandler.handleTag(tag, rawMessages);
            } else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
                final var tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                final var rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                nfcTagHandler.handleTag(tag, rawMessages);
            }
        }
    }

    @Override
    public final void onStart() {
        // Listeners run after the platform start, then the orientation listener is enabled and the
        // instance is marked active.
        super.onStart();

        for (final var listener : lifecycleListeners) {
            listener.onStart();
        }

        if (orientationListener != null) {
            orientationListener.enable();
        }

        isActive = true;
        // The download manager is fetched on every start; downloadFileWithUrl needs it.
        downloadManager = (DownloadManager) sActivity.getSystemService(DOWNLOAD_SERVICE);
        // Native code hears about activity changes only once it has shown content.
        if (contentView != null) {
            NativeApplicationStateChanged(true);
        }
    }

    @Override
    public final void onStop() {
        // Teardown runs in the reverse order of onStart, ending with the platform stop.
        if (orientationListener != null) {
            orientationListener.disable();
        }

        for (final var listener : lifecycleListeners) {
            listener.onStop();
        }

        isActive = false;
        if (contentView != null) {
            NativeApplicationStateChanged(false);
        }

        super.onStop();
    }

    @Override
    public final void onRequestPermissionsResult(int clientCode, String[] permissions, int[] checkSelfPermissionResults) {
        // Only the first pending entry whose code matches clientCode is handled; the loop may add
        // and remove entries because it returns before the iterator advances.
        for (final var request : pendingPermissionRequests)
            if (clientCode == request.getRequestCode()) {
                final long requestCode = request.getRequestId();
                // An empty results array, as from an interrupted request, counts as denied;
                // otherwise every permission must be granted.
                var result = checkSelfPermissionResults.length > 0;
                for (int checkSelfPermissionResult : checkSelfPermissionResults) {
                    result = result && (checkSelfPermissionResult == PackageManager.PERMISSION_GRANTED);
                }
                if (result) {
                    // mark as accepted
                    final var sp = sActivity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
                    // Each granted permission is stored under its own name; requestPermissions
                    // reads these entries for mandatory sets.
                    final var spe = sp.edit();
                    for (final var permission : permissions) {
                        spe.putString(permission, permission);
                    }
                    spe.commit();
                } else {
                    // mark as denied
                    final var sp = sActivity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
                    // Denied permissions lose their stored entries, so the next mandatory request
                    // for them prompts again.
                    final var spe = sp.edit();
                    for (final var permission : permissions) {
                        spe.remove(permission);
                    }
                    spe.commit();
                }

                // request for background location
                if (result
                        && backgroundLocationPending
                        && clientCode == 12349) {
                    // A foreground grant with a pending background request starts the background
                    // request under 12350 with the same request code; native code is told only
                    // when that second request finishes.
                    requestPermissions(requestCode, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        getStringResourceOrDefault(
                                "permission_request_background_geolocation",
                                "IDS_PERMISSION_REQUEST_BACKGROUND_GEOLOCATION"), 12350, false, null);
                } else {
                    NativeOnPermission(requestCode, result);
                }

                pendingPermissionRequests.remove(request);

                var listener = request.getListener();

                if (listener != null) {
                    listener.accept(result);
                }

                // Cleared after any handled result, so a pending background request lasts for one
                // answer only.
                backgroundLocationPending = false;
                return;
            }

        // Codes with no pending entry go to the platform handler.
        super.onRequestPermissionsResult(clientCode, permissions, checkSelfPermissionResults);
    }

    /**
     * Removes the toolbar's layout listener, dismisses its popup if still shown, and detaches the
     * pre-draw listener from the anchor view. It does not finish actionModeHelper;
     * finishActionMode does that.
     */
    public final void clearActionModeState() {
        final var bar = this.actionModeBar;

        if (bar != null) {
            bar.window.getDecorView().removeOnLayoutChangeListener(bar.layoutChangeListener);

            final var popup = bar.popup;

            // Skipped when the popup is already dismissed, so the dismiss animation starts once.
            if (!popup.dismissed) {
                popup.hidden = false;
                popup.dismissed = true;
                popup.hideAnimation.cancel();
                popup.dismissAnimation.start();
                popup.previousContentRect.setEmpty();
            }

            this.actionModeBar = null;
        }

        final var view = this.actionModeView;

        if (view != null) {
            final var listener = this.preDrawListener;

            if (listener != null) {
                view.getViewTreeObserver().removeOnPreDrawListener(listener);
                this.preDrawListener = null;
            }

            this.actionModeView = null;
        }
    }

    /**
     * Returns true when a mode was open and has been finished, which onBackPressed uses to consume
     * the back press.
     */
    public final boolean finishActionMode() {
        final var mode = this.actionModeHelper;

        if (null != mode) {
            mode.finish();
            this.actionModeHelper = null;
            return true;
        }

        return false;
    }

    @Override
    public final void onBackPressed() {
        // Back first closes an open action mode; otherwise it reaches native code only once
        // content exists. super is never called, so back never finishes the activity by itself.
        if (!finishActionMode() && contentView != null) {
            NativeOnBack();
        }
    }

    @Override
    public final void run() {
        try {
            // Waits 100 ms before loading; an interrupt just ends the wait early.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        try {
            // These three loads and the one below NativeLoadLibs use System.loadLibrary directly,
            // so a failure jumps to the outer catch; the optional libraries go through
            // loadNativeLibrary and may be absent.
            System.loadLibrary("c++_shared");
            System.loadLibrary("starter");
            if (NativeLoadLibs()) {
                System.loadLibrary("1cem");
                loadNativeLibrary("mmui");
                loadNativeLibrary("stts");
                loadNativeLibrary("ads");
                loadNativeLibrary("inappbilling");
                loadNativeLibrary("uitest");
                loadNativeLibrary("nfc");
                loadNativeLibrary("recogn");
                loadNativeLibrary("speechtotext");
                // The loader thread passes this lock to AppStartupTask and stays blocked on it
                // until the lock is notified.
                final var startupLock = new Object();
                runOnUiThread(new AppStartupTask(this, startupLock));
                synchronized (startupLock) {
                    try {
                        startupLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                // Both failure paths, a false NativeLoadLibs and any thrown error, post the same
                // task to the UI thread.
                runOnUiThread(new ActivityHolder(1, this));
            }
        } catch (Throwable e) {
            runOnUiThread(new ActivityHolder(1, this));
        }
    }

    public void removeNfcTagHandler() {
        // After this call onNewIntent ignores NFC intents.
        nfcTagHandler = null;
    }

    public void setNfcTagHandler(NfcTagHandler nfcTagHandler) {
        this.nfcTagHandler = nfcTagHandler;
    }

    /**
     * Extends ActionMode.Callback with a content-rect query, the information a floating action
     * mode needs to place its toolbar.
     */
    public interface IActionModeCallback2 extends ActionMode.Callback {
        void onGetContentRect(ActionMode mode, View view, Rect contentRect);
    }
}
