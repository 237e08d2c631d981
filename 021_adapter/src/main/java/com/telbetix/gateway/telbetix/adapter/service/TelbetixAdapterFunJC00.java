/*
 * Exposes the JC_00_00 queue functions: listing the broker queues, purging one and deleting one.
 * Each function sends a GtwMessage from this microservice's UUID to routing key HUB.in and waits
 * for the reply through the injected service. The list function sends a FUN payload and renders
 * the JSON reply as a grid. Purge and delete send a MAP payload holding the queue name from the
 * first object, then convert the JSON reply into FBKData bound to the incoming FUN.
 */
package com.telbetix.gateway.telbetix.adapter.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.transformer.DataTransformer;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlGridDefault;
import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlUtils;
import com.telbetix.service.Function;
import com.telbetix.service.FunctionDescription;
import com.telbetix.service.Service;
import com.telbetix.service.ServiceDescription;
import com.telbetix.telbetix.connector.fun.FUN;

import it.smea.transformer.fbk.FBKData;
import it.smea.transformer.table.TelbetixTable;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Implements Available Function
 */
@ServiceDescription("Rabbit queue service")
@Service("JC_00_00")
public class TelbetixAdapterFunJC00 {

	@Inject
	public XmlUtils xmlUtils;

	@Inject
	private XmlGridDefault gridTemplates;
	/**
	 * Service
	 */
	@Inject
	private TelbetixAdapterService service;

	/**
	 * Transformer
	 */
	@Inject
	private DataTransformer transformer;

	/**
	 * Function per la lista delle code rabbit
	 * 
	 * @param fun
	 * @return TelbetixTable
	 */
	@FunctionDescription("Queue rabbit list")
	@Function("GTW.RABBIT")
	public TelbetixTable gtwRabbit(FUN fun) {

		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("HUB.in");
		PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, "RABBITMQ.QUEUES");
		gtwMessage.setPayload(responsePayload);
		GtwMessage response = service.request(gtwMessage);

		TelbetixTable table = null;
		JsonObject jsonObject = null;

		if (response != null) {
			// A null reply leaves jsonObject null, and getListFile is still called with it.
			jsonObject = new Gson().fromJson(response.getPayload().getValue(), JsonObject.class);
		}
		table = gridTemplates.getListFile(jsonObject);
		return table;

	}
	
	
	/**
	 * Function per lo svuotamento di una coda rabbit
	 * 
	 * @param fun
	 * @return FBKData
	 */
	@FunctionDescription("Purge rabbit queue")
	@Function("GTW.PURQUE")
	public FBKData purge(FUN fun) {

		String codice1 = fun.getTelbetixObjs(0).getCodice();
		// destination
		GtwMessage message;
		Map<String, String> parameters = null;
		String json = "";
		JsonObject jsonObject = null;

		// The single map entry pairs the function code with the queue name; for example, first
		// object Q1 gives {GTW.PURQUE: Q1}.
		parameters = new HashMap<>();
		parameters.put("GTW.PURQUE", codice1);

		message = getMessageMap("HUB", parameters);
		// A null reply or an empty payload leaves jsonObject null when it is passed to JsonToFBK.
		json = message != null ? message.getPayload().getValue() : null;

		if (json != null && json.length() > 0) {
			Type typeOfHashMap = new TypeToken<JsonObject>() {
			}.getType();
			jsonObject = new Gson().fromJson(json, typeOfHashMap);
		}

		FBKData fbk = transformer.JsonToFBK(jsonObject);
		fbk.setFun(fun);
		return fbk;

	}
	
	/**
	 * Same flow as purge; the only difference is the map key GTW.DELQUE.
	 */
	@FunctionDescription("Purge rabbit queue")
	@Function("GTW.DELQUE")
	public FBKData delete(FUN fun) {

		String codice1 = fun.getTelbetixObjs(0).getCodice();
		// destination
		GtwMessage message;
		Map<String, String> parameters = null;
		String json = "";
		JsonObject jsonObject = null;

		parameters = new HashMap<>();
		parameters.put("GTW.DELQUE", codice1);

		message = getMessageMap("HUB", parameters);
		json = message != null ? message.getPayload().getValue() : null;

		if (json != null && json.length() > 0) {
			Type typeOfHashMap = new TypeToken<JsonObject>() {
			}.getType();
			jsonObject = new Gson().fromJson(json, typeOfHashMap);
		}

		FBKData fbk = transformer.JsonToFBK(jsonObject);
		fbk.setFun(fun);
		return fbk;

	}

	

	

	/**
	 * Ritorna il messaggio creato da map
	 * 
	 * @param UUID
	 * @param parameters
	 * @return GtwMessage
	 */
	private GtwMessage getMessageMap(String UUID, Map<String, String> parameters) {
		// SEND AND WAIT
		GtwMessage iotMessage = new GtwMessage();
		PayloadObject responsePayload = null;
		// Request
		iotMessage = new GtwMessage();
		// The UUID argument is used as the routing-key prefix: "HUB" yields HUB.in.
		iotMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		iotMessage.setRoutingKey(UUID + ".in");
		responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(parameters));
		iotMessage.setPayload(responsePayload);

		// The reply is returned unchanged; purge and delete check it for null before reading the
		// payload.
		return service.request(iotMessage);
	}

}
