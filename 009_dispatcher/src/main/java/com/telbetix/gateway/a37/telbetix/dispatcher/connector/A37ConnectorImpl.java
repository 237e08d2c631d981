package com.telbetix.gateway.a37.telbetix.dispatcher.connector;

import com.telbetix.telbetix.connector.Connection;
import com.telbetix.telbetix.connector.ConnectionFactory;

import javax.ejb.Singleton;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector implementation for A37 Dispatcher.
 */
@Singleton
public class A37ConnectorImpl implements A37Connector {

	private Connection connection;
	@Inject
	private ConnectionFactory connectionFactory;

	private static final Logger LOGGER = LoggerFactory.getLogger(A37ConnectorImpl.class);

	/**
	 * Invoke a function in A37 TelbeTix connected whith the configuration saved.
	 * 
	 * @param fun
	 *            the function to invoke.
	 * @return the document XML with the response results.
	 */
	public String invoke(String fun) {
		LOGGER.debug("Invoke fun "+fun);
		String xml = "";
		try {
			connection = null;
			connection = connectionFactory.getConnection();
			xml = connection.prepareStatement(fun).executeToXMLString();
		} catch (Exception exc) {
			LOGGER.error("ERROR invoking fun "+fun +": "+exc.getMessage());
			LOGGER.error("",exc);
		} finally {
			LOGGER.debug("Close connection");
			if (null != this.connection)
				this.connection.close();
		}

		return xml;
	}

}
