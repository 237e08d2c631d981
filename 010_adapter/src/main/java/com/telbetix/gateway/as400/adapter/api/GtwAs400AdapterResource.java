/*
 * Exposes a POST endpoint that takes the raw request body as a function string, logs it through
 * the service, and returns the XML text the injected connector produces for it.
 */
package com.telbetix.gateway.as400.adapter.api;

import com.telbetix.gateway.as400.adapter.connector.AS400Connector;
import com.telbetix.gateway.as400.adapter.service.As400AdapterService;
import com.telbetix.gateway.commons.api.AbstractResource;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

@Path("services")
public class GtwAs400AdapterResource extends AbstractResource {
	
	@Inject
	AS400Connector as400;
	
	@Inject
	As400AdapterService service;
	
	@Path("/fun")
	@POST
	public String funExecutor(String inputFun) {

		service.logDebug("Execute fun " + inputFun);

		// With the connector implementation shown, failures are caught inside invoke, so an error
		// reaches the caller as an empty string rather than as an exception.
		String xml = as400.invoke(inputFun);

		return xml;
	}	
}
