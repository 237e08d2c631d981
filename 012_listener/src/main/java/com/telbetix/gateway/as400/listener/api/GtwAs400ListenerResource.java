/*
 * Exposes a GET endpoint that returns the outgoing counter kept by the listener service. The
 * counter is read before any clearing, so a request with clear equal to exactly "1" still gets the
 * count that was just reset.
 */
package com.telbetix.gateway.as400.listener.api;

import com.telbetix.gateway.as400.listener.service.As400ListenerService;
import com.telbetix.gateway.commons.api.AbstractResource;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("services")
public class GtwAs400ListenerResource extends AbstractResource {
	@Inject
	As400ListenerService service;
	@Path("/getcounter/{clear}")
	@GET
	public long getCounter(@PathParam("clear") String clear) {
		long outgoing=service.getOutgoing();
		if(clear.equals("1")) service.clearOutgoing();
	
		return outgoing;

	}
}
