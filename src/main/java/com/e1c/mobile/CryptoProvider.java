package com.e1c.mobile;

import java.security.Provider;

/**
 * The JCA provider that the core chose for certificates and signatures; null means the platform
 * default.
 */
public final class CryptoProvider {
    /**
     * When null, the JCA picks a provider by its default order.
     */
    public Provider provider;
}
