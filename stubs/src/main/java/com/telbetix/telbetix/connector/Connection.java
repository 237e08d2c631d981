// Stand-in for an outside library type (the host system's connection library), written from the
// project's callers (spec/outside-libs.md §6.3): a client of the host stand-in in stubs/host.
package com.telbetix.telbetix.connector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * A signed-on connection to the host system: {@code GET /signon} checks the user and answers the
 * host's description, {@code POST /fun} runs a FUN and answers its XML. Over TLS the JVM's default
 * SSL context (as the service set it) decides which certificates are trusted.
 */
public class Connection {

	private final String address;
	private final String authorization;
	private final String metaData;
	private boolean closed;

	Connection(String address, String user, String password) throws IOException {
		this.address = address;
		this.authorization = "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.metaData = call("GET", "/signon", null);
	}

	/** The host's description, as the sign-on answered it. */
	public String getMetaData() {
		return metaData;
	}

	public FunStatement prepareStatement(String fun) {
		return new FunStatement(this, fun);
	}

	public void close() {
		closed = true;
	}

	String call(String method, String path, String body) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		HttpURLConnection http = (HttpURLConnection) new URL(address + path).openConnection();
		if (http instanceof HttpsURLConnection) {
			try {
				((HttpsURLConnection) http).setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		http.setConnectTimeout(10000);
		http.setReadTimeout(60000);
		http.setRequestMethod(method);
		http.setRequestProperty("Authorization", authorization);
		if (body != null) {
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			try (OutputStream out = http.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = http.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("host " + address + path + " answered " + status + " " + http.getResponseMessage());
		}
		try (InputStream in = http.getInputStream()) {
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				answer.write(buffer, 0, n);
			}
			return new String(answer.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
