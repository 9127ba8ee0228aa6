/*
 * Stand-in for the native core's callbacks behind UIThread: each call is recorded in the Journal.
 */
package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.UIThread", isInAndroidSdk = false)
public class ShadowUIThread {
    @Implementation
    protected static void workItemCallback(long f) {
        Journal.record("UIThread.workItemCallback", f);
    }

    @Implementation
    protected static void timerCallback(long f) {
        Journal.record("UIThread.timerCallback", f);
    }

    @Implementation
    protected static void PerformOnSystemThread(long f) {
        Journal.record("UIThread.PerformOnSystemThread", f);
    }

    @Implementation
    protected static void NativeHourglassSync() {
        Journal.record("UIThread.NativeHourglassSync");
    }
}
