package com.e1c.mobile;

import javax.net.ssl.SSLSocketFactory;

/**
 * Holder for an SslHandler, its socket factory and two handles.
 */
public final class SslConfig {

    public SslHandler sslHandler;
    public long sessionHandle;
    public SSLSocketFactory socketFactory;
    public long contextHandle;

}
