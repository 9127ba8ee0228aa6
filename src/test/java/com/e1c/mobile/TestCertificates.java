/*
 * Builds throwaway RSA certificates with Bouncy Castle for the TLS tests. authority makes a
 * self-signed CA, and issue makes a new key pair with a certificate signed by that CA's private
 * key under its subject name, optionally bound to a host. Both go through sign, which sets the
 * validity window, the basic constraints and the subject alternative name. pkcs12 and
 * serverContext then package a key and certificate for clients and servers, and serverContext can
 * also check client certificates against given CAs.
 */
package com.e1c.mobile;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Test certificates: a CA and the keys and certificates it signs, made afresh for each test run. */
final class TestCertificates {
    /**
     * Seeded from the clock and incremented for each certificate, so serials differ within a run.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    final KeyPair keys;
    final X509Certificate certificate;

    private TestCertificates(KeyPair keys, X509Certificate certificate) {
        this.keys = keys;
        this.certificate = certificate;
    }

    static TestCertificates authority(String name) throws Exception {
        KeyPair keys = keys();
        // Subject and issuer share the same name and keys, and the CA flag is set, which makes a
        // self-signed authority.
        return new TestCertificates(keys, sign(name, keys, name, keys, true, null));
    }

    /** A certificate this authority signs; with a host, valid for it as an IP address or a DNS name. */
    TestCertificates issue(String name, String host) throws Exception {
        KeyPair issued = keys();
        // The issuer name comes from this certificate's subject, so the issued certificate links
        // to it by name.
        return new TestCertificates(issued, sign(name, issued, certificate.getSubjectX500Principal().getName(), keys, false, host));
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Every certificate gets a 2048-bit RSA key.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate sign(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys, boolean ca, String host)
            throws Exception {
        // The real time, as the JDK's validators see it (the sandbox's clock is Robolectric's).
        long now = new Date().getTime();
        // Valid from one day back to thirty days ahead of now.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now - DAY), new Date(now + 30 * DAY), new X500Name(subject),
                subjectKeys.getPublic());
        // Basic constraints are marked critical, and only authorities carry the CA flag.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (host != null) {
            int kind = host.matches("[0-9.]+") ? GeneralName.iPAddress : GeneralName.dNSName;
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(kind, host)));
        }
        // Signed with SHA-256 and RSA by the issuer's private key, then converted to a JCA
        // certificate.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    /** The key and certificate chain in a PKCS#12 container under the password. */
    byte[] pkcs12(String password, TestCertificates... issuers) throws Exception {
        // The chain starts with this certificate, followed by the issuers in the order they are
        // passed.
        Certificate[] chain = new Certificate[1 + issuers.length];
        chain[0] = certificate;
        for (int i = 0; i < issuers.length; i++)
            chain[i + 1] = issuers[i].certificate;
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The same password protects both the key entry and the whole store.
        store.setKeyEntry("key", keys.getPrivate(), password.toCharArray(), chain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return out.toByteArray();
    }

    /** A TLS context presenting this certificate; with authorities, it also checks clients against them. */
    SSLContext serverContext(TestCertificates... authorities) throws Exception {
        KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, null);
        // The key is stored under an empty password, and the key manager is given that same empty
        // password to read it back.
        own.setKeyEntry("server", keys.getPrivate(), new char[0], new Certificate[] {certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(own, new char[0]);
        TrustManagerFactory trustManagers = null;
        if (authorities.length > 0) {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            for (TestCertificates authority : authorities)
                trusted.setCertificateEntry(authority.certificate.getSubjectX500Principal().getName(), authority.certificate);
            // With no authorities the trust managers stay null, and SSLContext.init then uses the
            // default ones.
            trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(trusted);
        }
        // SunJSSE is named explicitly, so the JDK's provider builds the context.
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), trustManagers == null ? null : trustManagers.getTrustManagers(), null);
        return context;
    }
}
