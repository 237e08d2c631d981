/*
 * Builds a trust store from a temporary folder holding one bundled certificate and joins its trust
 * manager with the JRE's. It then checks that the bundled certificate and a JRE authority pass,
 * that a third certificate is refused, and that the issuer count adds up.
 */
package com.telbetix.gateway.as400.connector.ssl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The connector's trust: the certificates of its folder (self-signed allowed) and the JRE's. */
class X509TrustManagerAgglomeratorTest {

	/**
	 * Loads an X.509 certificate from a test resource, looked up from the classpath root.
	 */
	static X509Certificate certificate(String name) throws Exception {
		try (InputStream in = X509TrustManagerAgglomeratorTest.class.getResourceAsStream("/" + name)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	@Test
	void trustsTheCustomStoreAndTheJreButNoOther(@TempDir Path certs) throws Exception {
		// The store builder reads certificates from a folder, so the resource is copied into the
		// temporary one before the store is built, with self-signed certificates allowed.
		try (InputStream in = getClass().getResourceAsStream("/custom.crt")) {
			Files.copy(in, certs.resolve("custom.crt"));
		}
		KeyStore store = CustomTrustStoreBuilder.getInstance().setSelfSignedCertAllowed(true).setCertsPath(certs).build();
		X509TrustManager jre = CustomX509TrustManagerFactory.getJreTrustManager();
		X509TrustManager trust = new X509TrustManagerAgglomerator(CustomX509TrustManagerFactory.getTrustManagerFor(store), jre);

		assertDoesNotThrow(() -> trust.checkServerTrusted(new X509Certificate[] { certificate("custom.crt") }, "RSA"));
		// Picks the first JRE issuer that is still inside its validity period and has an RSA key,
		// so that a refusal cannot come from expiry or from the RSA auth type passed below.
		X509Certificate jreAuthority = Arrays.stream(jre.getAcceptedIssuers()).filter(c -> {
			try {
				c.checkValidity();
				return c.getPublicKey().getAlgorithm().equals("RSA");
			} catch (CertificateException e) {
				return false;
			}
		}).findFirst().get();
		assertDoesNotThrow(() -> trust.checkServerTrusted(new X509Certificate[] { jreAuthority }, "RSA"));
		assertThrows(CertificateException.class,
				() -> trust.checkServerTrusted(new X509Certificate[] { certificate("other.crt") }, "RSA"));
		// The joined list holds the JRE issuers plus exactly one, the single certificate in the
		// custom store.
		assertEquals(jre.getAcceptedIssuers().length + 1, trust.getAcceptedIssuers().length);
	}
}
