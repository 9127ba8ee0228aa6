/*
 * Stand-in for the native core's notification library behind PushNotificationService: it is
 * linked (NativeFake returns), and each call is recorded in the Journal.
 */
package nativecore;

import com.e1c.mobile.PushNotificationService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PushNotificationService.class, isInAndroidSdk = false)
public class ShadowPushNotificationService {
    @Implementation
    protected static void NativeFake() {
        Journal.record("PushNotificationService.NativeFake");
    }

    @Implementation
    protected static void NativeProcessNotification(String base, String text, String title, String data, boolean local, boolean running) {
        Journal.record("PushNotificationService.NativeProcessNotification", base, text, title, data, local, running);
    }
}
