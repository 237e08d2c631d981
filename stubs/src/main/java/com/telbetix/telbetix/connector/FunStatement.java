// Stand-in for an outside library type (the host system's connection library), written from the
// project's callers (spec/outside-libs.md §6.3); its name appears nowhere in the project.
package com.telbetix.telbetix.connector;

import java.io.IOException;

/** A FUN prepared on a connection. */
public class FunStatement {

	private final Connection connection;
	private final String fun;

	FunStatement(Connection connection, String fun) {
		this.connection = connection;
		this.fun = fun;
	}

	/** Runs the FUN on the host and gives its XML answer. */
	public String executeToXMLString() throws IOException {
		return connection.call("POST", "/fun", fun);
	}
}
