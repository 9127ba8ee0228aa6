/*
 * Stand-in for the native core's NFC module behind NdefTag: each callback is recorded in the Journal.
 */
package nativecore;

import com.e1c.mobile.nfc.ndef.NdefTag;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NdefTag.class, isInAndroidSdk = false)
public class ShadowNdefTag {
    @Implementation
    protected void NativeOnNdefMessageReadComplete(long callbackProc, int messageSize, InternalRecordNdef[] records) {
        Journal.record("NdefTag.NativeOnNdefMessageReadComplete", callbackProc, messageSize, records);
    }

    @Implementation
    protected void NativeOnNdefMessageReadFailed(long callbackProc, String message) {
        Journal.record("NdefTag.NativeOnNdefMessageReadFailed", callbackProc, message);
    }

    @Implementation
    protected void NativeOnNdefTagMakeReadonlyComplete(long callbackProc) {
        Journal.record("NdefTag.NativeOnNdefTagMakeReadonlyComplete", callbackProc);
    }

    @Implementation
    protected void NativeOnNdefTagMakeReadonlyFailed(long callbackProc, String message) {
        Journal.record("NdefTag.NativeOnNdefTagMakeReadonlyFailed", callbackProc, message);
    }

    @Implementation
    protected void NativeOnNdefMessageWriteComplete(long callbackProc) {
        Journal.record("NdefTag.NativeOnNdefMessageWriteComplete", callbackProc);
    }

    @Implementation
    protected void NativeOnNdefMessageWriteFailed(long callbackProc, String message) {
        Journal.record("NdefTag.NativeOnNdefMessageWriteFailed", callbackProc, message);
    }
}
