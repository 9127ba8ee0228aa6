package com.e1c.mobile;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

/**
 * Offers the client certificate of a request (a PKCS#12 container) to servers that ask for one;
 * when the server names the issuers it accepts, the core chooses whether to offer it. With
 * disableWeakKeys an RSA or DSA key shorter than 2048 bits is not offered. It also makes the
 * connection's host name check (sharedState), which the trust manager sets.
 */
public final class ClientCertKeyManager implements X509KeyManager {
    public static final String ALIAS = "client";

    public final SslHandler sharedState;
    public final SslConfig sslConfig;
    public PrivateKey key;
    public X509Certificate[] chain;

    public ClientCertKeyManager(byte[] clientCertContent, String clientCertPassword, boolean disableWeakKeys, SslConfig sslConfig) {
        this.sslConfig = sslConfig;
        // The shared state is created and installed in sslConfig before any early return, so the
        // host name check exists even without a client certificate.
        sharedState = new SslHandler();
        sslConfig.sslHandler = sharedState;
        if (clientCertContent == null)
            return;
        try {
            // A null password is tried as an empty one.
            KeyStore.Entry entry = CryptoStore.firstPrivateKeyEntry(clientCertContent, clientCertPassword == null ? "" : clientCertPassword);
            // A container without a private key entry leaves key null, so no certificate is
            // offered.
            if (!(entry instanceof KeyStore.PrivateKeyEntry))
                return;
            PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            // A weak key is dropped whole: key stays null and nothing is offered.
            if (disableWeakKeys && isWeak(privateKey))
                return;
            Certificate[] certificates = ((KeyStore.PrivateKeyEntry) entry).getCertificateChain();
            key = privateKey;
            chain = Arrays.copyOf(certificates, certificates.length, X509Certificate[].class);
        } catch (Exception e) {
            // An unreadable container offers no certificate; the server decides whether it needs one.
            e.printStackTrace();
        }
    }

    public static boolean isWeak(PrivateKey key) {
        if (key instanceof RSAKey)
            return ((RSAKey) key).getModulus().bitLength() < 2048;
        if (key instanceof DSAKey)
            return ((DSAKey) key).getParams().getP().bitLength() < 2048;
        return false;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        if (key == null)
            return null;
        boolean offered = false;
        // The certificate is offered if any key type the server asks for matches the key's
        // algorithm, ignoring case.
        for (String keyType : keyTypes)
            offered |= keyType.equalsIgnoreCase(key.getAlgorithm());
        // An empty or missing issuer list means the server takes any issuer, so the certificate is
        // offered without asking the core.
        if (!offered || issuers == null || issuers.length == 0)
            return offered ? ALIAS : null;
        byte[][] names = new byte[issuers.length][];
        for (int i = 0; i < issuers.length; i++)
            names[i] = ((X500Principal) issuers[i]).getEncoded();
        // A non-negative answer from the core means the certificate is offered.
        return HTTPConnectionImpl.NativeChooseClientCertificate(sslConfig.sessionHandle.get(), names) >= 0 ? ALIAS : null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return key != null && keyType.equalsIgnoreCase(key.getAlgorithm()) ? new String[] {ALIAS} : null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return ALIAS.equals(alias) ? chain : null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return ALIAS.equals(alias) ? key : null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        // This manager only serves the client side of a connection.
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }
}
