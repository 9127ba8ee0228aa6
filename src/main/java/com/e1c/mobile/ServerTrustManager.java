/*
 * Collects platform X509 trust managers for three sources: the system CAs, the CryptoStore key
 * store when it exists, and a temporary store built from the given DER CA certificates. In strict
 * mode the server chain must pass at least one of these managers. When the pin list is non-empty,
 * the SHA-256 of the leaf key must also equal one pin, in either mode. The constructor copies the
 * strict flag into the SslHandler, so host names are checked exactly when chains are.
 */
package com.e1c.mobile;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the server of a TLS connection. When strict, its chain must lead to a system CA, to a
 * certificate of the local crypto store or to one of the given CA certificates (DER), and the host
 * name must match. When pins are given, the
 * SHA-256 of the server key (SubjectPublicKeyInfo) must be one of them, strict or not.
 */
public final class ServerTrustManager implements X509TrustManager {
    public final byte[][] pinnedPubKeys;
    public final boolean strict;
    public final X509Certificate[] caCertificates;
    public final List<X509TrustManager> trustManagers = new ArrayList<>();

    public ServerTrustManager(byte[][] pinnedPubKeys, byte[][] caCertificates, boolean strict, SslHandler sharedState)
            throws java.security.NoSuchAlgorithmException, java.security.KeyManagementException {
        this.pinnedPubKeys = pinnedPubKeys;
        this.strict = strict;
        sharedState.verifyHosts = strict;
        ArrayList<X509Certificate> cas = new ArrayList<>();
        try {
            // A null store makes the factory fall back to the platform's default CA set.
            addTrustManagers(null);
            if (CryptoStore.keyStore != null)
                addTrustManagers(CryptoStore.keyStore);
            if (caCertificates != null) {
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                store.load(null, null);
                // Null entries are skipped. Aliases are numbered by the count added so far, so the
                // list a, null, b stores ca1 and ca2 with no gap.
                for (byte[] der : caCertificates) {
                    if (der == null)
                        continue;
                    X509Certificate certificate = CryptoStore.parseCertificate(der, null);
                    cas.add(certificate);
                    store.setCertificateEntry("ca" + cas.size(), certificate);
                }
                addTrustManagers(store);
            }
        } catch (java.security.GeneralSecurityException | java.io.IOException e) {
            // Every load, parse or factory failure reaches the caller as a KeyManagementException.
            throw new java.security.KeyManagementException(e);
        }
        // getAcceptedIssuers reports only the caller's CAs. The array is empty when none were
        // given, even though system CAs are still checked.
        this.caCertificates = cas.toArray(new X509Certificate[0]);
    }

    public final void addTrustManagers(KeyStore store) throws java.security.GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager manager : factory.getTrustManagers())
            if (manager instanceof X509TrustManager)
                trustManagers.add((X509TrustManager) manager);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (strict) {
            CertificateException failure = null;
            boolean trusted = false;
            // The first manager that does not throw accepts the chain. If every manager throws,
            // the last exception is rethrown. An empty list of managers gives the generic failure.
            for (X509TrustManager manager : trustManagers) {
                try {
                    manager.checkServerTrusted(chain, authType);
                    trusted = true;
                    break;
                } catch (CertificateException e) {
                    failure = e;
                }
            }
            if (!trusted)
                throw failure != null ? failure : new CertificateException("No trusted CA");
        }
        if (pinnedPubKeys != null && pinnedPubKeys.length > 0) {
            byte[] hash;
            try {
                // The pin covers chain[0], the server's own certificate, and getEncoded gives its
                // DER SubjectPublicKeyInfo, so the pin survives a reissued certificate that keeps
                // the same key.
                hash = MessageDigest.getInstance("SHA-256").digest(chain[0].getPublicKey().getEncoded());
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new CertificateException(e);
            }
            for (byte[] pin : pinnedPubKeys)
                if (Arrays.equals(pin, hash))
                    return;
            throw new CertificateException("The server key is not pinned");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // This manager checks only servers, so every request to check a client chain fails.
        throw new CertificateException("Only servers are checked");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return caCertificates;
    }
}
