/*
 * Main microservice for the HTTP dispatcher, built on the shared MicroserviceImpl. init runs the
 * base initialisation and, only if it succeeds, initialises the companion event service with this
 * service's microservice definition. destroy tears both down, event service first, and does so
 * only when the definition reports being configured. Its own manageInvokeRequest answers every
 * payload type with an empty GtwMessage. getProviderName asks the hub for the provider name and
 * caches the answer.
 */
package com.telbetix.gateway.a37.http.dispatcher.service;

import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.InvokeException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A37HttpDispatcherService extends MicroserviceImpl {

  @Inject
  A37HttpDispatcherEventService eventService;

  private static final Logger LOGGER = LoggerFactory.getLogger(A37HttpDispatcherService.class);
  private String providerName = "";

  @Override
  public boolean init(GtwMicroserviceDef gtwMicroserviceDef) {
    boolean result = true;

    // The initial true is overwritten, so the result is exactly what the base init reports.
    result = super.init(gtwMicroserviceDef);

    if (result) {

      // Passes the definition read back from this service rather than the argument, so both
      // services work from the same definition object.
      eventService.init(this.getMicroserviceDefinition());
    }

    return result;
  }

  @Override
  public void destroy() {

    // When the definition is not configured, neither the event service nor the base class is
    // destroyed.
    if (getMicroserviceDefinition().isConfigurated()) {

      eventService.destroy();

      super.destroy();
    }

  }

  @Override
  public GtwMessage manageInvokeRequest(GtwMessage requestMsg) throws InvokeException {
    PayloadObject payload = requestMsg.getPayload();
    GtwMessage response = null;
    // A null payload throws NullPointerException; every branch, including default, yields a new
    // empty GtwMessage.
    switch (payload.getType()) {
    case TXT:
      response = manageTxtRequest(requestMsg);
      break;
    case FUN:
      response = manageFunRequest(requestMsg);
      break;
    case EVT:
      response = manageEvtRequest(requestMsg);
      break;
    case NOT:
      response = manageNotRequest(requestMsg);
      break;
    case MAP:
      response = manageMapRequest(requestMsg);
      break;
    default:
      response = new GtwMessage();
      break;
    }
    return response;
  }

  private GtwMessage manageTxtRequest(GtwMessage requestMsg) {
    GtwMessage response = new GtwMessage();

    return response;
  }

  private GtwMessage manageFunRequest(GtwMessage requestMsg) {
    GtwMessage response = new GtwMessage();
    return response;
  }

  private GtwMessage manageEvtRequest(GtwMessage requestMsg) {
    GtwMessage response = new GtwMessage();
    return response;
  }

  private GtwMessage manageNotRequest(GtwMessage requestMsg) {
    GtwMessage response = new GtwMessage();
    return response;
  }

  private GtwMessage manageMapRequest(GtwMessage requestMsg) {
    GtwMessage response = new GtwMessage();
    return response;
  }

  @Override
  public Logger getLogger() {
    return LOGGER;
  }

  public String getProviderName() {
    // An empty providerName means not yet fetched. A non-empty reply is cached so later calls skip
    // the request. A reply whose value is itself empty is indistinguishable from this state and is
    // requested again on every call.
    if (providerName.isEmpty()) {
      GtwMessage gtwMessage = new GtwMessage();

      gtwMessage.setFrom(this.getMicroserviceDefinition().getUuid());
      // The lookup is a FUN payload named PROVIDER.NAME, routed to HUB.in and sent from this
      // microservice's UUID.
      gtwMessage.setRoutingKey("HUB.in");

      PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, "PROVIDER.NAME");
      gtwMessage.setPayload(responsePayload);

      GtwMessage response = this.request(gtwMessage);

      // A null reply, or a reply without a payload value, returns an empty string and leaves the
      // cache unset, so the next call retries.
      if (response == null) {
        return "";
      }

      if (response.getPayload() == null || response.getPayload().getValue() == null) {
        return "";
      }

      providerName = response.getPayload().getValue();
    }

    return providerName;
  }

}
