/*
 * Sends a gateway message as JSON by HTTP POST to a destination microservice's base URL, on
 * /api/services/invoke, /api/events/invoke or /api/services/destroy, and returns true only for a
 * 200 OK reply. Each instance owns one JAX-RS client reused for every call, and each response is
 * closed in a finally block. Messages whose payload type is LOG are left out of the request trace.
 */
package com.telbetix.gateway.hub.messageDispatcher;

import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHttpDispatcher {

	private Client client = ClientBuilder.newClient();
	private final static Logger LOGGER = LoggerFactory.getLogger(MessageHttpDispatcher.class);
	private static String apiPath = "/api/services";
	private static String eventPath = "/api/events";

	public MessageHttpDispatcher() {		
	}

	public boolean invokeMicroservice(GtwMicroserviceDef destination, GtwMessage gtwMessage) {		
		boolean result = false;
		
		String url = destination.getUrl() +  apiPath + "/invoke";
		// The payload must be non-null, since its type is checked before sending.
		if (!gtwMessage.getPayload().getType().equals(PayloadType.LOG)) {
			LOGGER.debug("Invoke url: " + url + " with message " + gtwMessage.toString());
		}
		WebTarget myResource = client.target(url);
		Response response = null;
		try {
			// A transport failure is logged with the URL and message and rethrown, so the caller
			// gets the exception rather than false.
			response = myResource.request(MediaType.APPLICATION_JSON).post(Entity.json(gtwMessage));
		} catch (Exception e) {
			LOGGER.error(url + " " + gtwMessage.toString());
			throw e;
		}
		try {
			// Any status other than 200, including 201 or 204, yields false.
			if (null != response && Response.Status.OK.getStatusCode() == response.getStatus()) {
				result = true;
			}
		} finally {
			response.close();
		}
		return result;
	}
	
	public boolean invokeEventMicroservice(GtwMicroserviceDef destination, GtwMessage gtwMessage) {		
		boolean result = false;
		
		String url = destination.getUrl() + eventPath + "/invoke";
		if (!gtwMessage.getPayload().getType().equals(PayloadType.LOG)) {
			LOGGER.debug("Invoke url: " + url + " with message " + gtwMessage.toString());
		}
		WebTarget myResource = client.target(url);
		// Unlike invokeMicroservice, a failing post here propagates without its own error log
		// line.
		Response response = myResource.request(MediaType.APPLICATION_JSON).post(Entity.json(gtwMessage));
		try {
			if (Response.Status.OK.getStatusCode() == response.getStatus()) {
				result = true;
			}
		} finally {
			response.close();
		}
		return result;
	}
	
	public boolean destroyMicroservice(GtwMicroserviceDef destination, GtwMessage gtwMessage) {		
		boolean result = false;
		
		// A null destination returns false without sending; the two invoke methods have no such
		// check.
		if (destination == null) {
			return false;
		}
		String url = destination.getUrl() + apiPath + "/destroy";
		if (!gtwMessage.getPayload().getType().equals(PayloadType.LOG)) {
			// Destroy calls are traced at info level, with the destination UUID first.
			LOGGER.info("{} Invoke {} with message {}", destination.getUuid(), url, gtwMessage.toString());
		}
		WebTarget myResource = client.target(url);
		Response response = myResource.request(MediaType.APPLICATION_JSON).post(Entity.json(gtwMessage));
		try {
			if (Response.Status.OK.getStatusCode() == response.getStatus()) {
				result = true;
			}
		} finally {
			response.close();
		}
		return result;
	}
}
