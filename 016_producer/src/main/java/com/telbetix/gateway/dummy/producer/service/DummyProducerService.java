/*
 * Acts as a microservice built on MicroserviceImpl, with two roles. For incoming invoke requests
 * it dispatches on the payload type to one handler per type, and each handler currently returns a
 * new, empty GtwMessage. For outgoing traffic, createDummyEvent builds a MAP event addressed to
 * DUMMY-CONSUMER and sends it through the inherited request call. It returns that call's reply,
 * which the REST resource maps to an HTTP status.
 */
package com.telbetix.gateway.dummy.producer.service;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyProducerService extends MicroserviceImpl {


  private static final Logger LOGGER = LoggerFactory.getLogger(DummyProducerService.class);

  @Override
  public GtwMessage manageInvokeRequest(GtwMessage requestMsg) {
    PayloadObject payload = requestMsg.getPayload();
    GtwMessage response = null;
    // A null payload or a null type throws NullPointerException here, because switching on a null
    // enum throws. Types not listed fall to default and get an empty message.
    switch(payload.getType()){
      case TXT:
        response = manageTxtRequest(requestMsg);
        break;
      case FUN:
        response = manageFunRequest(requestMsg);
        break;
      case EVT :
        response = manageEvtRequest(requestMsg);
        break;
      case NOT :
        response = manageNotRequest(requestMsg);
        break;
      case MAP :
        response = manageMapRequest(requestMsg);
        break;
      default :
        response = new GtwMessage();
        break;
    }
    return response;
  }

  private GtwMessage manageTxtRequest(GtwMessage requestMsg) {
    //TODO implements
    GtwMessage response = new GtwMessage();

    return response;
  }

  private GtwMessage manageFunRequest(GtwMessage requestMsg) {
    //TODO implements
    GtwMessage response = new GtwMessage();

    return response;
  }

  private GtwMessage manageEvtRequest(GtwMessage requestMsg) {
    //TODO implements
    GtwMessage response = new GtwMessage();

    return response;
  }

  private GtwMessage manageNotRequest(GtwMessage requestMsg) {
    //TODO implements
    GtwMessage response = new GtwMessage();

    return response;
  }

  private GtwMessage manageMapRequest(GtwMessage requestMsg) {
    //TODO implements
    GtwMessage response = new GtwMessage();

    return response;
  }

  public Logger getLogger() {
    return LOGGER;
  }

  public GtwMessage createDummyEvent(String uuid) {
    GtwMessage gtwMessage = new GtwMessage();
    // The sender is this microservice's own uuid from its definition, so the consumer can tell
    // where the event came from.
    gtwMessage.setFrom(getMicroserviceDefinition().getUuid());
    gtwMessage.setRoutingKey("DUMMY-CONSUMER.in");
    // For uuid "abc" the payload text becomes {"EVENT.TEST":"abc"} with type MAP.
    Map<String, String> eventMap = new HashMap<>();
    eventMap.put("EVENT.TEST", uuid);
    PayloadObject responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(eventMap));
    gtwMessage.setPayload(responsePayload);
    // The reply from request is returned unchanged, and a null reply is passed up as is.
    return request(gtwMessage);
  }
}
