package com.e1c.mobile;

import javax.net.ssl.SSLSocketFactory;

/**
 * Holder for an SslHandler, its socket factory and two handles.
 */
public final class SslConfig {

    public SslHandler sslHandler;
    /** The request whose handshake runs on this thread. */
    public final ThreadLocal<Long> sessionHandle = new ThreadLocal<>();
    public SSLSocketFactory socketFactory;
    public long contextHandle;

}
