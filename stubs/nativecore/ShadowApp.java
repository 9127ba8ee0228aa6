/*
 * Stand-in for the native core's side of App (libstarter and lib1cem). It records each call in the
 * Journal. NativeLoadLibs answers that the libraries loaded; NativeAppInit builds the core's first
 * screen from the project's own view classes and shows it through App.show, as the core does.
 */
package nativecore;

import android.content.ClipData;
import android.os.Bundle;

import com.e1c.mobile.App;
import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(value = App.class, isInAndroidSdk = false)
public class ShadowApp extends ShadowActivity {
    /**
     * Whether NativeLoadLibs reports the libraries as loaded; only a test sets it to false.
     */
    public static boolean librariesLoad = true;

    @Implementation
    protected static boolean NativeLoadLibs() {
        Journal.record("App.NativeLoadLibs");
        return librariesLoad;
    }

    /**
     * The first screen: a top view with a title bar and a busy indicator. The top view is shown
     * first, then its children are synchronised, which takes the splash out of it.
     */
    @Implementation
    protected static void NativeAppInit(String appBundlePath) {
        Journal.record("App.NativeAppInit", appBundlePath);
        float dp = App.sActivity.getResources().getDisplayMetrics().density;
        UIView top = (UIView) UIView.create(1);
        top.setBackgroundColor(0xFFF5F5F5);
        App.show(top);
        float width = top.getWidth(), height = top.getHeight();
        top.setBounds(0, 0, width, height);

        UIView titleBar = (UIView) UIView.create(2);
        titleBar.setBackgroundColor(0xFF1565C0);
        titleBar.setPosition(0, 0);
        titleBar.setBounds(0, 0, width, 56 * dp);

        float size = 48 * dp;
        IView indicator = Views.create("com.e1c.mobile.UIActivityIndicator", 3);
        indicator.setPosition((width - size) / 2, (height - size) / 2);
        indicator.setBounds(0, 0, size, size);
        Views.call(indicator, "doAISync", true, 4 * dp, true, 1f, 1f, true, false, false, false, true, 0xFF1565C0);

        top.doSyncChildren(new IView[] {titleBar, indicator});
    }

    @Implementation
    protected static void NativeAppTerm() {
        Journal.record("App.NativeAppTerm");
    }

    @Implementation
    protected static void NativeOnPermission(long requestCode, boolean accepted) {
        Journal.record("App.NativeOnPermission", requestCode, accepted);
    }

    @Implementation
    protected static void NativeOnActivityResult(long requestCode, boolean resultOk, int resultCode, String data,
            String action, String dataType, Bundle extras, ClipData clipData) {
        Journal.record("App.NativeOnActivityResult", requestCode, resultOk, resultCode, data, action, dataType, extras, clipData);
    }

    @Implementation
    protected static void NativeOnKeyEvent(int action, int keyCode, int modifiers, int unicode) {
        Journal.record("App.NativeOnKeyEvent", action, keyCode, modifiers, unicode);
    }

    @Implementation
    protected static void NativeOnBack() {
        Journal.record("App.NativeOnBack");
    }

    @Implementation
    protected static void NativeApplicationDestroy() {
        Journal.record("App.NativeApplicationDestroy");
    }

    @Implementation
    protected static void NativeSetProcessResult(long requestCode, int resultCode) {
        Journal.record("App.NativeSetProcessResult", requestCode, resultCode);
    }

    @Implementation
    protected static void NativeUnLoadLibs() {
        Journal.record("App.NativeUnLoadLibs");
    }

    @Implementation
    protected static void NativeOnLowMemory() {
        Journal.record("App.NativeOnLowMemory");
    }

    @Implementation
    protected static void NativeOnOrientationChanged(int orientation) {
        Journal.record("App.NativeOnOrientationChanged", orientation);
    }

    @Implementation
    protected static void NativeOnDesktopVisibleAreaChanged(int left, int top, int rotation) {
        Journal.record("App.NativeOnDesktopVisibleAreaChanged", left, top, rotation);
    }

    @Implementation
    protected static void NativeOnLocaleChanged() {
        Journal.record("App.NativeOnLocaleChanged");
    }

    @Implementation
    protected static void NativeOnProximityStateChanged(boolean near) {
        Journal.record("App.NativeOnProximityStateChanged", near);
    }

    @Implementation
    protected static void NativeApplicationStateChanged(boolean isActive) {
        Journal.record("App.NativeApplicationStateChanged", isActive);
    }

    @Implementation
    protected static void NativeDownloadTaskComplete(long downloadId) {
        Journal.record("App.NativeDownloadTaskComplete", downloadId);
    }

    @Implementation
    protected static void NativeOnMultimediaContentChanged(int content) {
        Journal.record("App.NativeOnMultimediaContentChanged", content);
    }
}
