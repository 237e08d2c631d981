// Stand-in for an outside library type (the host system's connection library), written from the
// project's callers (spec/outside-libs.md §6.3): a client of the host stand-in in stubs/host.
package com.telbetix.telbetix.connector;

import com.telbetix.as400.telbetix.connector.Configuration;
import com.telbetix.as400.telbetix.connector.SSLStatus;

import java.io.IOException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

/**
 * Opens connections to the host system with the service's {@link Configuration} bean, read at each
 * call, so that changed settings apply to the next connection.
 */
@ApplicationScoped
public class ConnectionFactory {

	@Inject
	Instance<Configuration> configuration;

	/** Signs on to the host named by the configuration; refused credentials throw. */
	public Connection getConnection() throws IOException {
		Configuration conf = configuration.get();
		String scheme = conf.getSslStatus() == SSLStatus.SSL_ENABLED ? "https://" : "http://";
		return new Connection(scheme + conf.getServerName(), conf.getUserName(), conf.getPassword());
	}
}
