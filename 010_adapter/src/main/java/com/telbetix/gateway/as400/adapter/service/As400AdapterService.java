/*
 * Dispatches incoming gateway messages by payload type. Only function payloads do any work; the
 * text, event and map branches answer with an empty message. A function payload carries a JSON
 * object of string keys and values. The value under FUN.EXEC is passed to the injected connector,
 * and the XML it returns becomes the text payload of the response.
 */
package com.telbetix.gateway.as400.adapter.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.as400.adapter.connector.AS400Connector;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;

import java.lang.reflect.Type;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class As400AdapterService extends MicroserviceImpl {
	
	@Inject
	AS400Connector as400;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(As400AdapterService.class);
	
	   
	@Override
	public GtwMessage manageInvokeRequest(GtwMessage requestMsg) {
		PayloadObject payload = requestMsg.getPayload();
		GtwMessage response = null;
		
		// The request and its payload must be non-null, since getType is called without a check.
		// Unlisted types fall to default, and no branch returns null.
		switch (payload.getType()) {
			case TXT :
				response = manageTxtRequest(requestMsg);
				break;
			case FUN :
				response = manageFunRequest(requestMsg);
				break;
			case EVT :
				response = manageEvtRequest(requestMsg);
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
		
		GtwMessage response = new GtwMessage();
		
		return response;
	}
	
	private GtwMessage manageFunRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		
		Map<String, String> mapFun = null;
		String mapAsJson = requestMsg.getPayload().getValue();
		
		// Null or empty values skip parsing and leave mapFun null. For example, {"FUN.EXEC":"X"}
		// parses to a map with one entry.
		if (mapAsJson != null && mapAsJson.length() > 0) {

			Type typeOfHashMap = new TypeToken<Map<String, String>>() {}.getType();
			mapFun = new Gson().fromJson(mapAsJson, typeOfHashMap); 
		}	
		
		// Reached when the value was empty or parsed to nothing; an empty response is returned
		// without calling the connector.
		if (mapFun == null) {
			return response;
		}
		
		// Only the FUN.EXEC entry is used, and any other keys in the map are ignored.
		String xml = as400.invoke(mapFun.get("FUN.EXEC"));
		// The XML is wrapped as TXT, so callers receive the connector's raw result. That result is
		// an empty string when the connector caught an error.
		PayloadObject responsePayload = new PayloadObject(PayloadType.TXT, xml);
		response.setPayload(responsePayload);
		
		return response;
	}
	
	private GtwMessage manageEvtRequest(GtwMessage requestMsg) {
		
		GtwMessage response = new GtwMessage();
		
		return response;
	}
	
	private  GtwMessage manageMapRequest(GtwMessage requestMsg) {
		
		GtwMessage response = new GtwMessage();
		
		return response;
	}


	/**
	 * Returns the static logger, which every instance shares.
	 */
	public Logger getLogger() {
		return LOGGER;
	}
}
