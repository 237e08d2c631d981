/*
 * Gateway microservice that owns an A37InfluxdbDispatcherEventService and ties that service's
 * lifecycle to its own. It initialises the event service after the base class init succeeds, and
 * destroys it only when the definition is configured. Every invoke request it receives itself gets
 * an empty GtwMessage. It can also ask the hub for a provider name and keep that answer for later
 * calls.
 */
package com.telbetix.gateway.a37.influxdb.dispatcher.service;

import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.InvokeException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A37InfluxdbDispatcherService extends MicroserviceImpl {

    /**
     * Injected and driven by this class: init passes it the definition from super.init, and
     * destroy tears it down.
     */
    @Inject
    A37InfluxdbDispatcherEventService eventService;

    private static final Logger LOGGER = LoggerFactory.getLogger(A37InfluxdbDispatcherService.class);
    /**
     * The empty string means "not fetched yet", so getProviderName queries the hub while the name
     * stays empty.
     */
    private String providerName = "";

    @Override
    public boolean init(GtwMicroserviceDef gtwMicroserviceDef) {

        // The base init must succeed first, because getMicroserviceDefinition on the next step
        // reads what it stored.
        if (!super.init(gtwMicroserviceDef)) {
            return false;
        }

        eventService.init(getMicroserviceDefinition());

        return true;
    }

    @Override
    public void destroy() {

        // When the definition is not configured, neither the event service nor the base class is
        // destroyed. When it is, the event service goes first, before super.destroy releases the
        // base.
        if (getMicroserviceDefinition().isConfigurated()) {
            eventService.destroy();
            super.destroy();
        }
    }

    @Override
    public GtwMessage manageInvokeRequest(GtwMessage requestMsg) throws InvokeException {
        PayloadObject payload = requestMsg.getPayload();
        GtwMessage response = null;
        // Every branch, including default, yields an empty GtwMessage; the typed handlers below do
        // nothing with the request.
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

    /**
     * Lazily fetches the name with a FUN "PROVIDER.NAME" request to routing key "HUB.in", sent
     * from this microservice's UUID. A null response, payload or value returns "" without caching,
     * so the next call asks again. A non-null value is stored, and later calls return it without a
     * request.
     */
    public String getProviderName() {
        if (providerName.isEmpty()) {
            GtwMessage gtwMessage = new GtwMessage();
            gtwMessage.setFrom(getMicroserviceDefinition().getUuid());
            gtwMessage.setRoutingKey("HUB.in");
            PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, "PROVIDER.NAME");
            gtwMessage.setPayload(responsePayload);
            GtwMessage response = request(gtwMessage);
            if (response == null) {
                return "";
            } else if (response.getPayload() == null) {
                return "";
            } else if (response.getPayload().getValue() == null) {
                return "";
            } else {
                providerName = response.getPayload().getValue();
            }
        }

        return providerName;
    }
}
