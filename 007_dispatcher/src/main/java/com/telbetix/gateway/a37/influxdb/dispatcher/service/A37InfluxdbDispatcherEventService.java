/*
 * Receives gateway invoke requests and passes event and notice registrations to the injected
 * A37Connector, which is set up from the microservice definition in postDispatcherInit.
 * manageInvokeRequest picks a handler from the payload type. EVT and NOT payload values are parsed
 * from JSON with the shared Gson instance, logged, and registered on the connector. A NOT
 * registration that the connector refuses is reported to the caller as an InvokeException. Every
 * other type gets an empty GtwMessage back.
 */
package com.telbetix.gateway.a37.influxdb.dispatcher.service;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.a37.A37Connector;
import com.telbetix.gateway.commons.microservice.impl.EventDispatcherMicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.InvokeException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A37InfluxdbDispatcherEventService extends EventDispatcherMicroserviceImpl {

    /**
     * One Gson per service instance, shared by the event and notice handlers.
     */
    private Gson gson = new Gson();

    private static final Logger LOGGER = LoggerFactory.getLogger(A37InfluxdbDispatcherEventService.class);

    @Inject
    private A37Connector connector;

    /**
     * Returns false when no connector was injected, so the dispatcher init is reported as failed
     * and the connector is never initialised.
     */
    @Override
    public boolean postDispatcherInit(GtwMicroserviceDef gtwMicroserviceDef) {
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
        // TXT, FUN, MAP and any type without a case get an empty GtwMessage; only EVT and NOT act
        // on the payload.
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

    /**
     * The payload value must be JSON for an SPIIoTEvent. The boolean-free registerEvent call gives
     * the caller no failure signal, so the response is an empty message either way.
     */
    private GtwMessage manageEvtRequest(GtwMessage requestMsg) {
        GtwMessage response = new GtwMessage();
        String value = requestMsg.getPayload().getValue();
        SPIIoTEvent evt = gson.fromJson(value, SPIIoTEvent.class);        
        getLogger().info("REG_EVT: " + evt.toString());
        connector.registerEvent(evt);        
        return response;
    }

    /**
     * The payload value is parsed as an SPIIoTNotice. If registerNotice returns false, an
     * InvokeException propagates out of manageInvokeRequest instead of a response.
     */
    private GtwMessage manageNotRequest(GtwMessage requestMsg) throws InvokeException {
        GtwMessage response = new GtwMessage();
        String value = requestMsg.getPayload().getValue();
        SPIIoTNotice not = gson.fromJson(value, SPIIoTNotice.class);
        getLogger().info("REG_NOT: " + not.toString());
        
        if (!connector.registerNotice(not)) {
            throw new InvokeException();
        }
        
        return response;
    }

    private GtwMessage manageMapRequest(GtwMessage requestMsg) {
        GtwMessage response = new GtwMessage();
        return response;
    }

    /**
     * Supplies this class's own logger to the base class, which uses it in place of a shared one.
     */
    @Override
    public Logger getLogger() {
        return LOGGER;
    }
}
