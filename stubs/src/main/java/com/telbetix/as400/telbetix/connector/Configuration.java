// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md §7a).
package com.telbetix.as400.telbetix.connector;

import java.io.Serializable;

/**
 * Settings of the connection to the host system, implemented by each service (the *ConfigurationImpl
 * beans) and read by {@link com.telbetix.telbetix.connector.ConnectionFactory}.
 */
public interface Configuration extends Serializable {

	Integer getCCSID();

	String getEnvironment();

	Integer getMaxIdle();

	Integer getMaxTotal();

	Integer getMinIdle();

	String getPassword();

	/** The host system, {@code name[:port]}. */
	String getServerName();

	String getUserName();

	Logger getLogger();

	/** Older services do not say; the connection is then a plain one. */
	default SSLStatus getSslStatus() {
		return SSLStatus.SSL_DISABLED;
	}
}
