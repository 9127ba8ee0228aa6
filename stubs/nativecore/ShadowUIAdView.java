/*
 * Stand-in for the native core's ad view peer behind UIAdView: each call is recorded in the Journal.
 */
package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(className = "com.e1c.mobile.UIAdView", isInAndroidSdk = false)
public class ShadowUIAdView extends ShadowViewGroup {
    @Implementation
    protected static void NativeOnAppStart(long nativeObject) {
        Journal.record("UIAdView.NativeOnAppStart", nativeObject);
    }

    @Implementation
    protected static void NativeOnAppStop(long nativeObject) {
        Journal.record("UIAdView.NativeOnAppStop", nativeObject);
    }

    @Implementation
    protected static void NativeOnAppRotate(long nativeObject) {
        Journal.record("UIAdView.NativeOnAppRotate", nativeObject);
    }

    @Implementation
    protected static void NativeOnAppDestroy(long nativeObject) {
        Journal.record("UIAdView.NativeOnAppDestroy", nativeObject);
    }
}
