/*
 * Runs one function string on a connection obtained from the injected factory and returns the
 * result as XML text. Each call opens its own connection and closes it in finally. As an EJB
 * singleton with default container-managed write locking, calls are serialized, so the connection
 * field is used by one call at a time.
 */
package com.telbetix.gateway.a37.dispatcher.connector;

import com.telbetix.telbetix.connector.Connection;
import com.telbetix.telbetix.connector.ConnectionFactory;

import javax.ejb.Singleton;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class A37ConnectorImpl implements A37Connector {

	private Connection connection;
    
	@Inject
    private ConnectionFactory connectionFactory;
	
    private static final Logger LOGGER = LoggerFactory
            .getLogger(A37ConnectorImpl.class);
    
    @Override
    public String invoke(String fun) {
        LOGGER.debug("Invoke fun " + fun);
        // Stays empty when getting the connection, preparing or executing fails, so callers
        // receive "" instead of an exception.
        String xml = "";
        try {
            connection = connectionFactory.getConnection();
            xml = connection.prepareStatement(fun).executeToXMLString();
        } catch (Exception exc) {
            LOGGER.error("ERROR invoking fun " + fun + ": " + exc.getMessage());
            LOGGER.error("", exc);
        } finally {
            LOGGER.debug("Close connection");
            // Null when getConnection itself threw; the field is reset so no closed connection is
            // left for the next call.
            if (null != connection) {
                connection.close();
                connection = null;
            }
        }
        return xml;
    }

}
