/*
 * Stand-in for the native core's side of OAuth2LoginImpl: each call is recorded in the Journal.
 */
package nativecore;

import com.e1c.mobile.OAuth2LoginImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = OAuth2LoginImpl.class, isInAndroidSdk = false)
public class ShadowOAuth2LoginImpl {
    @Implementation
    protected static void NativeOnLoginResult(long nativeHandle, boolean success, String vrs, String userName, String password, String idToken) {
        Journal.record("OAuth2LoginImpl.NativeOnLoginResult", nativeHandle, success, vrs, userName, password, idToken);
    }
}
