/*
 * Stand-in for the native core's side of HTTPConnectionImpl: each call is recorded in the Journal.
 * The core keeps reading a response body unless a test says it stops, and takes the first certificate it is
 * offered.
 * NativeCalcMD4 is self-contained, so it is done for real, by BouncyCastle's MD4.
 */
package nativecore;

import com.e1c.mobile.HTTPConnectionImpl;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = HTTPConnectionImpl.class, isInAndroidSdk = false)
public class ShadowHTTPConnectionImpl {
    /** Whether the core asks for more of a response body; only a test sets it to false. */
    public static boolean keepReading = true;

    @Implementation
    protected static void NativeError(long nativeRequest, String message, int errorCode) {
        Journal.record("HTTPConnectionImpl.NativeError", nativeRequest, message, errorCode);
    }

    @Implementation
    protected static void NativeSetEffectiveAuth(long nativeRequest, int authType) {
        Journal.record("HTTPConnectionImpl.NativeSetEffectiveAuth", nativeRequest, authType);
    }

    @Implementation
    protected static int NativeChooseClientCertificate(long nativeRequest, byte[][] issuers) {
        Journal.record("HTTPConnectionImpl.NativeChooseClientCertificate", nativeRequest, issuers);
        return 0;
    }

    @Implementation
    protected static void NativeResultStatus(long nativeRequest, int statusCode) {
        Journal.record("HTTPConnectionImpl.NativeResultStatus", nativeRequest, statusCode);
    }

    @Implementation
    protected static void NativeAddResponseHeader(long nativeRequest, String header) {
        Journal.record("HTTPConnectionImpl.NativeAddResponseHeader", nativeRequest, header);
    }

    @Implementation
    protected static boolean NativeWriteResult(long nativeRequest, byte[] data, int length) {
        Journal.record("HTTPConnectionImpl.NativeWriteResult", nativeRequest, new String(data, 0, length, java.nio.charset.StandardCharsets.ISO_8859_1));
        return keepReading;
    }

    @Implementation
    protected static void NativeCalcMD4(byte[] data, byte[] hash) {
        Journal.record("HTTPConnectionImpl.NativeCalcMD4", data, hash);
        MD4Digest digest = new MD4Digest();
        digest.update(data, 0, data.length);
        digest.doFinal(hash, 0);
    }
}
