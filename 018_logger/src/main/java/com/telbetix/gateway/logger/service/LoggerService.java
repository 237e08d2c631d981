/*
 * Receives gateway messages and answers them according to the payload type: FUN returns the logs
 * path, LOG writes a message at a level taken from its prefix, MAP runs JSON-encoded commands that
 * delete a log or list logs, and any other type is recorded as a routing trace. Leveled writes go
 * both to a logger named after the sender and to a shared logger whose name comes from the
 * microservice definition, or from the config source read through CheckFileProperties when that
 * definition is still null.
 */
package com.telbetix.gateway.logger.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.commons.transformer.DataTransformer;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.eclipse.microprofile.config.spi.ConfigSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerService extends MicroserviceImpl {

	@Inject
	LoggerManager manager;

	@Inject
	Config config;

	@Inject
	@ConfigProperty(name = "CONFIG_NAME")
	String configName;

	@Inject
	CheckFileProperties checkFileProperties;

	@Inject
	private DataTransformer transformer;

	private static final Logger LOGGER = LoggerFactory.getLogger(LoggerService.class);

	@Override
	public GtwMessage manageInvokeRequest(GtwMessage requestMsg) {
		GtwMessage response = null;
		PayloadObject payload = requestMsg.getPayload();

		// Every type other than FUN, LOG and MAP falls to the routing trace, and a null type makes
		// the switch throw NullPointerException.
		switch (payload.getType()) {
		case FUN:
			response = manageFunRequest(requestMsg);
			break;
		case LOG:
			response = manageLogRequest(requestMsg);
			break;
		case MAP:
			response = manageMapRequest(requestMsg);
			break;
		default:
			response = manageSnifferRequest(requestMsg);
			break;
		}

		return response;
	}

	private GtwMessage manageFunRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		PayloadObject responsePayload = null;

		// Only "GTW.LOGPHT" fills the response; any other value returns a message with no payload
		// and no sender set.
		switch (requestMsg.getPayload().getValue()) {
		case "GTW.LOGPHT":
			responsePayload = new PayloadObject(PayloadType.TXT, manager.getlogsPath());
			response.setPayload(responsePayload);
			break;
		default:
			break;
		}
		return response;

	}

	private GtwMessage manageLogRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();

		String payloadValue =  requestMsg.getPayload().getValue();

		// i primi 3 caratteri della stringa sono il livello della richiesta di logging.
		// Il resto è il messaggio di log
		String type = payloadValue.substring(0,3);
		// For "WARdisk full" the level is "WAR" and the text is "disk full"; a value shorter than
		// three characters makes substring throw.
		String payloadMsg = payloadValue.substring(3);

		// An unknown level logs nothing, yet the acknowledgement below is still returned.
		switch(type) {
		case "INF": logInfo(requestMsg.getFrom(),"LOG From: "+requestMsg.getFrom()+" Message: "+payloadMsg); 
		break;
		// Debug text is forwarded only when the definition's gtwMicroservice.level is exactly "1",
		// so at any other level DBG requests are acknowledged but dropped.
		case "DBG": if (getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.level").equals("1")) {					
			logDebug(requestMsg.getFrom(),"DBG From: "+requestMsg.getFrom()+" Message: "+payloadMsg); 
					   }
		break;
		case "WAR": logWarning(requestMsg.getFrom(),"WAR From: "+requestMsg.getFrom()+" Message: "+payloadMsg); 
		break;
		case "ERR": logError(requestMsg.getFrom(),"ERR From: "+requestMsg.getFrom()+" Message: "+payloadMsg); 
		break;
		}

		// The acknowledgement carries this service's uuid and an empty TXT payload.
		response.setFrom(getMicroserviceDefinition().getUuid());
		PayloadObject payloadObj = new PayloadObject(PayloadType.TXT, "");
		response.setPayload(payloadObj);

		return response; 
	}

	private GtwMessage manageMapRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		PayloadObject responsePayload = null;

		// il payload è una mappa chiave/valore serializzata in JSON
		String mapAsJson = requestMsg.getPayload().getValue();
		Map<String,String> map = new HashMap<String,String>();
		// A null or empty payload leaves the map empty, so neither command below runs and the
		// response has no payload.
		if(mapAsJson != null && mapAsJson.length() > 0) {
			Type typeOfHashMap = new TypeToken<Map<String, String>>() { }.getType();
			map = new Gson().fromJson(mapAsJson, typeOfHashMap);
		}
		
		// The two commands are checked independently; if both keys are present, the list result
		// overwrites the delete result in the response.
		if (map.get("GTW.DELLOG")!=null) {
			// On failure only the error is logged, and responsePayload keeps its earlier value
			// (null here), which is then still set on the response.
			try {
				responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(
						transformer.FBKToJson(manager.removeLog(getMicroserviceDefinition().getUuid(),map.get("GTW.DELLOG")))));
			}catch(Exception e) {
				LOGGER.error("",e);
			}
			response.setPayload(responsePayload);
		}
		if (map.get("GTW.LOGLIST")!=null) {
			try {
				// Host and port come from their own map keys and are null when absent; this
				// service is passed so the manager can reach it.
				responsePayload = new PayloadObject(PayloadType.TXT,new Gson().toJson(
						transformer.TelbetixTableToJson(manager.getLogList(this,map.get("GTW.LOGLISTHOST"),map.get("GTW.LOGLISTPORT")),true)));
			}catch(Exception e) {
				LOGGER.error("",e);
			}
			response.setPayload(responsePayload);
		}
		return response; 
	}

	private GtwMessage manageSnifferRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();

		String msg = "MSG From: "+requestMsg.getFrom() +" Routing: "+requestMsg.getRoutingKey();
		// A correlation id marks a synchronous exchange, so its type and id are appended, e.g.
		// "MSG From: a Routing: r (SYNC Type: t Id: 7)".
		if (requestMsg.getCorrelationId()!=null) { msg += " (SYNC Type: "+requestMsg.getMessageType()+" Id: "+requestMsg.getCorrelationId()+")";}
		manager.getLogger(requestMsg.getFrom()).info(msg);

		response.setFrom(getMicroserviceDefinition().getUuid());
		PayloadObject payloadObj = new PayloadObject(PayloadType.TXT, "");
		response.setPayload(payloadObj);

		return response; 	
	}

	/**
	 * Each level writes twice: once to the sender's logger and once to a shared logger, with info
	 * and debug sharing the default log name.
	 */
	public void logInfo(String uuid, String message) {
		manager.getLogger(uuid).info(message);
		manager.getLogger(getDefaultLogName()).info(message);
	}

	public void logDebug(String uuid, String message) {
		manager.getLogger(uuid).debug(message);
		manager.getLogger(getDefaultLogName()).debug(message);
	}

	public void logWarning(String uuid, String message) {
		manager.getLogger(uuid).warn(message);
		// Warnings and errors use their own shared logger names, separate from the default log.
		manager.getLogger(getDefaultWarningName()).warn(message);
	}

	public void logError(String uuid, String message) {
		manager.getLogger(uuid).error(message);
		manager.getLogger(getDefaultErrorName()).error(message);
	}

	/**
	 * Until the definition is set, the config source is read again on every call rather than
	 * cached.
	 */
	private String getDefaultLogName() {
		if (this.getMicroserviceDefinition()==null) {
			ConfigSource microserviceConfig =  checkFileProperties.getConfig(config,configName,true,false);
			return microserviceConfig.getValue("gtwMicroservice.defaultLogName");
		}else {
			return getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.defaultLogName");
		}
	}

	private String getDefaultErrorName() {
		if (this.getMicroserviceDefinition()==null) {
			ConfigSource microserviceConfig =  checkFileProperties.getConfig(config,configName,true,false);
			return microserviceConfig.getValue("gtwMicroservice.defaultErrorName");
		}else {
			return getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.defaultErrorName");
		}
	}

	private String getDefaultWarningName() {
		if (this.getMicroserviceDefinition()==null) {
			ConfigSource microserviceConfig =  checkFileProperties.getConfig(config,configName,true,false);
			return microserviceConfig.getValue("gtwMicroservice.defaultWarningName");
		}else {
			return getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.defaultWarningName");
		}
	}

	/**
	 * Returns the class logger, not any per-sender logger.
	 */
	public Logger getLogger() {
		return LOGGER;
	}
}
