/*
 * Stand-in for the native core's side of MultimediaToolsImpl: each callback is recorded in the Journal; the core
 * opens a stream for PCM recording (kept here, so that what was written can be read back) and keeps the mask of
 * the devices it has lent out, granting a lock only on devices that are free.
 */
package nativecore;

import com.e1c.mobile.MultimediaToolsImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

@Implements(value = MultimediaToolsImpl.class, isInAndroidSdk = false)
public class ShadowMultimediaToolsImpl {
    private static final Map<Long, ByteArrayOutputStream> streams = new HashMap<>();
    private static int lockedDevices;

    @Implementation
    protected static synchronized OutputStream NativeOpenAudioRecordStream(long handle) {
        Journal.record("MultimediaToolsImpl.NativeOpenAudioRecordStream", handle);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        streams.put(handle, stream);
        return stream;
    }

    /** What was written to the stream last opened for the handle. */
    public static synchronized byte[] recorded(long handle) {
        ByteArrayOutputStream stream = streams.get(handle);
        return stream == null ? null : stream.toByteArray();
    }

    @Implementation
    protected static void NativeWriteAudioBuffer(long handle, byte[] buffer, int size) {
        Journal.record("MultimediaToolsImpl.NativeWriteAudioBuffer", handle, size);
    }

    @Implementation
    protected static synchronized boolean NativeTryLockDevices(int devicesMask, int modeChanges) {
        boolean granted = (lockedDevices & devicesMask) == 0;
        if (granted)
            lockedDevices |= devicesMask;
        Journal.record("MultimediaToolsImpl.NativeTryLockDevices", devicesMask, modeChanges, granted);
        return granted;
    }

    @Implementation
    protected static synchronized void NativeUnlockDevices(int devicesMask) {
        lockedDevices &= ~devicesMask;
        Journal.record("MultimediaToolsImpl.NativeUnlockDevices", devicesMask);
    }

    @Implementation
    protected static void NativeOnPlayTextComplete(long handle) {
        Journal.record("MultimediaToolsImpl.NativeOnPlayTextComplete", handle);
    }

    @Implementation
    protected static void NativePlayAudioComplete(long handle, int position) {
        Journal.record("MultimediaToolsImpl.NativePlayAudioComplete", handle, position);
    }

    @Implementation
    protected static void NativeTtsInitialized(long handle) {
        Journal.record("MultimediaToolsImpl.NativeTtsInitialized", handle);
    }

    @Implementation
    protected static void NativeOnStopAudioRecording(long handle) {
        Journal.record("MultimediaToolsImpl.NativeOnStopAudioRecording", handle);
    }

    public static synchronized void reset() {
        streams.clear();
        lockedDevices = 0;
    }
}
