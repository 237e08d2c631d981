/*
 * Receives gateway requests for the deployer microservice and turns them into plugin operations.
 * manageInvokeRequest picks a handler by payload type; only FUN and MAP do work, and the rest
 * answer with an empty message. A FUN payload carries a command string for whole-type undeploy or
 * war deletion. A MAP payload carries a JSON map whose keys select single-plugin or batch
 * operations, with optional host and port. Each result, a feedback object or a plugin table, is
 * converted by DataTransformer, serialized again with Gson and sent back as a TXT payload.
 */
package com.telbetix.gateway.deployer.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.commons.transformer.DataTransformer;
import com.telbetix.gateway.models.config.ConfigType;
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

public class DeployerService extends MicroserviceImpl {

	@Inject
	private DeployerManager manager;

	@EJB
	private DeployerManagerAsync managerAsync;

	@Inject
	private DeployerUtils managerUtils;
	
	@Inject
	private DataTransformer transformer;
	
	public final static String FREE_TEXT_START = "_$_STXT_$_";
	public final static String FREE_TEXT_END = "_$_ETXT_$_";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DeployerService.class);

	@Override
	public GtwMessage manageInvokeRequest(GtwMessage requestMsg) {

		PayloadObject payload = requestMsg.getPayload();
		GtwMessage response = null;

		// A payload type with no case falls to default and also gets an empty message, so the
		// result is never null.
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
	 * Returns an empty message; no text request is acted on.
	 */
	private GtwMessage manageTxtRequest(GtwMessage requestMsg) {

		GtwMessage response = new GtwMessage();

		return response;
	}

	/**
	 * The payload value is the command itself. An unknown command leaves the response without a
	 * payload. All four commands go through DeployerManager wrappers and return their feedback.
	 */
	private GtwMessage manageFunRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();

		PayloadObject responsePayload = null;
		
		// Matching is exact and case-sensitive. The A37 commands carry no type prefix, while the
		// A38 ones do.
		switch (requestMsg.getPayload().getValue()) {
		case "GTW.UAL": // Undeploy All A37 Batch Request
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(manager.undeployAllBatchWrapper(ConfigType.A37))));
			response.setPayload(responsePayload);
			break;
		case "GTW.DPA": // Delete All A37 War Batch Request
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(manager.deleteAllWarWrapper(ConfigType.A37))));
			response.setPayload(responsePayload);			
			break;
		case "GTW.A38UAL": // Undeploy All A38 Batch Request
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(manager.undeployAllBatchWrapper(ConfigType.A38))));
			response.setPayload(responsePayload);
			break;
		case "GTW.A38DPA": // Delete All A38 War Batch Request
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(manager.deleteAllWarWrapper(ConfigType.A38))));
			response.setPayload(responsePayload);			
			break;
		}
		
		return response;
	}

	/**
	 * Each known key is tested in a fixed order, and every key present runs its operation. Each
	 * match also overwrites the response payload, so only the last match's result is returned. For
	 * example, {"GTW.DPL":"p1","GTW.UDP":"p1"} deploys and then undeploys A37 plugin p1, and
	 * answers with the undeploy feedback.
	 */
	private GtwMessage manageMapRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		PayloadObject responsePayload = null;
		
		String mapAsJson = requestMsg.getPayload().getValue();
		Map<String, String> map = new HashMap<String, String>();
		// A null or empty payload leaves the map empty, so nothing runs and the response has no
		// payload.
		if (mapAsJson!= null && mapAsJson.length()>0) {
			Type typeOfHashMap = new TypeToken<Map<String, String>>() { }.getType();
			map = new Gson().fromJson(mapAsJson, typeOfHashMap);
		}
			

		// A key counts only when its value is not null. The companion HOST and PORT keys may be
		// absent, and are then passed on as null.
		if (map.get("A37DEPLOY.LIST")!=null) {
			// The list result goes through TelbetixTableToJson with the flag true, while the other
			// branches use FBKToJson.
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.TelbetixTableToJson(manager.getA37List(this, map.get("A37DEPLOY.LISTHOST"), map.get("A37DEPLOY.LISTPORT")),true)));
			response.setPayload(responsePayload);
		}
		if (map.get("GTW.DAL")!=null) { //Deploy All
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(manager.deployAllBatchWrapper(ConfigType.A37,  map.get("GTW.DALHOST"),  map.get("GTW.DALPORT")))));
			response.setPayload(responsePayload);
		}
		if (map.get("GTW.A37ALT")!=null) { //Create All from A37 template
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(manager.createAllFromTemplateWrapper(ConfigType.A37,  map.get("GTW.A37ALTHOST"),  map.get("GTW.A37ALTPORT")))));
			response.setPayload(responsePayload);
		}
		// The key's value is the plugin id. Single-plugin operations call DeployerUtils directly,
		// while batch operations go through DeployerManager wrappers.
		if (map.get("GTW.A37PLG")!=null) { //Create A37 plugin <plugin> from template
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(managerUtils.createFromTemplate(map.get("GTW.A37PLG"), ConfigType.A37, map.get("GTW.A37PLGHOST"), map.get("GTW.A37PLGPORT")))));
			response.setPayload(responsePayload);
		}
		if (map.get("A38DEPLOY.LIST")!=null) {
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.TelbetixTableToJson(manager.getA38List(this, map.get("A38DEPLOY.LISTHOST"), map.get("A38DEPLOY.LISTPORT")),true)));
			response.setPayload(responsePayload);
		}
		if (map.get("GTW.A38DAL")!=null) { //Deploy All
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(manager.deployAllBatchWrapper(ConfigType.A38,  map.get("GTW.A38DALHOST"),  map.get("GTW.A38DALPORT")))));
			response.setPayload(responsePayload);
		}
		if (map.get("GTW.A38PLG")!=null) { //Create A38 plugin <plugin> from template
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(managerUtils.createFromTemplate(map.get("GTW.A38PLG"), ConfigType.A38, map.get("GTW.A38PLGHOST"), map.get("GTW.A38PLGPORT")))));
			response.setPayload(responsePayload);
		}
		if (map.get("GTW.A38ALT")!=null) { //Create All from A38 template
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(manager.createAllFromTemplateWrapper(ConfigType.A38,  map.get("GTW.A38ALTHOST"),  map.get("GTW.A38ALTPORT")))));
			response.setPayload(responsePayload);
		}
		if (map.get("GTW.DPL")!=null) { //Deploy A37 plugin <plugin>
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(managerUtils.deploy(map.get("GTW.DPL"), ConfigType.A37, map.get("GTW.DPLHOST"), map.get("GTW.DPLPORT")))));
			response.setPayload(responsePayload);
		}
		// Undeploy and remove take no host or port.
		if (map.get("GTW.UDP")!=null) { //Undeploy A37 plugin <plugin>
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(managerUtils.undeploy(map.get("GTW.UDP"), ConfigType.A37))));
			response.setPayload(responsePayload);
		}
		if (map.get("GTW.A37RCF")!=null) { //Refresh A37 plugin <plugin>
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(managerUtils.refresh(map.get("GTW.A37RCF"), ConfigType.A37, map.get("GTW.A37RCFHOST"), map.get("GTW.A37RCFPORT")))));
			response.setPayload(responsePayload);
		}
		if (map.get("GTW.A37RPL")!=null) { //Remove A37 plugin <plugin>
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(managerUtils.remove(map.get("GTW.A37RPL"), ConfigType.A37))));
			response.setPayload(responsePayload);
		}
		if (map.get("GTW.A38DPL")!=null) { //Deploy A38 plugin <plugin>
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(managerUtils.deploy(map.get("GTW.A38DPL"), ConfigType.A38, map.get("GTW.A38DPLHOST"), map.get("GTW.A38DPLPORT")))));
			response.setPayload(responsePayload);
		}
		if (map.get("GTW.A38UDP")!=null) { //Undeploy A38 plugin <plugin>
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(managerUtils.undeploy(map.get("GTW.A38UDP"), ConfigType.A38))));
			response.setPayload(responsePayload);
		}
		if (map.get("GTW.A38RCF")!=null) { //Refresh A38 plugin <plugin>
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(managerUtils.refresh(map.get("GTW.A38RCF"), ConfigType.A38, map.get("GTW.A38RCFHOST"), map.get("GTW.A38RCFPORT")))));
			response.setPayload(responsePayload);
		}
		if (map.get("GTW.A38RPL")!=null) { //Remove A38 plugin <plugin>
			responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.FBKToJson(managerUtils.remove(map.get("GTW.A38RPL"), ConfigType.A38))));
			response.setPayload(responsePayload);
		}
		
		return response;
	}

	/**
	 * Events and notifications get an empty reply.
	 */
	private GtwMessage manageEvtRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		return response;
	}

	private GtwMessage manageNotRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		return response;
	}

	@Override
	public Logger getLogger() {
		return LOGGER;
	}

}
