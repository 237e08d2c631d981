/*
 * Combines two X509 trust managers so that a chain is accepted when either one accepts it. The
 * custom manager is always asked first, and the JRE manager is asked only when the custom one
 * refuses. The accepted issuers are the two lists joined.
 */
package com.telbetix.gateway.as400.connector.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the custom trust manager trusts, and what the JRE's trusts when the custom one refuses.
 */
public class X509TrustManagerAgglomerator implements X509TrustManager {

	/**
	 * Consulted first in both checks, and its issuers come first in getAcceptedIssuers.
	 */
	private final X509TrustManager customTrustManager;
	private final X509TrustManager jreTrustManager;

	public X509TrustManagerAgglomerator(X509TrustManager customTrustManager, X509TrustManager jreTrustManager) {
		this.customTrustManager = customTrustManager;
		this.jreTrustManager = jreTrustManager;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			customTrustManager.checkClientTrusted(chain, authType);
		} catch (CertificateException e) {
			// Only a CertificateException from the custom manager falls through to here, so a
			// chain that both managers refuse fails with the JRE manager's exception, not the
			// custom one's.
			jreTrustManager.checkClientTrusted(chain, authType);
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			customTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			jreTrustManager.checkServerTrusted(chain, authType);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		X509Certificate[] custom = customTrustManager.getAcceptedIssuers();
		X509Certificate[] jre = jreTrustManager.getAcceptedIssuers();
		// The custom issuers are copied into an array long enough for both lists, and the JRE
		// issuers are appended after them. For example, 1 custom and 140 JRE issuers give 141
		// entries with the custom one at index 0. Duplicates are not removed.
		X509Certificate[] all = Arrays.copyOf(custom, custom.length + jre.length);
		System.arraycopy(jre, 0, all, custom.length, jre.length);
		return all;
	}
}
