/*
 * Keeps certificates and private keys in one process-wide KeyStore that every instance shares,
 * loaded lazily from a file in Utils.getDataDirectory. Each instance works mostly with the aliases
 * that start with its own prefix, and create makes sure the store is loaded before it hands out an
 * instance. The import and delete methods change the store, set the static dirty flag and clear
 * the HTTP SSL session cache. save then writes the file, or removes it when the store is empty,
 * only while dirty is set. Lookups scan every alias and return encoded certificates, and vs checks
 * a signature against a given certificate.
 */
package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

class CryptoStore {
	
	// В хранилище ключи хранятся под именами вида aliasPrefix + ":" + хэш_сертификата.
	
	private static final java.lang.String STORE_FILE_NAME = "crypto.store";
	
	/**
	 * Matching uses startsWith, so a prefix that begins another prefix, such as "a" and "ab", also
	 * matches the other's aliases.
	 */
	public final String aliasPrefix;
	
	/**
	 * Set by each successful import or delete and reset by save; while it is false, save writes
	 * nothing.
	 */
	public static boolean dirty;

	/**
	 * Loads the shared store on the first call only, so storePassword matters only then. If
	 * loading fails, the exception is printed, keyStore stays null and the next call tries again.
	 */
	public static KeyStore getKeyStore(String storePassword) {
		if (keyStore == null) {
			try {
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				loadKeyStoreFile(ks, storePassword);
				keyStore = ks;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return keyStore;
	}
	
	/**
	 * Writes two lowercase hex digits per byte, high nibble first, and gives an empty string for
	 * an empty array. Masking with 0xf0 before the shift drops the sign extension of negative
	 * bytes, so (byte)0xAB gives "ab".
	 */
	public static String toHex(byte[] bytes) {
		final char[] hexChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	    final StringBuilder sb = new StringBuilder(bytes.length * 2);
	    for (byte b : bytes)
	    	sb.append(hexChars[(b & 0xf0) >> 4]).append(hexChars[b & 0xf]);
	    return sb.toString();
	}
	
	/**
	 * A missing file, or one that ends before any data, gives an empty store through load(null,
	 * null). Otherwise the file is read with password, which must then be non-null. Other I/O and
	 * format errors go to the caller, and the stream is closed either way.
	 */
	public static void loadKeyStoreFile(KeyStore ks, String password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		File storeFile = new File(Utils.getDataDirectory(), STORE_FILE_NAME);
		FileInputStream fis = null;
		try {
			if (!storeFile.exists())
				ks.load(null, null);
			else {
				try {
					fis = new FileInputStream(storeFile);
					ks.load(fis, password.toCharArray());
				} catch (EOFException e) { // Хранилище существует, но пустое.
					ks.load(null, null); 
				}
			}
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {}
		}
	}
	
	/**
	 * Uses the given provider's X.509 factory when it has one. If provider is null or cannot
	 * supply X.509, the default factory is used. The stream over bytes is closed in every case.
	 */
	public static X509Certificate parseCertificate(byte[] bytes, Provider provider) throws CertificateException {
		InputStream in = null;
		try {
			CertificateFactory cf = null;
			if (provider != null) {
				try {
					cf = CertificateFactory.getInstance("X.509", provider);
				} catch (CertificateException e) {}
			}
			if (cf == null)
				cf = CertificateFactory.getInstance("X.509");
			
			in = new ByteArrayInputStream(bytes);
			return (X509Certificate)cf.generateCertificate(in);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {}
		}
	}
	
	/**
	 * Shared by all instances; null until getKeyStore succeeds. Instance methods use it without a
	 * null check, and instances come only from create, which refuses to build one while it cannot
	 * be loaded.
	 */
	public static KeyStore keyStore;
	
	/**
	 * Opens the bytes as a PKCS12 container and returns the first key entry in alias order, or
	 * null if there is none. The entry is read with the container's password.
	 */
	public static KeyStore.Entry firstPrivateKeyEntry(byte[] bytes, String containerPassword) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
		InputStream in = new ByteArrayInputStream(bytes);
		
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Per KeyStore.load, a wrong container password or malformed bytes fail here with an
		// IOException.
		ks.load(in, containerPassword.toCharArray());
		
		for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
			String alias = e.nextElement();
			if (ks.isKeyEntry(alias))
				return ks.getEntry(alias, new KeyStore.PasswordProtection(containerPassword.toCharArray()));
		}
		return null;
	}
	
	/**
	 * The alias depends on the exact bytes hashed. importCertificate and deleteCertificate hash
	 * the caller's bytes, while the container methods hash the certificate's getEncoded form.
	 */
	public final String aliasForCertificate(byte[] certificateData) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(certificateData);
		return aliasPrefix + ":" + toHex(md.digest());
	}
	
	/**
	 * Returns null only when the shared store is unloaded and cannot be loaded now.
	 */
	public static CryptoStore create(String aliasPrefix, String storePassword) {
		if ((keyStore == null) && (getKeyStore(storePassword) == null))
			return null;
		return new CryptoStore(aliasPrefix);
	}
	
	private CryptoStore(String aliasPrefix) {
		this.aliasPrefix = aliasPrefix;
	}
	
	/**
	 * Removing the file for an empty store means the next loadKeyStoreFile finds no file and
	 * starts from an empty store.
	 */
	public static void save(String storePassword) {
		if (!dirty || keyStore == null)
			return;
		
		// Сохранение хранилища.
		File storeFile = new File(Utils.getDataDirectory(), STORE_FILE_NAME);
		FileOutputStream out = null;
		try {
			// Пустое хранилище не сохраняется: файл удаляется.
			if (keyStore.size() <= 0)
				storeFile.delete();
			else {
				if (!storeFile.exists())
					storeFile.createNewFile();
				out = new FileOutputStream(storeFile);
				keyStore.store(out, storePassword.toCharArray());
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}
		// Reached after failed writes too, so a failed save is not repeated by later save calls
		// until another change sets dirty.
		dirty = false;
	}
	
	/**
	 * Returns a flat array with a pair for each prefixed entry that has a certificate: the
	 * encoding, then an empty array if the entry is a key entry or null otherwise. Two such
	 * entries give four elements. Returns null on store or encoding errors.
	 */
	public byte[][] getCertificates() {
		try {
			Enumeration<String> aliases = keyStore.aliases();
			ArrayList<byte[]> buffer = new ArrayList<byte[]>();
			
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (alias.startsWith(aliasPrefix)) {
					Certificate c = keyStore.getCertificate(alias);
					if (c != null) {
						buffer.add(c.getEncoded());
						buffer.add(keyStore.isKeyEntry(alias) ? new byte[0] : null);
					}
				}
			}

			return buffer.toArray(new byte[buffer.size()][]);
			
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	// Возвращает сертификаты всех записей с закрытым ключом или null при ошибке.
	// В container[0] помещается ArrayList с алиасами этих записей.
	public byte[][] findAllWithPrivateKey(Object[] container) {
		try {
			Enumeration<String> aliases = keyStore.aliases();
			
			ArrayList<byte[]> certs = new ArrayList<byte[]>();
			ArrayList<String> names = new ArrayList<String>();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// Unlike getCertificates and the find methods, this does not filter by
				// aliasPrefix. names and certs share indices, which getKeyByAlias relies on.
				if (keyStore.isKeyEntry(alias)) {
					certs.add(((X509Certificate) keyStore.getCertificate(alias)).getEncoded());
					names.add(alias);
				}
			}
			
			// Set only when the scan completes; on failure container[0] keeps its old value and
			// null is returned.
			container[0] = names;
			
			return certs.toArray(new byte[certs.size()][]);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return null;
	}
	
	/**
	 * data is hex-encoded and matched as the alias's hash suffix, so it must already be the SHA-1
	 * of the certificate bytes. Returns the first match in alias order, or null when nothing
	 * matches or on errors.
	 */
	public byte[] findByThumbprint(byte[] data) {
		try {
			String suffix = toHex(data);
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String running = aliases.nextElement();
				if (running.startsWith(aliasPrefix) && running.endsWith(suffix))
					return keyStore.getCertificate(running).getEncoded();
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * number is read as a big-endian two's-complement integer, so {0x01, 0x00} is 256, and a first
	 * byte of 0x80 or higher makes it negative. An empty array throws NumberFormatException, which
	 * these catches do not handle. The issuer test is a substring match on the issuer DN text and
	 * is skipped for a null or empty issuer.
	 */
	public byte[][] findBySerialNumber(byte[] number, String issuer) {
		boolean matchIssuer = issuer != null && issuer.length() > 0;
		
		try {
			BigInteger bn = new BigInteger(number);
			Enumeration<String> aliases = keyStore.aliases();
			
			ArrayList<byte[]> buffer = new ArrayList<byte[]>();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (alias.startsWith(aliasPrefix)) {
					X509Certificate c = (X509Certificate)keyStore.getCertificate(alias);
					if (c != null) {
						if (c.getSerialNumber().equals(bn))
							if (!matchIssuer || c.getIssuerDN().getName().contains(issuer))
								buffer.add(c.getEncoded());
					}
				}
			}
			return buffer.toArray(new byte[buffer.size()][]);
			
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Substring match on the subject DN text; subject must be non-null. Returns an empty array
	 * when nothing matches and null on errors.
	 */
	public byte[][] findBySubject(String subject) {
		try {
			Enumeration<String> aliases = keyStore.aliases();
			
			ArrayList<byte[]> buffer = new ArrayList<byte[]>();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (alias.startsWith(aliasPrefix)) {
					X509Certificate c = (X509Certificate)keyStore.getCertificate(alias);
					if (c != null) {
						if (c.getSubjectDN().getName().contains(subject))
							buffer.add(c.getEncoded());
					}
				}
			}
			return buffer.toArray(new byte[buffer.size()][]);
			
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * containers must be the array filled by findAllWithPrivateKey, and index is a position in its
	 * result. A bad index throws here; a failed key read is printed and gives null.
	 */
	public Object getKeyByAlias(Object[] containers, int index) {
		String alias = (String)((ArrayList)containers[0]).get(index);
		Object key = null;
		try {
			key = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}
	
	/**
	 * Unlike findByThumbprint, thumbprint is hashed with SHA-1 here, so it must be the certificate
	 * bytes whose hash forms the alias. Returns null when no prefixed alias matches or the
	 * algorithm is unavailable. initSign errors go to the caller.
	 */
	public Signature createSignatureByCertificate(byte[] thumbprint, String algorithm, CryptoProvider cryptoProvider) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(thumbprint);
		String sufix = toHex(md.digest());
		PrivateKey key = null;
		for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
			String alias = e.nextElement();
			if (alias.startsWith(aliasPrefix) && alias.endsWith(sufix)) {
				// Reads the key with an empty password, which has to match the newPassword the
				// entry was imported with.
				key = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
				break;
			}
		}
		
		Signature sign = null;
		if (key != null) {
			try {
				Provider provider = null;
				if (cryptoProvider != null)
					provider = cryptoProvider.provider;
				
				if (provider != null)
					sign = Signature.getInstance(algorithm, provider);
				else
					sign = Signature.getInstance(algorithm);
				
				sign.initSign(key);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return sign;
	}
	
	/**
	 * Deletes only when the alias holds the kind of entry asked for: a certificate entry when
	 * privateKey is false, a key entry when it is true. Otherwise it returns false and changes
	 * nothing. Errors are printed and rethrown.
	 */
	public boolean deleteCertificate(byte[] data, boolean privateKey) throws KeyStoreException, NoSuchAlgorithmException {
		try {
			String alias = aliasForCertificate(data);
			if (!keyStore.containsAlias(alias) || !((keyStore.isCertificateEntry(alias) && !privateKey) || (keyStore.isKeyEntry(alias) && privateKey)))
				return false;
			
			keyStore.deleteEntry(alias);
			dirty = true;
			
			// Очистка кэша SSL-сессий.
			HTTPConnectionImpl.SSL_SESSION_CACHE.clear();
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Parsing comes first, so malformed data throws before the store changes. An existing alias
	 * for the same bytes gives false. Only the certificate is stored, as a certificate entry.
	 */
	public boolean importCertificate(byte[] data) throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
		try {
			X509Certificate cert = parseCertificate(data, keyStore.getProvider());
			String alias = aliasForCertificate(data);
			if (keyStore.containsAlias(alias))
				return false;
			
			keyStore.setCertificateEntry(alias, cert);
			dirty = true;
			
			// Очистка кэша SSL-сессий.
			HTTPConnectionImpl.SSL_SESSION_CACHE.clear();
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Opens the container to get the certificate of its first key entry. It deletes the matching
	 * alias only if that alias holds a key, and returns false otherwise.
	 */
	public boolean deleteCryptoKeysContainer(byte[] data, String containerPassword) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
		try {
			KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry)firstPrivateKeyEntry(data, containerPassword);
			if (key != null) {
				String alias = aliasForCertificate(key.getCertificate().getEncoded());
				if (keyStore.containsAlias(alias) && keyStore.isKeyEntry(alias)) {
					keyStore.deleteEntry(alias);
					dirty = true;
					
					// Очистка кэша SSL-сессий.
					HTTPConnectionImpl.SSL_SESSION_CACHE.clear();
					
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Stores the container's first private key entry, with its certificate chain, under the alias
	 * made from its certificate and protected by newPassword. Returns false when the container has
	 * no key entry or the alias already exists, whatever kind of entry that alias holds.
	 */
	public boolean importCryptoKeysContainer(byte[] data, String containerPassword, char[] newPassword) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
		try {
			KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry)firstPrivateKeyEntry(data, containerPassword);
			if (key != null) {
				String alias = aliasForCertificate(key.getCertificate().getEncoded());
				if (!keyStore.containsAlias(alias)) {
					KeyStore.ProtectionParameter protection = new KeyStore.PasswordProtection(newPassword);
					keyStore.setEntry(alias, key, protection);
					dirty = true;
					
					// Очистка кэша SSL-сессий.
					HTTPConnectionImpl.SSL_SESSION_CACHE.clear();
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * signedData is parsed as an X.509 certificate whose public key verifies signature. Parsing
	 * falls back to the default factory, but a given provider is used for Signature with no
	 * fallback.
	 */
	public static boolean vs(
			String keyAlgorithm, String hashAlgorithm, byte[] signedData, byte[] data, byte[] hash, byte[] signature, CryptoProvider cryptoProvider) {
		try {
			Provider provider = null;
			if (cryptoProvider != null)
				provider = cryptoProvider.provider;
			
			Certificate cert = parseCertificate(signedData, provider);
			
			Signature sign = null;
			// The algorithm name is built as hash + "WITH" + key, for example "RSA" and "SHA256"
			// give "SHA256WITHRSA". The signature is checked over hash when it is given, otherwise
			// over data. Any failure gives false.
			String algorithm = hashAlgorithm + "WITH" + keyAlgorithm;
			if (provider != null)
				sign = Signature.getInstance(algorithm, provider);
			else
				sign = Signature.getInstance(algorithm);
			
			sign.initVerify(cert.getPublicKey());
			
			sign.update(hash == null ? data : hash);
			
			return sign.verify(signature);
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return false;
	}
}
