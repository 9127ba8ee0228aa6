/*
 * Stand-in for the native core's string table behind Utils.NativeLoadString: it gives back the id
 * it was asked for.
 */
package nativecore;

import com.e1c.mobile.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Utils.class, isInAndroidSdk = false)
public class ShadowUtils {
    @Implementation
    protected static String NativeLoadString(String id) {
        Journal.record("Utils.NativeLoadString", id);
        return id;
    }
}
