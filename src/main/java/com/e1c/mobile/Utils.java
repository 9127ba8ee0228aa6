package com.e1c.mobile;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class Utils {
    public static boolean isDebug;
    public static boolean logEnabled;
    /**
     * Whether the display's natural orientation (rotation 0) is portrait; updated each time an
     * orientation is worked out from a rotation.
     */
    public static boolean isNaturalPortrait = true;

    /**
     * Folder of the assets holding the splash images; any image there may be chosen.
     */
    public static final String SPLASH_ASSETS = "splash";

    public static native String NativeLoadString(String id);

    /**
     * Rounds to the nearest pixel, e.g. 10 dp at density 2.625 is 26.25, giving 26.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A null is accepted and does nothing, and an IOException from close is dropped.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The activity's display metrics, with the origin at 0,0.
     */
    public static Rect getWorkArea() {
        DisplayMetrics metrics = App.sActivity.getResources().getDisplayMetrics();
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Returns the asset path of the splash image whose aspect ratio is nearest to width:height,
     * the larger one on a tie, or null when there is none.
     */
    public static String chooseSplash(int width, int height) {
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        long bestArea = 0;
        try {
            String[] names = App.sActivity.getAssets().list(SPLASH_ASSETS);
            // Without a non-positive width or height the ratio below would divide by zero, so
            // those sizes give null.
            if (names == null || width <= 0 || height <= 0)
                return null;
            for (String name : names) {
                String path = SPLASH_ASSETS + "/" + name;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the header is read to get the size, so no pixels are decoded for each
                // candidate.
                options.inJustDecodeBounds = true;
                InputStream is = null;
                try {
                    is = App.sActivity.getAssets().open(path);
                    BitmapFactory.decodeStream(is, null, options);
                } finally {
                    closeQuietly(is);
                }
                // A file that is not a readable image leaves the size unset and is skipped.
                if (options.outWidth <= 0 || options.outHeight <= 0)
                    continue;
                // The absolute log of the ratio of the two aspect ratios, so being twice too wide
                // weighs the same as twice too tall. For a 1920x1080 target, a 1920x1080 image
                // gives 0 and a 1080x1920 image gives about 1.15.
                double distance = Math.abs(Math.log((double) options.outWidth / options.outHeight * height / width));
                long area = (long) options.outWidth * options.outHeight;
                // Distances within 1e-9 count as a tie, which the larger image wins.
                if (distance < bestDistance - 1e-9 || (Math.abs(distance - bestDistance) <= 1e-9 && area > bestArea)) {
                    best = path;
                    bestDistance = distance;
                    bestArea = area;
                }
            }
        } catch (IOException e) {
            // A failure to list or open any asset drops the whole choice, even one already found.
            return null;
        }
        return best;
    }

    /** The size of the whole display, in pixels. */
    public static Point getScreenSize() {
        Point size = new Point();
        App.sActivity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * The SCREEN_ORIENTATION_* value of the display's current rotation.
     */
    public static int getScreenOrientation() {
        return orientationFromRotation(App.sActivity.getWindowManager().getDefaultDisplay().getRotation());
    }

    /**
     * Turns a display rotation in quarter turns (Surface.ROTATION_*) into a SCREEN_ORIENTATION_*
     * value, taking into account whether the device is naturally portrait or landscape.
     */
    public static int orientationFromRotation(int rotation) {
        Display display = App.sActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int current = display.getRotation();
        boolean sideways = current == Surface.ROTATION_90 || current == Surface.ROTATION_270;
        // When the display is sideways its real size comes swapped, so wider than tall then means
        // naturally portrait. A 1080x2400 phone at ROTATION_90 reports 2400x1080, so it counts as
        // portrait.
        boolean naturalPortrait = sideways ? size.x > size.y : size.y >= size.x;
        isNaturalPortrait = naturalPortrait;
        // Only the low two bits are kept, so any int maps to a quarter turn.
        switch (rotation & 3) {
            case Surface.ROTATION_0:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_90:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_180:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            // ROTATION_270.
            default:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /**
     * An empty array gives true.
     */
    public static boolean checkPermissions(String[] permissions) {
        for (String permission : permissions)
            if (App.sActivity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    public static String getDataDirectory() {
        return App.sActivity.getFilesDir().getAbsolutePath();
    }

    /**
     * The folder where files are exchanged with other apps (the app's external Documents
     * folder), as a canonical path, or null when external storage is not available.
     */
    public static String getExchangeDirectory() {
        File dir = App.sActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null)
            return null;
        try {
            return dir.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
    }

    public static int getAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    public static int getScreenDpi() {
        return App.sActivity.getResources().getDisplayMetrics().densityDpi;
    }

    public static String getCacheDirectory() {
        return App.sActivity.getCacheDir().getAbsolutePath();
    }

    /** Deletes what the folder holds, sub-folders included, and leaves the folder itself. */
    public static void clearDirectory(File dir) {
        File[] files = dir.listFiles();
        // Null when dir is not a folder or cannot be read; nothing is deleted then.
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                clearDirectory(file);
            // Runs after the recursion so a sub-folder is already empty. A failed delete is
            // ignored.
            file.delete();
        }
    }

    /**
     * Creates a new empty file with a name of its own in the given folder of the cache (made when
     * missing), or returns null when it cannot be created.
     */
    public static File createUniqueFile(String relativeDir, String extension) {
        File dir = new File(getCacheDirectory(), relativeDir);
        try {
            // An existing folder skips mkdirs.
            if (!dir.isDirectory() && !dir.mkdirs())
                return null;
            // Prefix "capture". A null extension gives ".tmp". The name does not clash with other
            // files in dir.
            return File.createTempFile("capture", extension, dir);
        } catch (IOException e) {
            return null;
        }
    }

    /** The exception's class and message with its stack trace, as text for the core. */
    public static String exceptionToString(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
