package com.telbetix.gateway.a37.http.dispatcher.api;

import com.telbetix.gateway.a37.http.dispatcher.service.A37HttpDispatcherEventService;
import com.telbetix.gateway.a37.http.dispatcher.service.A37HttpStackEventDispatcher;
import com.telbetix.gateway.commons.api.AbstractResource;
import com.telbetix.gateway.commons.message.MessageUtilities;
import com.telbetix.gateway.models.message.GtwMessage;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * Only events and notices are accepted here, and only a message actually queued gets 200. Not
 * ready, refused by the queue and unrecognised all get 503.
 */
@Path("events")
public class GtwA37HttpDispatcherRegisterEventResource extends AbstractResource {

  @Inject
  A37HttpDispatcherEventService evtService;

  @Inject
  A37HttpStackEventDispatcher stackEventDispatcher;

  /**
   * The Service invoke method receive a A37 event or notice and queues it
   * on the stack event dispatcher
   * 
   * @param invokeInput
   *            the GtwMessage on which base the service has to be invoked
   * @return Response.ok if the message was queued, SERVICE_UNAVAILABLE if it
   *         was not recognized or could not be queued, a server error on exception
   */
  @POST
  @Path("/invoke")
  public Response invoke(GtwMessage invokeInput) {
    Response response = null;
    try {
      if (MessageUtilities.isEventOrNoticeMessage(invokeInput)) {
        // Messages arriving before the microservice definition reports ready are refused, not held
        // back.
        if (evtService.getMicroserviceDefinition().isReady()) {
          if (stackEventDispatcher.add(invokeInput)) {
            response = Response.ok().build();
          } else {
            response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
          }
        } else {
          response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
      } else {
        evtService.logWarning("Attenzione, evento non riconosciuto " + invokeInput.getMessageType());
        response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
      }
    } catch (Exception e) {
      // Any exception from checking or queuing becomes a 500 that carries the exception as its
      // entity.
      response = Response.serverError().entity(e).build();
    }
    return response;
  }

}
