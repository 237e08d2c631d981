/*
 * Runs the dispatcher as a gateway microservice that answers FUN requests by running a function on
 * the AS400, and it owns the event service's lifecycle. Its init starts the event service with the
 * same definition and links that service back here. Its destroy tears the event service down only
 * when the definition is configured. It also looks up and caches the provider name that the event
 * service writes into each forwarded function.
 */
package com.telbetix.gateway.a37.telbetix.dispatcher.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.a37.telbetix.dispatcher.connector.A37Connector;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.InvokeException;

import java.lang.reflect.Type;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Microservice for A37 TelbeTix dispatcher module
 * <p>
 * This module processes an invoking request with FUN type.
 */
public class A37TelbetixDispatcherService extends MicroserviceImpl {

	@Inject
	A37Connector as400;
	@Inject
	A37TelbetixDispatcherEventService eventService;

	public static final String FREE_TEXT_START = "_$_STXT_$_";
	public static final String FREE_TEXT_END = "_$_ETXT_$_";

	private static final Logger LOGGER = LoggerFactory.getLogger(A37TelbetixDispatcherService.class);
	/**
	 * An empty value means the name is not yet known; getProviderName fills it on the first
	 * successful lookup.
	 */
	private String providerName = "";

	@Override
	public boolean init(GtwMicroserviceDef gtwMicroserviceDef) {
		// When the base init fails, the event service is left uninitialised and without a service
		// reference.
		if (!super.init(gtwMicroserviceDef)) {
			return false;
		}
		eventService.init(getMicroserviceDefinition());
		// Must run before events are handled, since the event service's function builders call
		// back into getProviderName.
		eventService.setService(this);
		return true;

	}

	@Override
	public void destroy() {
		// Skips both destroys when the definition is not configured.
		if (getMicroserviceDefinition().isConfigurated()) {
			eventService.destroy();
			super.destroy();
		}
	}

	@Override
	public GtwMessage manageInvokeRequest(GtwMessage requestMsg) throws InvokeException {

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
		// Parses the value as a JSON object of string pairs; a null or empty value leaves mapFun
		// null.
		if (null != mapAsJson && mapAsJson.length() > 0) {
			Type typeOfHashMap = new TypeToken<Map<String, String>>() {
			}.getType();
			mapFun = new Gson().fromJson(mapAsJson, typeOfHashMap);
		}
		// An empty payload yields an empty response
		if (mapFun != null) {
			// Only the "FUN.EXEC" entry is used: {"FUN.EXEC":"F(...)"} runs that function and
			// returns its XML as a TXT payload. A map without that key passes null to the
			// connector.
			String xml = as400.invoke(mapFun.get("FUN.EXEC"));

			PayloadObject responsePayload = new PayloadObject(PayloadType.TXT, xml);
			response.setPayload(responsePayload);
		}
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

	public Logger getLogger() {
		return LOGGER;
	}

	public String getProviderName() {
		// Asks the hub with a FUN "PROVIDER.NAME" request on routing key "HUB.in" and keeps the
		// reply. A null reply or payload returns "" without caching it, so the next call asks
		// again.
		if (providerName.isEmpty()) {
			// Valorizza il campo from con l'uuid del microservizio
			GtwMessage gtwMessage = new GtwMessage();
			gtwMessage.setFrom(getMicroserviceDefinition().getUuid());
			gtwMessage.setRoutingKey("HUB.in");
			PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, "PROVIDER.NAME");
			gtwMessage.setPayload(responsePayload);
			GtwMessage response = request(gtwMessage);
			if (response == null)
				return "";
			if (response.getPayload() == null || response.getPayload().getValue() == null)
				return "";
			providerName = response.getPayload().getValue();
		}
		return providerName;
	}

}
