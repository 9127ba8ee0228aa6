/*
 * Stand-in for the native core's NFC module behind NdefTagListener: each discovered tag is recorded in the
 * Journal and kept, as the core keeps it to read, write or lock it later.
 */
package nativecore;

import com.e1c.mobile.nfc.ndef.NdefTag;
import com.e1c.mobile.nfc.ndef.NdefTagListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(value = NdefTagListener.class, isInAndroidSdk = false)
public class ShadowNdefTagListener {
    public static final List<NdefTag> tags = new ArrayList<>();

    @Implementation
    protected void NativeOnNdefTagDiscovered(long callbackProc, NdefTag tag) {
        Journal.record("NdefTagListener.NativeOnNdefTagDiscovered", callbackProc, tag.getMaxSize(), tag.cachedRecords);
        tags.add(tag);
    }
}
