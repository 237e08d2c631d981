/*
 * Accepts a gateway message by POST on events/invoke and hands it to the stack event dispatcher
 * for later processing. Three checks run in order: the message must be an event or notice, the
 * event service's microservice definition must report ready, and the dispatcher must accept the
 * message. The reply is 200 only when all three pass and 503 otherwise. Any exception becomes a
 * 500 that carries the exception as its entity.
 */
package com.telbetix.gateway.a37.mqtt.dispatcher.api;

import com.telbetix.gateway.a37.mqtt.dispatcher.service.A37MqttDispatcherEventService;
import com.telbetix.gateway.a37.mqtt.dispatcher.service.A37MqttStackEventDispatcher;
import com.telbetix.gateway.commons.api.AbstractResource;
import com.telbetix.gateway.commons.message.MessageUtilities;
import com.telbetix.gateway.models.message.GtwMessage;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("events")
public class GtwA37MqttDispatcherRegisterEventResource extends AbstractResource {

	@Inject
	A37MqttDispatcherEventService evtService;

	@Inject
	A37MqttStackEventDispatcher stackEventDispatcher;

	@POST
	@Path("/invoke")
	public Response invoke(GtwMessage invokeInput) {
		Response response = null;
		try {
			if (MessageUtilities.isEventOrNoticeMessage(invokeInput)) {
					// Readiness is read from the event service's definition, so until it is ready
					// every event or notice gets a 503.
					if (evtService.getMicroserviceDefinition().isReady()) {
						// add returning false is answered like an unready service, with 503, not
						// with an error status.
						if (this.stackEventDispatcher.add(invokeInput)) {
							response = Response.ok().build();
						} else {
							// Service Unavailable
							response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
						}

					}  else {
						// Service Unavailable
						response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
					}	
			} else {
				// Unrecognised message types are logged with their type and refused with the same
				// 503 as the other rejections.
				evtService.logWarning("Attenzione, evento non riconosciuto " + invokeInput.getMessageType());
				// Service Unavailable
				response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
			}
		} catch (Exception e) {
			// Exceptions from the checks, the log call or add all end here, so the caller never
			// sees a null response.
			response = Response.serverError().entity(e).build();
		}
		return response;
	}

}
