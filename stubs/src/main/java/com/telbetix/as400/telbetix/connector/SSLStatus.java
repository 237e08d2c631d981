// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md §7a).
package com.telbetix.as400.telbetix.connector;

import java.util.Optional;

/** Whether the connection to the host system is made over TLS ({@code gtwMicroservice.ssl}). */
public enum SSLStatus {
	SSL_ENABLED, SSL_DISABLED;

	/** "true" or "false" (any case); anything else is empty. */
	public static Optional<SSLStatus> ofValue(String value) {
		if ("true".equalsIgnoreCase(value)) {
			return Optional.of(SSL_ENABLED);
		}
		if ("false".equalsIgnoreCase(value)) {
			return Optional.of(SSL_DISABLED);
		}
		return Optional.empty();
	}
}
