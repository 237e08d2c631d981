/*
 * Exposes a POST endpoint that checks the incoming event id, asks the service to send a dummy
 * event, and turns the reply into an HTTP status. A missing body or missing id gives 400 and never
 * reaches the service. A null reply gives 503, a reply whose payload value is "OK" gives 200, and
 * any other reply gives 503.
 */
package com.telbetix.gateway.dummy.producer.api;

import com.telbetix.gateway.commons.api.AbstractResource;
import com.telbetix.gateway.dummy.producer.service.DummyProducerService;
import com.telbetix.gateway.models.message.GtwMessage;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("services")
public class GtwDummyProducerResource extends AbstractResource {

  @Inject
  DummyProducerService service;

  private static final Logger LOGGER =
      LoggerFactory.getLogger(GtwDummyProducerResource.class);

  @Path("/produceEvent")
  @POST
  public Response produceEvent(EventIdJson eventIdJson) {
    Response response = null;
    if (eventIdJson == null) {
      LOGGER.error("Parameter eventIdJson is missing");
      return Response.status(Response.Status.BAD_REQUEST).build();
    }
    if (eventIdJson.getEventId()== null) {
      LOGGER.error("Parameter eventId is missing");
      return Response.status(Response.Status.BAD_REQUEST).build();
    }

    // The result is the reply that the service's request call returns for the sent event, so null
    // here means no reply came back.
    GtwMessage message = service.createDummyEvent(eventIdJson.getEventId());

    if (message == null){
      LOGGER.error("Service DUMMY-CONSUMER is unavailable");
      response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
    }else if (message.getPayload().getValue().equals("OK")){
      LOGGER.info("Service DUMMY-CONSUMER reponse OK");
      response = Response.ok().build();
    }else {
      LOGGER.error("Service DUMMY-CONSUMER response KO");
      response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
    }
    return response;
  }
}
