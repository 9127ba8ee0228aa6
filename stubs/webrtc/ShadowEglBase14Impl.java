/*
 * Stand-in for WebRTC's EGL base (EglBase14Impl), which needs a GPU: an EGL context that renders nothing.
 */
package webrtc;

import android.opengl.EGLContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "org.webrtc.EglBase14Impl", isInAndroidSdk = false)
public class ShadowEglBase14Impl {
    /**
     * Makes no EGL display or context, unlike WebRTC, so the surface and current-context calls
     * below do nothing.
     */
    @Implementation
    protected void __constructor__(EGLContext sharedContext, int[] configAttributes) {
    }

    @Implementation
    protected Object getEglBaseContext() {
        try {
            return ReflectionHelpers.callConstructor(Class.forName("org.webrtc.EglBase14Impl$Context",
                    false, ShadowEglBase14Impl.class.getClassLoader()), ReflectionHelpers.ClassParameter.from(EGLContext.class, null));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void createDummyPbufferSurface() {
    }

    @Implementation
    protected void makeCurrent() {
    }

    @Implementation
    protected void detachCurrent() {
    }

    @Implementation
    protected void releaseSurface() {
    }

    @Implementation
    protected void release() {
    }
}
