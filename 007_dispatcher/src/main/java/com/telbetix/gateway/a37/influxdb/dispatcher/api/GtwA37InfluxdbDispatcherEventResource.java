/*
 * Accepts messages posted to events/invoke and passes event or notice messages to the stack event
 * dispatcher. The reply is 200 only when the message type is accepted, the microservice reports
 * ready and the dispatcher's add returns true. Every other outcome is 503, and any exception
 * becomes a 500 whose entity is the exception itself.
 */
package com.telbetix.gateway.a37.influxdb.dispatcher.api;

import com.telbetix.gateway.a37.influxdb.dispatcher.service.A37InfluxdbDispatcherEventService;
import com.telbetix.gateway.a37.influxdb.dispatcher.service.A37InfluxdbStackEventDispatcher;
import com.telbetix.gateway.commons.api.AbstractResource;
import com.telbetix.gateway.commons.message.MessageUtilities;
import com.telbetix.gateway.models.message.GtwMessage;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * Influxdb dispatcher API
 *
 */
@Path("events")
public class GtwA37InfluxdbDispatcherEventResource extends AbstractResource {

    @Inject
    A37InfluxdbDispatcherEventService evtService;
    @Inject
    A37InfluxdbStackEventDispatcher stackEventDispatcher;

    /**
     * Satellite invoke method
     *
     * @param invokeInput invoke input {@link GtwMessage}
     * @return the HTTP response
     */
    @Path("/invoke")
    @POST
    public Response invoke(GtwMessage invokeInput) {
        Response response = null;
        try {

            if (MessageUtilities.isEventOrNoticeMessage(invokeInput)) {
                if (evtService.getMicroserviceDefinition().isReady()) {
                    // A false result from add means the dispatcher refused the message, and it
                    // gets the same 503 as a service that is not ready.
                    if (stackEventDispatcher.add(invokeInput)) {
                        response = Response.ok().build();
                    } else {
                        response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
                    }
                } else {
                    response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
                }
            } else {
                // Any other message type is logged with its type and rejected with 503.
                evtService.logWarning("Attenzione, evento non riconosciuto " + invokeInput.getMessageType());
                response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
        } catch (Exception e) {
            response = Response.serverError().entity(e).build();
        }
        return response;
    }

}
