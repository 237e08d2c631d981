package com.telbetix.gateway.a37.telbetix.dispatcher.api;

import com.telbetix.gateway.a37.telbetix.dispatcher.service.A37TelbetixDispatcherEventService;
import com.telbetix.gateway.commons.a37.A37StackEventDispatcher;
import com.telbetix.gateway.commons.api.AbstractResource;
import com.telbetix.gateway.commons.message.MessageUtilities;
import com.telbetix.gateway.models.message.GtwMessage;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * Events and notices that the hub delivers to the event service (A37-TELBETIX-DISPATCHER_EVT, bound
 * to #.a37): they are queued on the stack event dispatcher, whose threads hand them to the event
 * service. 200 only when queued; not ready, queue full or not an event/notice give 503.
 */
@Path("events")
public class GtwA37TelbetixDispatcherEventResource extends AbstractResource {

	@Inject
	A37TelbetixDispatcherEventService evtService;

	@Inject
	A37StackEventDispatcher stackEventDispatcher;

	@POST
	@Path("/invoke")
	public Response invoke(GtwMessage invokeInput) {
		Response response = null;
		try {
			if (MessageUtilities.isEventOrNoticeMessage(invokeInput)) {
				if (evtService.getMicroserviceDefinition().isReady() && stackEventDispatcher.add(invokeInput)) {
					response = Response.ok().build();
				} else {
					response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
				}
			} else {
				evtService.logWarning("Attenzione, evento non riconosciuto " + invokeInput.getMessageType());
				response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
			}
		} catch (Exception e) {
			response = Response.serverError().entity(e).build();
		}
		return response;
	}
}
