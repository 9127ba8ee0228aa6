/*
 * Stand-in for the native core's clipboard listener behind Clipboard: each call is recorded in the
 * Journal.
 */
package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.Clipboard", isInAndroidSdk = false)
public class ShadowClipboard {
    @Implementation
    protected static void NativeOnClipboardChange() {
        Journal.record("Clipboard.NativeOnClipboardChange");
    }
}
