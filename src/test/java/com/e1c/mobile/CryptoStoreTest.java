/*
 * Exercises CryptoStore end to end with generated test certificates: import, lookup by thumbprint,
 * serial and subject, signing with an imported key, saving to the crypto.store file, reopening,
 * and deletion. A second test runs CertChainValidator against the certificates held in the store.
 * The static keyStore field holds the loaded store, so setup and teardown both null it, and setup
 * also deletes the file, so each test starts from nothing.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import nativecore.Journal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
public class CryptoStoreTest {
    private File file;

    @Before
    public void startTheApp() throws Exception {
        AppTest.start();
        Journal.clear();
        // Without this, a store loaded by an earlier test would be used instead of the file being
        // read.
        CryptoStore.keyStore = null;
        file = new File(Utils.getDataDirectory(), "crypto.store");
        file.delete();
    }

    @After
    public void endTheProcess() {
        CryptoStore.keyStore = null;
        App.sActivity = null;
        Starter.ready = false;
    }

    @Test
    public void certificatesAndKeysAreImportedFoundUsedSavedAndDeleted() throws Exception {
        TestCertificates ca = TestCertificates.authority("CN=Test CA");
        TestCertificates anna = ca.issue("CN=Anna Berg,O=Test", null);
        byte[] caDer = ca.certificate.getEncoded(), annaDer = anna.certificate.getEncoded();
        // The PKCS#12 container holds the user certificate and its key together with the CA
        // certificate, protected by "p12-pw".
        byte[] container = anna.pkcs12("p12-pw", ca);

        CryptoStore store = CryptoStore.create("app", "store-pw");
        assertTrue(store.importCertificate(caDer));
        // Importing the same DER a second time reports false.
        assertFalse(store.importCertificate(caDer));
        assertTrue(store.importCryptoKeysContainer(container, "p12-pw", new char[0]));
        byte[][] listed = store.getCertificates();
        // Entries come in pairs: a certificate, then a second element that is non-null only for
        // the user certificate, the one with a private key. Two certificates give four entries.
        assertEquals(4, listed.length);
        for (int i = 0; i < listed.length; i += 2)
            assertEquals(java.util.Arrays.equals(listed[i], annaDer), listed[i + 1] != null);

        // The thumbprint is the SHA-1 digest of the DER encoding.
        assertArrayEquals(caDer, store.findByThumbprint(MessageDigest.getInstance("SHA-1").digest(caDer)));
        byte[] serial = anna.certificate.getSerialNumber().toByteArray();
        // A serial number matches only together with its issuer's name.
        assertArrayEquals(new byte[][] {annaDer}, store.findBySerialNumber(serial, "Test CA"));
        assertEquals(0, store.findBySerialNumber(serial, "Other CA").length);
        assertArrayEquals(new byte[][] {annaDer}, store.findBySubject("Anna Berg"));
        Object[] aliases = new Object[1];
        // The one-element array receives the key's alias, which getKeyByAlias then resolves to the
        // user's private key.
        assertArrayEquals(new byte[][] {annaDer}, store.findAllWithPrivateKey(aliases));
        assertEquals(anna.keys.getPrivate(), store.getKeyByAlias(aliases, 0));

        byte[] data = "pay 10".getBytes(StandardCharsets.UTF_8);
        Signature signer = store.createSignatureByCertificate(annaDer, "SHA256withRSA", null);
        signer.update(data);
        byte[] signature = signer.sign();
        // vs verifies the signature with the certificate's public key; changing the signed text
        // from "pay 10" to "pay 99" makes it fail.
        assertTrue(CryptoStore.vs("RSA", "SHA256", annaDer, data, null, signature, null));
        assertFalse(CryptoStore.vs("RSA", "SHA256", annaDer, "pay 99".getBytes(StandardCharsets.UTF_8), null, signature, null));
        // The CA certificate has no private key in the store, so no signer is made.
        assertNull(store.createSignatureByCertificate(caDer, "SHA256withRSA", null));

        CryptoStore.save("store-pw");
        assertTrue(file.length() > 0);
        CryptoStore.keyStore = null;
        CryptoStore reopened = CryptoStore.create("app", "store-pw");
        assertEquals(4, reopened.getCertificates().length);
        // Stores are kept per application name: "other" sees none of the four entries saved for
        // "app".
        assertEquals(0, CryptoStore.create("other", "store-pw").getCertificates().length);

        // With the flag set, deleting the CA is refused; without it, the certificate is removed.
        assertFalse(reopened.deleteCertificate(caDer, true));
        assertTrue(reopened.deleteCertificate(caDer, false));
        assertTrue(reopened.deleteCryptoKeysContainer(container, "p12-pw"));
        CryptoStore.save("store-pw");
        // Once the last entries are gone, saving removes the file instead of writing an empty one.
        assertFalse(file.exists());
    }

    @Test
    public void chainsAreValidatedAgainstTheStoresCertificates() throws Exception {
        TestCertificates ca = TestCertificates.authority("CN=Store CA");
        TestCertificates leaf = ca.issue("CN=Leaf", null);
        assertTrue(CryptoStore.create("app", "store-pw").importCertificate(ca.certificate.getEncoded()));
        // The validator is built with the store's password, and the CA is known only through its
        // import above.
        CertChainValidator validator = new CertChainValidator("store-pw");

        // A leaf issued by the stored CA validates as 0, both alone and when preceded by its CA.
        assertEquals(0, validator.validateChain(new X509Certificate[] {leaf.certificate}, true, false, true));
        assertEquals(0, validator.validateChain(new X509Certificate[] {ca.certificate, leaf.certificate}, true, false, true));
        // The CA alone with the last flag unset gives 1, a leaf from an unknown CA gives 2, and
        // the known leaf with the third flag set gives 3.
        assertEquals(1, validator.validateChain(new X509Certificate[] {ca.certificate}, true, false, false));
        TestCertificates stranger = TestCertificates.authority("CN=Stranger CA").issue("CN=Leaf", null);
        assertEquals(2, validator.validateChain(new X509Certificate[] {stranger.certificate}, true, false, true));
        assertEquals(3, validator.validateChain(new X509Certificate[] {leaf.certificate}, true, true, true));
        assertNotNull(validator.trustAnchors);
    }
}
