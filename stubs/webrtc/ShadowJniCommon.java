/*
 * Stand-in for WebRTC's native buffer allocation (JniCommon): direct Java buffers.
 */
package webrtc;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.JniCommon;

@Implements(value = JniCommon.class, isInAndroidSdk = false)
public class ShadowJniCommon {
    @Implementation
    protected static ByteBuffer nativeAllocateByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    /**
     * Frees nothing, unlike WebRTC, which releases native memory.
     */
    @Implementation
    protected static void nativeFreeByteBuffer(ByteBuffer buffer) {
    }
}
