/*
 * Handles invoke requests for the dispatcher's event side, turning EVT and NOT payloads into
 * SPIIoT events and notices and forwarding them through the injected HTTP connector.
 * postDispatcherInit initialises that connector with the microservice definition, so it must run
 * before any event is forwarded. manageInvokeRequest switches on the payload type, and only EVT
 * and NOT do any work. A connector failure surfaces as InvokeException. The remaining types, and
 * any type not listed, get an empty GtwMessage.
 */
package com.telbetix.gateway.a37.http.dispatcher.service;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.google.gson.Gson;
import com.telbetix.gateway.a37.http.dispatcher.connector.HttpConnectorImpl;
import com.telbetix.gateway.commons.microservice.impl.EventDispatcherMicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.InvokeException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Il gson converte il valore JSON del payload negli eventi e nelle notifiche SPIIoT.
 */
public class A37HttpDispatcherEventService extends EventDispatcherMicroserviceImpl {

  private Gson gson = new Gson();
  private static final Logger LOGGER = LoggerFactory.getLogger(A37HttpDispatcherEventService.class);

  @Inject
  private HttpConnectorImpl connector;

  /**
   * All'interno del postDispatcherInit del microservizio HTTPDispatcher farò la
   * verifica del Connector e lo attivo.
   * 
   */
  @Override
  public boolean postDispatcherInit(GtwMicroserviceDef gtwMicroserviceDef) {
    // Returns false only when no connector was injected; otherwise it returns true regardless of
    // what connector.init reports.
    boolean result = false;

    if (connector != null) {
      connector.init(gtwMicroserviceDef);
      result = true;
    }

    return result;
  }

  @Override
  public GtwMessage manageInvokeRequest(GtwMessage requestMsg) throws InvokeException {
    PayloadObject payload = requestMsg.getPayload();
    GtwMessage response = null;
    // A null payload or a null payload type throws NullPointerException here, before any branch
    // runs.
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

  private GtwMessage manageEvtRequest(GtwMessage requestMsg) throws InvokeException {
    GtwMessage response = new GtwMessage();
    String value = requestMsg.getPayload().getValue();

    // The payload value must be a JSON SPIIoTEvent; gson returns null for a null or empty value,
    // and then evt.toString below throws NullPointerException.
    SPIIoTEvent evt = gson.fromJson(value, SPIIoTEvent.class);

    getLogger().info("REG_EVT: " + evt.toString());

    // A false from the connector, meaning a non-200 reply or an HTTP error, becomes
    // InvokeException; on success the caller gets an empty message.
    if (!connector.registerEvent(evt)) {
      throw new InvokeException();
    }

    return response;
  }

  private GtwMessage manageNotRequest(GtwMessage requestMsg) throws InvokeException {
    GtwMessage response = new GtwMessage();
    String value = requestMsg.getPayload().getValue();

    SPIIoTNotice not = gson.fromJson(value, SPIIoTNotice.class);

    getLogger().info("REG_NOT: " + not.toString());

    // Same rule as for events: the notice goes out with the NOT type header, and any failure
    // throws InvokeException.
    if (!connector.registerNotice(not)) {
      throw new InvokeException();
    }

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

}
