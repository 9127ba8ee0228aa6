/*
 * Stand-in for the native core's side of Starter: each call is recorded in the Journal.
 */
package nativecore;

import com.e1c.mobile.Starter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Starter.class, isInAndroidSdk = false)
public class ShadowStarter {
    @Implementation
    protected static void NativeProcessIntent(String action, String data, String type, boolean atStartup) {
        Journal.record("Starter.NativeProcessIntent", action, data, type, atStartup);
    }
}
