package com.e1c.mobile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Host name check of a TLS connection. It is as strict as the server certificate check: when the
 * certificate is verified, the host must match it; when it is not, any host is accepted.
 */
public final class SslHandler implements HostnameVerifier {
    public boolean verifyHosts;

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // verifyHosts is set from ServerTrustManager's strict flag; while it is false, every host
        // name passes.
        return !verifyHosts || HTTPConnectionImpl.DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
    }
}
