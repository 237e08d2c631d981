/*
 * Exposes an HTTP API that routes gateway messages to one of two injected services, forwards raw
 * strings to a connector, and reports two event-service counters. EVT payloads go to the event
 * service and all others to the dispatcher service, each only when that service's microservice
 * definition reports ready. Counter endpoints read a value and can reset it in the same call.
 */
package com.telbetix.gateway.a37.dispatcher.api;

import com.telbetix.gateway.a37.dispatcher.connector.A37Connector;
import com.telbetix.gateway.a37.dispatcher.service.A37DispatcherEventService;
import com.telbetix.gateway.a37.dispatcher.service.A37DispatcherService;
import com.telbetix.gateway.commons.api.AbstractResource;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.InvokeException;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

@Path("/api")
public class GtwA37DeployerResource extends AbstractResource {

	@Inject
	A37Connector as400;

	@Inject
	A37DispatcherService service;

	@Inject
	A37DispatcherEventService evtService;

	@Path("/invoke")
	@POST
	public Response invoke(GtwMessage invokeInput) {

		Response response = null;
		try {
			if (invokeInput.getPayload()
						   .getType() == PayloadType.EVT) {
				// A service that is not ready gets a 503 and is never invoked.
				if (evtService.getMicroserviceDefinition()
							  .isReady()) {
					evtService.invoke(invokeInput);
					response = Response.ok()
									   .build();
				} else {
					response = Response.status(Response.Status.SERVICE_UNAVAILABLE)
									   .build();
				}
			} else {
				if (service.getMicroserviceDefinition()
						   .isReady()) {
					service.invoke(invokeInput);
					response = Response.ok()
									   .build();
				} else {
					response = Response.status(Response.Status.SERVICE_UNAVAILABLE)
									   .build();
				}
			}
		} catch (InvokeException e) {
			response = Response.serverError()
							   .entity(e)
							   .build();
		}

		return response;
	}

	@Path("/fun")
	@POST
	public String funExecutor(String inputFun) {
		service.logDebug("Execute fun " + inputFun);
		String xml = as400.invoke(inputFun);
		return xml;
	}

	@Path("/getcounter/{clear}")
	@GET
	public long getCounter(@PathParam("clear") String clear) {
		// Read before clearing, so clear "1" returns the count up to the reset; any other value
		// leaves it.
		long consumed = evtService.getConsumed();
		if (clear.equals("1")) {
			evtService.clearConsumed();
		}
		return consumed;
	}

	@Path("/getcounteras/{clear}")
	@GET
	public long getCounterAS(@PathParam("clear") String clear) {
		// Same read-then-optional-reset order as getCounter, applied to the AS400 time total.
		long as400 = evtService.getAs400Time();
		if (clear.equals("1")) {
			evtService.clearAs400Time();
		}
		return as400;
	}
}
