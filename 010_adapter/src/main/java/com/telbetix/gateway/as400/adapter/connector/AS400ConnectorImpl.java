/*
 * Runs a function string by taking a connection from the injected factory, preparing the string as
 * a statement, and returning the execution result as an XML string. Any exception is logged
 * together with its stack trace, and an empty string is returned instead. The connection is closed
 * in every case where one was obtained.
 */
package com.telbetix.gateway.as400.adapter.connector;

import com.telbetix.gateway.as400.adapter.service.As400AdapterService;
import com.telbetix.telbetix.connector.Connection;
import com.telbetix.telbetix.connector.ConnectionFactory;

import javax.ejb.Singleton;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AS400ConnectorImpl implements AS400Connector {

	private Connection connection;

	@Inject
	private ConnectionFactory connectionFactory;
	
	@Inject 
	protected As400AdapterService service;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AS400ConnectorImpl.class);
	  
	@Override
	public String invoke(String inputFun) {

  		LOGGER.debug("Invoke fun " + inputFun);

		String xml = "";
		// Reset so the finally block closes only a connection obtained in this call, and skips
		// closing when getConnection itself throws.
		connection = null;
		try {
			
			connection = connectionFactory.getConnection();

			xml = connection.prepareStatement(inputFun).executeToXMLString();
			
		} catch (Exception exc) {
			LOGGER.error("ERROR invoking fun " + inputFun + ": " + exc.getMessage());
			LOGGER.error("", exc);
		} finally {
	  		// The finally block runs whether execution succeeded or failed, so a failing statement
	  		// does not leave its connection open.
	  		LOGGER.debug(service.getMicroserviceDefinition().getUuid(), "Close connection");
			if (null != connection)
				connection.close();
		}
		return xml;
	}
}
