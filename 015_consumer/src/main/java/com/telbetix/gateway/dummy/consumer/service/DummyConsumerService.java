/*
 * Handles messages delivered to this microservice by branching on the payload type. TXT, FUN, EVT
 * and NOT each get a new empty GtwMessage back, as do unlisted types through the default branch.
 * Only MAP does work: its payload value is read as a JSON object of string pairs, and when it
 * carries an EVENT.TEST entry the whole request is stored in DummyConsumerManager under that
 * entry's value, which GtwDummyConsumerResource can later look up.
 */
package com.telbetix.gateway.dummy.consumer.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyConsumerService extends MicroserviceImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(DummyConsumerService.class);

    @Inject
    DummyConsumerManager manager;

    @Override
    public GtwMessage manageInvokeRequest(GtwMessage requestMsg) {

        PayloadObject payload = requestMsg.getPayload();

        GtwMessage response = null;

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

        //converte da JSON...
        String mapAsJson = requestMsg.getPayload().getValue();
        Map<String, String> map = new HashMap<>();

        // A null or empty payload value leaves the map empty, so nothing is stored and the reply
        // carries no payload from this method.
        if (mapAsJson != null && mapAsJson.length() > 0) {
            Type typeOfHashMap = new TypeToken<Map<String, String>>() {
            }.getType();
            map = new Gson().fromJson(mapAsJson, typeOfHashMap);
        }

        //Event part
        if (map.get("EVENT.TEST") != null) {
            // For example a value of {"EVENT.TEST":"abc"} stores the request under abc and replies
            // with a TXT payload of OK; a later services/getEventId?eventId=abc then returns abc.
            String uuid = map.get("EVENT.TEST");
            PayloadObject responsePayload = null;

            if (manager.addEventToMap(uuid, requestMsg)) {
                responsePayload = new PayloadObject(PayloadType.TXT, "OK");
            } else {
                responsePayload = new PayloadObject(PayloadType.TXT, "KO");
            }

            // The payload is set only inside this branch; a map without EVENT.TEST returns the
            // bare response.
            response.setPayload(responsePayload);
        }

        return response;
    }


    /**
     * Returns this class's static logger.
     */
    @Override
    public Logger getLogger() {
        return LOGGER;
    }
}
