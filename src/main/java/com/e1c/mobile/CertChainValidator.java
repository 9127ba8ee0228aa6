package com.e1c.mobile;

import android.content.Context;
import android.graphics.Paint;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Checks X.509 chains against the platform's trusted roots plus the certificates in a local key
 * store. The same class also builds menu item views and holds other objects through its untyped
 * fields, depending on which constructor was used.
 */
public final class CertChainValidator
{
	public Object 			pathValidator;
	public Object 			trustAnchors;
	public final Object 	factory;

	public static CertChainValidator instance;
	
    // Finds a valid trust anchor for the given certificate's issuer
	public static TrustAnchor findTrustAnchor(Map<X500Principal, List<TrustAnchor>> trustedIssuersMap, X509Certificate certificate) 
    {
        List<TrustAnchor> potentialAnchors = trustedIssuersMap.get(certificate.getIssuerX500Principal());
        if (potentialAnchors != null) {
            for (TrustAnchor anchor : potentialAnchors) {
				try {
                    X509Certificate certCA = anchor.getTrustedCert();
				    // An anchor may carry only a CA name and key with no certificate, so the key
				    // is taken from whichever form is present.
				    PublicKey key = certCA != null ? certCA.getPublicKey() : anchor.getCAPublicKey();
                    certificate.verify(key);
					return anchor;
                } catch (Exception ignored) {
                    continue;
                }
            }
        }
        return null;
    }

	// Adds a trust anchor to the map under the subject DN of its CA
    public static void addTrustAnchor(Map<X500Principal, List<TrustAnchor>> trustedIssuersMap, TrustAnchor anchor) 
    {
        X509Certificate trustedCert = anchor.getTrustedCert();
        X500Principal subjectName = trustedCert != null ? trustedCert.getSubjectX500Principal() : anchor.getCA();

        List<TrustAnchor> anchorsList = trustedIssuersMap.get(subjectName);
        if (anchorsList == null) {
            anchorsList = new ArrayList<>(1);
			trustedIssuersMap.put(subjectName, anchorsList);
        }

        anchorsList.add(anchor);
    }
	
	/**
	 * Lazily created singleton. The int constructor leaves the trust map unset, so it is filled in
	 * here on first use.
	 */
	public static CertChainValidator getInstance()
	{
		if (instance == null)
			instance = new CertChainValidator(3);
		
		if (instance.trustAnchors == null)
			instance.trustAnchors = org.webrtc.EglBase.create();
		
		return instance;
	}
	
	/**
	 * Collects trust anchors from the default trust manager and then from every certificate entry
	 * in the local crypto store, opened with the given password. Failures are logged or ignored,
	 * so the map may end up partly filled.
	 */
	public CertChainValidator(final String storePath) 
	{
		trustAnchors = new HashMap<X500Principal, List<TrustAnchor>>();
		CertificateFactory certFactory = null;
		try {
			certFactory = CertificateFactory.getInstance("X509");
			pathValidator = CertPathValidator.getInstance("PKIX");
		} catch (NoSuchAlgorithmException | CertificateException e) {
			e.printStackTrace();
		}
		factory = certFactory;
		final HashMap<X500Principal, List<TrustAnchor>> trustAnchorsMap = (HashMap<X500Principal, List<TrustAnchor>>)trustAnchors;	
		try {		
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			TrustManager[] tms = tmf.getTrustManagers();
			// Only the first trust manager is read. This assumes the default factory returns an
			// X509TrustManager first.
			X509TrustManager x509TrustManager = (X509TrustManager) tms[0];
			X509Certificate[] acceptedIssuers = x509TrustManager.getAcceptedIssuers();

			for (X509Certificate issuerCert: acceptedIssuers) {
				addTrustAnchor(trustAnchorsMap, new TrustAnchor(issuerCert, null));
			}
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			e.printStackTrace();
		}
		KeyStore ks = CryptoStore.getKeyStore(storePath);
		try {
			Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate trustedCert = (X509Certificate) ks.getCertificate(alias);
				if (trustedCert != null) {
					addTrustAnchor(trustAnchorsMap, new TrustAnchor(trustedCert, null));
				}
			}
		} catch (KeyStoreException ignored) {}
    }
	
	/**
	 * Unlike findTrustAnchor, this matches on the certificate's own subject and compares keys, so
	 * it finds chain members that are trusted themselves.
	 */
	private TrustAnchor getTrustAnchor(Map<X500Principal, List<TrustAnchor>> trustedIssuersMap, final X509Certificate cert) 
	{
		// Find the trust anchors in the map by the certificate's subject DN
		List<TrustAnchor> anchors = trustedIssuersMap.get(cert.getSubjectX500Principal());
															
		if (anchors != null) 
		{
			// The certificate itself is trusted if one of these anchors has the same public key
			PublicKey pubKey = cert.getPublicKey();
			for (TrustAnchor ta : anchors) 
			{
				try {
					X509Certificate trustRootCert = ta.getTrustedCert();
					PublicKey taPubKey = trustRootCert != null ? trustRootCert.getPublicKey() : ta.getCAPublicKey();
					if (taPubKey.equals(pubKey))
						return ta;
				} catch (Exception ignored) {
					continue;
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns 0 when the chain is valid or no path check is run. Returns 1 for a self-anchored
	 * chain when check_trusted is false, or when the path cannot be built. Returns 2 for an
	 * untrusted or invalid path, and 3 when a revocation-required check fails.
	 */
	public int validateChain(final X509Certificate[] x509Certs, boolean check_expired, 
		boolean revocation_data_required, boolean check_trusted)
	{	
		final HashMap<X500Principal, List<TrustAnchor>> trustAnchorsMap = (HashMap<X500Principal, List<TrustAnchor>>)trustAnchors;
		final HashSet<TrustAnchor> trustAnchorSet = new HashSet<>();	
		X509Certificate[] certs = x509Certs;
		// Order the chain so that each certificate is followed by its issuer;
		// end stops at the first certificate whose issuer does not follow it
		int end;
		int next;
		// Reordering stops at the first certificate whose issuer cannot be found later in the
		// array. Certificates after that point are never checked for trust.
		for (end = 0; end < certs.length; end = next) {
			next = end + 1;
			boolean issuerFound = false;
			for (int j = next; j < certs.length; j++) {
				if (certs[end].getIssuerDN().equals(certs[j].getSubjectDN())) {
					if (j != next) {
						// Copy the caller's array before the first swap
						if (certs == x509Certs) {
							// The clone keeps the caller's array unchanged.
							certs = x509Certs.clone();
						}
						X509Certificate issuer = certs[j];
						certs[j] = certs[next];
						certs[next] = issuer;
					}
					issuerFound = true;
					break;
				}
			}
			if (!issuerFound) {
				break;
			}
		}
		// Find the first certificate of the chain that is itself a trust anchor
		int count = 0;
		while (count <= end) {
            final X509Certificate cert = certs[count];
			TrustAnchor trustAnchor = getTrustAnchor(trustAnchorsMap, cert);
            if (trustAnchor != null) {
                trustAnchorSet.add(trustAnchor);
                break;
            }
            count++;
        }
		// Trim off the trusted cert so it will be added back in using the trust anchor
		if (count != certs.length) {
			 // Example: if certs[2] is trusted, only certs[0..1] are kept and the anchor supplies
			 // the root. If no certificate is trusted, count is end+1 and the tail past the
			 // ordered part is dropped.
			 certs = Arrays.copyOf(certs, count);
		} 
        if (trustAnchorSet.isEmpty()) {
            // The chain has no trusted certificate
            // See if the last cert of the chain is signed by a CA
			final TrustAnchor trustAnchor = findTrustAnchor(trustAnchorsMap, certs[count - 1]);
            if (trustAnchor != null) {
                trustAnchorSet.add(trustAnchor);
            }
        }
		// Make list with certs from the chain and the certs of the trust anchors
		final List<X509Certificate> certList = new ArrayList<>(Arrays.asList(certs));			
        for (TrustAnchor trustAnchor: trustAnchorSet) {
            certList.add(trustAnchor.getTrustedCert());
        }
		// Pick a validation date that falls inside the validity periods of the certificates
        long minDate = 0;
		if (!check_expired) {
			for (X509Certificate cert: certList) {
				Date notBefore = cert.getNotBefore();
				Date notAfter = cert.getNotAfter();
				if (notBefore.getTime() > minDate) {
					minDate = notBefore.getTime() + 1;
				}
				if (notAfter.getTime() < minDate) {
					minDate = notAfter.getTime() - 1;
				}
			}
		}	
		// An attempt to assemble a chain through the trust anchor
		X509Certificate cert = certList.get(certList.size() - 1);
        while (true) {
            TrustAnchor anchor = findTrustAnchor(trustAnchorsMap, cert);
            if (anchor != null) {
                cert = anchor.getTrustedCert();
                final int certListIdx = certList.size() - 1;
                if (cert != certList.get(certListIdx)) {
                    certList.add(cert);
                    // Continue looking for ultimate trust anchor
                } else {
                    // The certificate is its own trust anchor
                    if (!check_trusted) {
                        return 1;
                    }
                    // stop the assembly
                    break;
                }
            } else {
                // no trust anchor match so exit
                break;
            }
        }
		CertPath cp;
        try {
            cp = ((CertificateFactory) factory).generateCertPath(Arrays.asList(certs));
        } catch (CertificateException e) {
            return 1;
        }
		// An empty chain (the target itself trusted) skips PKIX validation and returns 0.
		if (certs.length != 0) {	
			if (trustAnchorSet.isEmpty()) {
				// Not possible to build the path using certificates from the chain, 
				// and none of the target's CAs has a CA in the trusted list, we return the error
				return 2;
			}			
			try {
                PKIXParameters parameters = new PKIXParameters(trustAnchorSet);
                if (!check_expired) {
                    parameters.setDate(new Date(minDate));
                }
				parameters.setRevocationEnabled(revocation_data_required);
				CertPathValidator cpv = (CertPathValidator) pathValidator;
                cpv.validate(cp, parameters);
            } catch (Exception ex) {
				// Any validation failure, including bad parameters, is reported as 3 when
				// revocation data was required and as 2 otherwise.
				return (revocation_data_required) ? 3 : 2;
			}
		}
		return 0;
	}
	
	/**
	 * convertView is reused when given. Here factory must be a Context, as set by the App
	 * constructor.
	 */
	public View getIconItemView(final MenuItem data, int parentWidth, View convertView) {

        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from((Context)factory);
            // icon menu item layout
            convertView = inflater.inflate(2131427378, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        }

        ImageView iv;
        if (data != null) {
            iv = (ImageView) convertView.findViewById(R.id.menu_item_view_icon);
            iv.setImageDrawable(data.getIcon());
            convertView.setMinimumWidth(parentWidth);
        }
        return convertView;
    }
 
    public TextView getTextItemView(final MenuItem data, int parentWidth, View convertView) {

        TextView textView;
        if (convertView != null)
		{
            textView = (TextView) convertView;
        } else {
            final LayoutInflater inflater = LayoutInflater.from((Context)factory);
            // text menu item layout
            textView = (TextView) inflater.inflate(2131427379, null);
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        }
        if (data != null) {
            textView.setText(data.getTitle());
            textView.setContentDescription(data.getTitle());
            textView.setMinimumWidth(parentWidth);
        }
        return textView;
    }

	/**
	 * Case 3 makes the sparse-array holder used by getInstance. Any other value makes an instance
	 * holding only an anti-aliased Paint.
	 */
	public CertChainValidator(final int max)
	{
		switch (max) {
			case 3:
				pathValidator = new SparseArray<>();
				factory = new SparseArray<>();
				return;
			default:
				factory = new Paint(Paint.ANTI_ALIAS_FLAG);
				return;
		}
	}

	/**
	 * Views are pre-inflated with null data, so no content is bound and no minimum width is set.
	 */
	public CertChainValidator(final App src)
	{
		factory = src;
		trustAnchors = getTextItemView(null, 0, null);
		pathValidator = getIconItemView(null, 0, null);
	}
}
