/*
 * Stand-in for the native core's side of LocationTools: each provider change is recorded in the Journal.
 */
package nativecore;

import com.e1c.mobile.LocationTools;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocationTools.class, isInAndroidSdk = false)
public class ShadowLocationTools {
    @Implementation
    protected static void NativeOnProviderStatusChanged(long nativeHandle, String provider, boolean enabled) {
        Journal.record("LocationTools.NativeOnProviderStatusChanged", nativeHandle, provider, enabled);
    }
}
