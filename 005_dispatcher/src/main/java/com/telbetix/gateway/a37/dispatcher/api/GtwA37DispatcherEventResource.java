/*
 * Accepts POSTed gateway messages on events/invoke and hands only EVT payloads to the stack event
 * dispatcher for asynchronous processing. It answers 200 only when three things hold: the payload
 * type is EVT, the event service's microservice definition reports ready, and the dispatcher
 * accepts the message. Any other outcome gives 503. An exception thrown while checking, such as a
 * NullPointerException from a message without a payload, gives 500 with the exception as entity.
 */
package com.telbetix.gateway.a37.dispatcher.api;

import com.telbetix.gateway.a37.dispatcher.connector.A37Connector;
import com.telbetix.gateway.a37.dispatcher.service.A37DispatcherEventService;
import com.telbetix.gateway.commons.api.AbstractResource;
import com.telbetix.gateway.commons.message.StackEventDispatcher;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadType;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("events")
public class GtwA37DispatcherEventResource extends AbstractResource {
    
    @Inject
    A37Connector as400;

    @Inject
    A37DispatcherEventService evtService;
    
    @Inject
    StackEventDispatcher stackEventDispatcher;
    
    @Path("/invoke")
    @POST
    public Response invoke(GtwMessage invokeInput) {
        Response response = null;
        try {
            if (invokeInput.getPayload().getType() == PayloadType.EVT) {
                if (evtService.getMicroserviceDefinition().isReady()) {
                    // add returns false when the dispatcher refuses the message; that case is
                    // reported as 503 just like a not-ready service.
                    if (stackEventDispatcher.add(invokeInput)) {
                        response = Response.ok().build();
                    } else {
                        response = Response
                                .status(Response.Status.SERVICE_UNAVAILABLE)
                                .build();
                    }
                } else {
                    response = Response
                            .status(Response.Status.SERVICE_UNAVAILABLE)
                            .build();
                }
            } else {
                // The warning logs the message type, not the payload type that failed the check.
                evtService.logWarning("Attenzione, evento non riconosciuto " + invokeInput.getMessageType());
                response = Response
                        .status(Response.Status.SERVICE_UNAVAILABLE)
                        .build();
            }
        } catch (Exception e) {
            // Catches every Exception, so any failure in the checks above, the readiness call or
            // add ends here instead of escaping the resource method.
            response = Response.serverError()
                    .entity(e)
                    .build();
        }
        return response;
    }
    
    
}
