/*
 * Exposes POST services/fun, which logs the body, hands it unchanged to the injected AS400
 * connector and returns that connector's XML text.
 */
package com.telbetix.gateway.as400.connector.api;

import com.telbetix.gateway.as400.connector.connector.AS400Connector;
import com.telbetix.gateway.as400.connector.service.As400ConnectorService;
import com.telbetix.gateway.commons.api.AbstractResource;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

@Path("services")
public class GtwAs400ConnectorResource extends AbstractResource {

	@Inject
	AS400Connector as400;

	@Inject
	As400ConnectorService service;

	@Path("/fun")
	@POST
	public String funExecutor(String inputFun) {
		String xml;
		service.logDebug("Execute fun " + inputFun);

		// The connector implementation returns an empty string when the call fails, so the caller
		// gets an empty body instead of an error.
		xml = as400.invoke(inputFun);
		return xml;
	}

}
