/*
 * Stand-in for the native core's side of RetryingClient: each connection made is recorded in the Journal.
 */
package nativecore;

import com.e1c.mobile.RetryingClient;
import com.e1c.mobile.SimpleSSLSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RetryingClient.class, isInAndroidSdk = false)
public class ShadowRetryingClient {
    @Implementation
    protected static void NativeOnConnected(long nativeHandle, SimpleSSLSocket socket) {
        Journal.record("RetryingClient.NativeOnConnected", nativeHandle, socket.host + ":" + socket.port);
    }
}
