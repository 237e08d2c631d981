/*
 * Handles gateway messages for the configuration manager. manageInvokeRequest dispatches on the
 * payload type: only FUN and MAP requests can produce a payload, while TXT, EVT, NOT and any other
 * type get an empty GtwMessage. FUN values are commands that trigger the same refresh, delete and
 * list operations as the REST endpoints, through ConfigManager. MAP values are JSON objects whose
 * keys select a read or a write of one configuration through ConfigUtils.
 */
package com.telbetix.gateway.config.manager.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.commons.transformer.DataTransformer;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigService extends MicroserviceImpl {

	@Inject
	private ConfigManager manager;

	@Inject
	private ConfigUtils managerUtils;

	@EJB
	private ConfigManagerAsync managerAsync;

	@Inject
	private DataTransformer transformer;

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigService.class);


	@Override
	public GtwMessage manageInvokeRequest(GtwMessage requestMsg) {


		PayloadObject payload = requestMsg.getPayload();
		GtwMessage response = null;

		// Each branch builds a fresh response, so no state is shared between requests.
		switch(payload.getType()){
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

		PayloadObject responsePayload = null;
		// Matches the payload text exactly. An unrecognised command returns a message that has no
		// payload.
		switch (requestMsg.getPayload().getValue()) {
		case "GTW.RFH":
			// The FBKToJson result is passed through Gson once more before it is wrapped as TXT,
			// so the payload is a second JSON encoding of it.
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(manager.writeConfigurationsWrapper(ConfigType.A37))));
			response.setPayload(responsePayload);
			break;

		case "GTW.DEL":
			responsePayload = new PayloadObject(PayloadType.TXT,new Gson().toJson(transformer.FBKToJson(manager.deleteConfigurationsWrapper(ConfigType.A37))));
			response.setPayload(responsePayload);
			break;

		// This command lists only A37 configurations; GTW.A38LIS is the A38 counterpart. The reply
		// is typed MAP and holds a JSON object keyed by id.
		case "GTW.LISTCONF":
			Map<String, GtwMicroserviceConfig> listConfigs = manager.getConfigsList(ConfigType.A37);
			responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(listConfigs));
			response.setPayload(responsePayload);
			break;
			
		case "GTW.A38RFH":
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(manager.writeConfigurationsWrapper(ConfigType.A38))));
			response.setPayload(responsePayload);
			break;

		case "GTW.A38DEL":
			responsePayload = new PayloadObject(PayloadType.TXT,new Gson().toJson(transformer.FBKToJson(manager.deleteConfigurationsWrapper(ConfigType.A38))));
			response.setPayload(responsePayload);
			break;

		case "GTW.A38LIS":
			Map<String, GtwMicroserviceConfig> listConfigs38 = manager.getConfigsList(ConfigType.A38);
			responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(listConfigs38));
			response.setPayload(responsePayload);
			break;
			
		default:
			break;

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
		PayloadObject responsePayload = null;

		String mapAsJson = requestMsg.getPayload().getValue();
		Map<String, String> map = new HashMap<String, String>();
		// A null or empty value leaves the map empty, so no key below matches and the response has
		// no payload.
		if (mapAsJson != null && mapAsJson.length() > 0){
			Type typeOfHashMap = new TypeToken<Map<String, String>>() {
    						}.getType();
   			// The TypeToken makes Gson build a Map<String, String> instead of a raw map of parsed
   			// values.
   			map = (Map<String, String>) new Gson().fromJson(mapAsJson, typeOfHashMap);
		}

		// The keys are checked independently, in order, so several can act in one request and the
		// last matching one sets the payload. For example, {"GTW.A37CONF":"x","GTW.A38RCF":"y"}
		// looks up x, then writes A38 with y, and the reply is "ok".
		if (map.get("GTW.A37CONF") != null){
			GtwMicroserviceConfig config = managerUtils.getConfig(map.get("GTW.A37CONF"), "", false, ConfigType.A37);
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(config));
			response.setPayload(responsePayload);
		}

		if (map.get("GTW.A38CONF") != null){
			GtwMicroserviceConfig config = managerUtils.getConfig(map.get("GTW.A38CONF"), "", false, ConfigType.A38);
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(config));
			response.setPayload(responsePayload);
		}
		
		if (map.get("GTW.A37RCF") != null){
			// Unlike GTW.RFH, this write runs synchronously on the calling thread, with the map
			// value as the second argument. The reply is the JSON string "ok", quotes included.
			managerUtils.writeA37Configuration(ConfigType.A37, map.get("GTW.A37RCF"));	
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson("ok"));
			response.setPayload(responsePayload);
		}

		if (map.get("GTW.A38RCF") != null){
			managerUtils.writeA38Configuration(ConfigType.A38, map.get("GTW.A38RCF"));	
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson("ok"));
			response.setPayload(responsePayload);
		}

		return response;

	}


	@Override
	public Logger getLogger() {
		return LOGGER;
	}

}
