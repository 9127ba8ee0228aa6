/*
 * Stand-in for the native core's side of FilePicker: each call is recorded in the Journal.
 */
package nativecore;

import com.e1c.mobile.FilePicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FilePicker.class, isInAndroidSdk = false)
public class ShadowFilePicker {
    @Implementation
    protected static void NativeAddPickedFile(long callbackPtr, String value) {
        Journal.record("FilePicker.NativeAddPickedFile", callbackPtr, value);
    }

    @Implementation
    protected static void NativeSetPickedDirectory(long callbackPtr, String value) {
        Journal.record("FilePicker.NativeSetPickedDirectory", callbackPtr, value);
    }

    @Implementation
    protected static void NativeOnResult(long callbackPtr, int value) {
        Journal.record("FilePicker.NativeOnResult", callbackPtr, value);
    }
}
