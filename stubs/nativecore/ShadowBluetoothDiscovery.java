/*
 * Stand-in for the native core's side of BluetoothDiscovery: each printer found and the end of the search
 * are recorded in the Journal.
 */
package nativecore;

import com.e1c.mobile.BluetoothDiscovery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BluetoothDiscovery.class, isInAndroidSdk = false)
public class ShadowBluetoothDiscovery {
    @Implementation
    protected static void NativeOnPrinterFound(String name, String address) {
        Journal.record("BluetoothDiscovery.NativeOnPrinterFound", name, address);
    }

    @Implementation
    protected static void NativeOnPrinterSearchFinished() {
        Journal.record("BluetoothDiscovery.NativeOnPrinterSearchFinished");
    }
}
