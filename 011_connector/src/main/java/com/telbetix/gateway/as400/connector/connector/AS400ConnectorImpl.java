/*
 * Runs AS400 calls through connections taken from the injected factory, using one connection per
 * call and closing it in a finally block. The active flag records whether the latest invoke or
 * getMetadata call succeeded, and isActive reads it.
 */
package com.telbetix.gateway.as400.connector.connector;

import com.telbetix.gateway.as400.connector.service.As400ConnectorService;
import com.telbetix.telbetix.connector.Connection;
import com.telbetix.telbetix.connector.ConnectionFactory;

import javax.ejb.Singleton;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AS400ConnectorImpl implements AS400Connector {

	private Connection connection;

	private boolean active;

	@Inject
	private ConnectionFactory connectionFactory;

	@Inject
	protected As400ConnectorService service;

	private static final Logger LOGGER = LoggerFactory.getLogger(AS400ConnectorImpl.class);

	@Override
	public String invoke(String inputFun) {
		LOGGER.debug("Invoke fun " + inputFun);
		// Failures are logged and swallowed, so callers get this empty string instead of an
		// exception.
		String xml = "";
		try {
			// Cleared first so that, if getConnection throws, the finally block does not close a
			// connection left in the field by an earlier call.
			connection = null;
			connection = connectionFactory.getConnection();
			xml = connection.prepareStatement(inputFun).executeToXMLString();
			active = true;

		} catch (Exception exc) {
			active = false;
			LOGGER.error("ERROR invoking fun " + inputFun + ": " + exc.getMessage());
			LOGGER.error("", exc);
		} finally {
			LOGGER.debug(service.getMicroserviceDefinition().getUuid(), "Close connection");
			if (null != connection) {
				connection.close();
			}
		}

		return xml;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public String getMetadata() {
		// Returns null on any failure. The exception is not logged; only the active flag changes.
		String metadata = null;
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			metadata = connection.getMetaData();
			active = true;
		} catch (Exception e) {
			active = false;
		} finally {
			if (null != connection) {
				connection.close();
			}
		}
		return metadata;
	}
}
