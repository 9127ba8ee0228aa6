/*
 * Stand-in for the native core's side of CaptureActivity: the capture's result is recorded in the Journal, and the
 * core hands out its multimedia tools, one MultimediaToolsImpl made for each capture handle it is asked about.
 */
package nativecore;

import com.e1c.mobile.CaptureActivity;
import com.e1c.mobile.MultimediaToolsImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

@Implements(value = CaptureActivity.class, isInAndroidSdk = false)
public class ShadowCaptureActivity extends ShadowActivity {
    private static final Map<Long, MultimediaToolsImpl> tools = new HashMap<>();

    @Implementation
    protected static synchronized MultimediaToolsImpl NativeGetMultimediaToolsImpl(long handle) {
        return tools.computeIfAbsent(handle, MultimediaToolsImpl::new);
    }

    @Implementation
    protected static void NativeOnResult(long handle, String path, String mimeType, int resultCode, String data) {
        Journal.record("CaptureActivity.NativeOnResult", handle, path, mimeType, resultCode, data);
    }

    public static synchronized void reset() {
        tools.clear();
    }
}
