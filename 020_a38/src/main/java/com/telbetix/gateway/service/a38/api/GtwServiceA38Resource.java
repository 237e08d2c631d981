/*
 * Exposes a POST endpoint at services/sendevt that takes an event, hands it to the A38 plugin
 * wrapper to be forwarded or queued, and answers 200 OK with an empty body.
 */
package com.telbetix.gateway.service.a38.api;

import Telbetix.smeui.wscspi.interaction.interfaces.SPIWsCEventInterface;

import com.telbetix.gateway.commons.api.AbstractResource;
import com.telbetix.gateway.service.a38.plugin.A38PluginWrapper;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * REST services to be called with HTTP protocol
 */
@Path("services")
public class GtwServiceA38Resource extends AbstractResource {
	@Inject
	A38PluginWrapper pluginWrapper;

	@Path("/sendevt")
	@POST
	public Response sendevt(SPIWsCEventInterface event) {

		Response response = null;
		pluginWrapper.fieldEventPerformed(event);
		// The reply is the same whether the wrapper sent the event at once or saved it to its
		// queue.
		response = Response.ok().build();
		return response;
	}

}
