/*
 * Stand-in for the native core's side of Biometrics: each call is recorded in the Journal, result bytes in Base64.
 */
package nativecore;

import com.e1c.mobile.Biometrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Base64;

@Implements(value = Biometrics.class, isInAndroidSdk = false)
public class ShadowBiometrics {
    @Implementation
    protected static void NativeOnResult(long handle, int code, String message) {
        Journal.record("Biometrics.NativeOnResult", handle, code, message);
    }

    @Implementation
    protected static void NativeOnCipherComplete(long handle, byte[] result, byte[] iv) {
        Journal.record("Biometrics.NativeOnCipherComplete", handle, Base64.getEncoder().encodeToString(result),
                Base64.getEncoder().encodeToString(iv));
    }
}
