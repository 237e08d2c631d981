/*
 * Handles gateway messages for the resource microservice by dispatching on payload type, answering
 * FUN and MAP requests from ResourceManager and FileManager. The parent MicroserviceImpl init must
 * succeed before FileServiceConfig is set up with this service. FUN requests match the exact
 * payload text to return the gateway timestamp, the session id, or a template or upload-URL table
 * serialized to JSON. MAP requests carry a JSON object: its GTW.DELTMP key deletes a template, and
 * its FUN.EXEC key runs a FUN and returns XML. TXT, EVT and NOT requests get a new GtwMessage with
 * no payload set.
 */
package com.telbetix.gateway.resource.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.commons.transformer.DataTransformer;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.GtwMicroserviceInterface;
import com.telbetix.gateway.resource.utilities.FileServiceConfig;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Service class for managing gateway requests
 *
 */
public class ResourceService extends MicroserviceImpl implements GtwMicroserviceInterface {

	@Inject
	private ResourceManager resourceManager;

	@Inject
	private FileManager fileManager;

	@Inject
	private FileServiceConfig fileServiceConfig;

	@Inject
	private DataTransformer transformer;

	public static final String FREE_TEXT_START = "_$_STXT_$_";
	public static final String FREE_TEXT_END = "_$_ETXT_$_";

	/** Logger component */
	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceService.class);

	@Override
	public boolean init(GtwMicroserviceDef microserviceDef) {
		// When the parent init fails, this returns false without initialising fileServiceConfig.
		if (!super.init(microserviceDef)) {
			return false;
		}
		fileServiceConfig.init(this);
		return true;
	}

	/**
	 *
	 * This method is used to manage a message. It performs a switch on the message
	 * payload type and call the appropriate method.
	 * 
	 * @param requestMsg message to manage
	 * @return the response
	 */
	public GtwMessage manageInvokeRequest(GtwMessage requestMsg) {
		PayloadObject payload = requestMsg.getPayload();

		GtwMessage response = null;
		// A null payload or payload type throws NullPointerException here. Types without a case
		// get a GtwMessage with no payload.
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

	/**
	 * 
	 * 
	 * @param requestMsg message to manage
	 * @return the response
	 */
	private GtwMessage manageTxtRequest(GtwMessage requestMsg) {

		GtwMessage response = new GtwMessage();

		return response;

	}

	/**
	 * 
	 * @param requestMsg message to manage
	 * @return the response
	 */
	private GtwMessage manageFunRequest(GtwMessage requestMsg) {

		GtwMessage response = new GtwMessage();
		// String switch: matching is exact and case-sensitive, and a null value throws
		// NullPointerException. Unmatched values return a response without payload.
		switch (requestMsg.getPayload().getValue()) {

		case "TIMESTAMP":
			PayloadObject responsePayload = new PayloadObject(PayloadType.TXT,
					resourceManager.getTimeStampSessionGateway());
			response.setPayload(responsePayload);
			break;
		case "SESSIONCODE":
			responsePayload = new PayloadObject(PayloadType.TXT, resourceManager.getIdSessionGateway());
			response.setPayload(responsePayload);
			break;
		case "TEMPLATELIST":

			// The table is first converted by TelbetixTableToJson and then serialized by Gson into
			// a string, so it travels as a TXT payload.
			responsePayload = new PayloadObject(PayloadType.TXT,
					new Gson().toJson(transformer.TelbetixTableToJson(resourceManager.getTemplateList(), true)));
			response.setPayload(responsePayload);
			break;
		case "UPLOADPATHTEMPLATE":
			responsePayload = new PayloadObject(PayloadType.TXT,
					new Gson()
							.toJson(transformer
									.TelbetixTableToJson(resourceManager.getUploadPathTemplate(getMicroserviceDefinition()), true)));
			response.setPayload(responsePayload);
			break;

		default:
			break;
		}
		return response;
	}

	private GtwMessage manageMapRequest(GtwMessage requestMsg) {

		GtwMessage response = new GtwMessage();
		boolean ok = false;
		PayloadObject responsePayload = null;
		String mapAsJson = requestMsg.getPayload().getValue();
		Map<String, String> map = new HashMap<>();

		// A null or empty value leaves the map empty, so neither key below matches. Gson parse
		// errors are not caught here.
		if (mapAsJson != null && mapAsJson.length() > 0) {
			Type typeOfHashMap = new TypeToken<Map<String, String>>() {
			}.getType();
			map = new Gson().fromJson(mapAsJson, typeOfHashMap);
		}
		
		// Both keys may appear together. The template is deleted and OK or KO is set first, then
		// the FUN.EXEC payload replaces it, so only the XML is returned.
		if(map.get("GTW.DELTMP") != null) {
			try {
				// An exception from removeTemplate is logged and leaves ok false. The reply is
				// then KO, the same as for a refused or missing file.
				ok = resourceManager.removeTemplate(map.get("GTW.DELTMP"));
			} catch (Exception e) {
				logError(e);
			}

			if (ok) {
				responsePayload = new PayloadObject(PayloadType.TXT, "OK");
			} else {
				responsePayload = new PayloadObject(PayloadType.TXT, "KO");
			}
			response.setPayload(responsePayload);
		}

		if(map.get("FUN.EXEC") != null) {
			String xml = "";
			try {
				// On exception xml stays empty. FileManager.exec returns null for unmanaged data
				// structures, and that null becomes the payload value.
				xml = fileManager.exec(map.get("FUN.EXEC"));
			} catch (Exception e) {
				logError(e);
			}
			responsePayload = new PayloadObject(PayloadType.TXT, xml);
			response.setPayload(responsePayload);
		}
		return response;

	}

	/**
	 * 
	 * @param requestMsg message to manage
	 * @return the response
	 */
	private GtwMessage manageEvtRequest(GtwMessage requestMsg) {

		GtwMessage response = new GtwMessage();

		return response;
	}

	/**
	 * 
	 * @param requestMsg message to manage
	 * @return the response
	 */
	private GtwMessage manageNotRequest(GtwMessage requestMsg) {

		GtwMessage response = new GtwMessage();

		return response;
	}

	public Logger getLogger() {
		return LOGGER;
	}

}
