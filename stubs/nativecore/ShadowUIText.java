/*
 * Stand-in for the native core's text drawing behind UIText: each draw call is recorded in the Journal, with the
 * size it is given and whether it got a canvas to draw on.
 */
package nativecore;

import com.e1c.mobile.GraphicsImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(className = "com.e1c.mobile.UIText", isInAndroidSdk = false)
public class ShadowUIText extends ShadowViewGroup {
    @Implementation
    protected static void NativeOnDraw(long nativeObject, GraphicsImpl graphics, int width, int height) {
        Journal.record("UIText.NativeOnDraw", nativeObject, graphics.canvas != null, width, height);
    }
}
