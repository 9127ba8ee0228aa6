/*
 * Stand-in for the native core's side of BarcodeReceiver: each code read is recorded in the Journal.
 */
package nativecore;

import com.e1c.mobile.BarcodeReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(value = BarcodeReceiver.class, isInAndroidSdk = false)
public class ShadowBarcodeReceiver extends ShadowBroadcastReceiver {
    @Implementation
    protected static void NativeOnBarcodeReceived(String text) {
        Journal.record("BarcodeReceiver.NativeOnBarcodeReceived", text);
    }
}
