/*
 * Gateway microservice that answers invoke requests according to their payload type. A FUN request
 * is parsed into a FUN object and routed by its function code: two file codes go to the resource
 * manager queue, codes starting JA_00 or JC_00 go to the fun manager's internal handler, and all
 * others go to the manager's AS400 path. The resulting text is returned trimmed as a TXT payload.
 * EVT and NOT payloads are decoded into event or notice objects, rewritten into a command string
 * whose INPUT section holds their data table, and sent without waiting to the dispatcher queue.
 * TXT, MAP and unknown types get an empty message.
 */
package com.telbetix.gateway.telbetix.adapter.service;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.GtwMicroserviceInterface;
import com.telbetix.telbetix.connector.fun.FUN;
import com.telbetix.telbetix.connector.fun.FUNParser;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelbetixAdapterService extends MicroserviceImpl implements GtwMicroserviceInterface {

	@Inject
	private TelbetixAdapterFunManager funManager;

	@Inject
	private TelbetixAdapterFunUtils funJAUtils;

	// TelbetixAdapterService Static Attributes
	private static final Logger LOGGER = LoggerFactory.getLogger(TelbetixAdapterService.class);
	public static final String FREE_TEXT_START = "_$_STXT_$_"; //jolly words for fun free text START
	public static final String FREE_TEXT_END = "_$_ETXT_$_"; //jolly words for fun free text END
	public static long counter = 0;
	private Gson gson = new Gson();


	
	@Override
	public com.telbetix.gateway.models.message.GtwMessage manageInvokeRequest(GtwMessage requestMsg) {
		
		// EVT and NOT requests are answered with null because their handlers only forward; TXT,
		// MAP and unmatched types get an empty GtwMessage.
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

	/**
	 * Asks the hub to run the given command and expects a JSON object mapping names to
	 * microservice definitions; no reply, a null payload or empty text yields an empty map.
	 */
	public Map<String, GtwMicroserviceDef> getAxxServiceList(String fun) {
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("HUB.in");
		PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, fun);
		gtwMessage.setPayload(responsePayload);

		GtwMessage response = request(gtwMessage);

		Map<String, GtwMicroserviceDef> map = new HashMap<String, GtwMicroserviceDef>();

		if (response != null && response.getPayload() != null) {
			String a37list = response.getPayload().getValue();

			if (a37list != null && a37list.length() > 0) {

				// The anonymous TypeToken subclass keeps the generic type, so Gson builds
				// GtwMicroserviceDef values instead of plain maps.
				Type typeOfHashMap = new TypeToken<Map<String, GtwMicroserviceDef>>() {
				}.getType();
				map = new Gson().fromJson(a37list, typeOfHashMap);
			}
		}
		return map;
	}
	
	// TelbetixAdapterService implementation for abstract MicroserviceImpl Method's
	@Override
	public Logger getLogger() {
		return LOGGER;
	}
	
	// TelbetixAdapterService Private Methods
	private GtwMessage manageTxtRequest(GtwMessage requestMsg) {
		
		GtwMessage response = new GtwMessage();
		
		
		return response;
	}	
	
	private GtwMessage manageFunRequest(GtwMessage requestMsg) {
		
		// The elapsed time logged at the end covers parsing, routing and building the reply.
		long i1 = System.currentTimeMillis();

		GtwMessage responseXml = null;
		responseXml = new GtwMessage();

		FUN fun = null;
		// recupero l'oggetto payload dal messaggio ricevuto

		String funAsJson = new Gson().fromJson(requestMsg.getPayload().getValue(), String.class);

		// il FUN è contenuto in funAsJson
		FUNParser funParser = new FUNParser();
		// The payload value is JSON-encoded text; once decoded, it is parsed into the FUN object
		// whose function code drives the routing below.
		fun = funParser.parse(funAsJson);
		
		logDebug("FUN: " + fun.toString());
		String xml = "";
		// Any exception during routing is logged and leaves xml empty, so the caller still gets a
		// TXT reply with empty text.
		try {
			// Recupero il tipo di funzione
			String typeFun = fun.getFunzione();
			// The exact codes JA_00_05 and JA_00_55 are tested first, since they also start with
			// JA_00 and would otherwise take the internal branch.
			if (typeFun.equals("JA_00_05") || typeFun.equals("JA_00_55")) {
				xml = getFileService(fun);
			} else {
				if (typeFun.startsWith("JA_00") || typeFun.startsWith("JC_00")) {
					xml = funManager.manageInternalService(this, fun, getMicroserviceDefinition().getUuid());

				} else {
					xml = funManager.manageASFun(this, fun);

				}
			}
		} catch (Exception e) {
			logError("Write to keyed queue " + e.getMessage());
			logError(e);

		}

		PayloadObject responsePayload = new PayloadObject(PayloadType.TXT, xml.trim());
		responseXml.setPayload(responsePayload);
		
		long i2 = System.currentTimeMillis();
		// Long command texts are cut to their first 500 characters in the timing log.
		if (fun.toString().length() > 500)
			logInfo("(TelbetixAdapterService) Time to execute: " + fun.toString()
					.substring(0, 500).trim() + " ---> " + (i2 - i1));
		else
			logInfo("(TelbetixAdapterService) Time to execute: " + fun.toString() + " ---> " + (i2 - i1));

		return responseXml;
	}
	
	
	private GtwMessage manageMapRequest(GtwMessage requestMsg) {
		
		GtwMessage response = new GtwMessage();
		
		
		return response;
	}	

	/**
	 * Decodes the event and builds its command with quality fixed at 0 and the fixed source type
	 * SE and parameter SUB.A37. It sends the command to the dispatcher with sendMessage and
	 * returns null, without waiting for a reply.
	 */
	private GtwMessage manageEvtRequest(GtwMessage requestMsg) {

		// from msg
		SPIIoTEvent vEvt = gson.fromJson(requestMsg.getPayload().getValue(), SPIIoTEvent.class);
		
		HashMap<String, String> vEventDataTable = vEvt.getDataTable();
		String vSourceSubId = vEvt.getSourceSubId();
		Long vEventTimestamp = vEvt.getTimestamp();
		Integer vQuality = (int) 0;
		
		//TelbetixAdapterEvtFwd 
        String fun = buildEventFun("SE", "SUB.A37",vSourceSubId, vEventTimestamp, vQuality, vEventDataTable);
        
		Map<String,String> map = new HashMap<String,String>();
		map.put("FUN.EXEC", fun);
		
		
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("A37-TELBETIX-DISPATCHER.in");
		PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, new Gson().toJson(map));
		gtwMessage.setPayload(responsePayload);
		 
		sendMessage(gtwMessage);
		
		
		GtwMessage response = null;						
		return response;
	}

	/**
	 * Works like manageEvtRequest, except that the notice's level and code go into the command in
	 * place of a quality value.
	 */
	private GtwMessage manageNotRequest(GtwMessage requestMsg) {
		
		// from msg
		SPIIoTNotice vNot = gson.fromJson(requestMsg.getPayload().getValue(), SPIIoTNotice.class);
		
		HashMap<String, String> vEventDataTable = vNot.getDataTable();
		String vSourceSubId = vNot.getSourceSubId();
		Long vEventTimestamp = vNot.getTimestamp();
		String vLevel = vNot.getLevel();
		String vCode = vNot.getCode();

		
		//TelbetixAdapterEvtFwd 
        String fun = buildNoticeFun("SE", "SUB.A37", vSourceSubId, vEventTimestamp, vLevel, vCode, vEventDataTable);
        
		Map<String,String> map = new HashMap<String,String>();
		map.put("FUN.EXEC", fun);
		
		
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("A37-TELBETIX-DISPATCHER.in");
		PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, new Gson().toJson(map));
		gtwMessage.setPayload(responsePayload);
		 
		sendMessage(gtwMessage);
		
		
		GtwMessage response = null;						
		return response;

	}

	/**
	 * Synchronized on the service, so event and notice builds run one at a time, and the first one
	 * may wait on the hub lookup for the provider name. The EVT_FWD template is cut just after
	 * INPUT(, the data table is appended, and one closing parenthesis is added. Example: table
	 * {T=21, H=5} gives INPUT(MSG(T(21) H(5))), with pairs in the HashMap's iteration order.
	 */
	private synchronized String buildEventFun(String aSourceTipo, String aSourcePar, String aSourceCod, 
			Long aTimestamp, Integer aQuality, HashMap<String, String> aEventDataTable) {

		String vTimestampString = aTimestamp != null ? aTimestamp.toString() : "";
		String vQualityString = aQuality != null ? aQuality.toString() : "";
		
		String provider = funJAUtils.getProviderName(this);
          
		//TelbetixAdapterEvtFwd 
        String vFun = TelbetixAdapterFun.EVT_FWD
	        			.buildFunction(aSourceTipo, aSourcePar, aSourceCod, vTimestampString, provider, vQualityString);
								
		String vInputToAs400 = "";
		// A null table leaves vInputToAs400 empty, so the command ends in INPUT().
		if (aEventDataTable != null) {
			Iterator<String> vKeys = aEventDataTable.keySet().iterator();
			while (vKeys.hasNext()) {
				String vKey = vKeys.next();
				String vValue = escapeEventDataValue(aEventDataTable.get(vKey));
				vInputToAs400 = vInputToAs400.concat(vKey + "(" + vValue + ")");
				if (vKeys.hasNext()) vInputToAs400 = vInputToAs400.concat(" ");
			}
			vInputToAs400 = "MSG(" + vInputToAs400 + ")";
		}
				
		//Nuovo FUN
		int i = vFun.indexOf("INPUT(");
		vFun = vFun.substring(0, i + 6) + vInputToAs400 + ")";

		return vFun;
	}

	/**
	 * Builds the template without a quality argument, then fills INPUT with MSG(TYP(level)
	 * COD(code) DAT(...)). Example: level W, code 12 and table {A=x} give INPUT(MSG(TYP(W) COD(12)
	 * DAT(A(x)))).
	 */
	private synchronized String buildNoticeFun(String aSourceTipo, String aSourcePar, String aSourceCod,
			Long aTimestamp, String vLevel, String vCode, HashMap<String, String> aEventDataTable) {
		
		String vTimestampString = aTimestamp != null ? aTimestamp.toString() : "";
		
		String provider = funJAUtils.getProviderName(this);
          
		//TelbetixAdapterEvtFwd 
        String vFun = TelbetixAdapterFun.EVT_FWD
	        			.buildFunction(aSourceTipo, aSourcePar, aSourceCod, vTimestampString, provider);
								
		String vLevelString = vLevel != null ? vLevel.toString() : "";
		String vCodeString = vCode != null ? vCode.toString() : "";
		// The MSG group is left open here and closed after DAT is appended; a null level or code
		// becomes empty text.
		String vInputToAs400 = String.format("MSG(TYP(%s) COD(%s)",vLevelString,vCodeString);
		
		String vDat = "";
		// A null table leaves out the DAT group entirely, giving INPUT(MSG(TYP(W) COD(12))).
		if (aEventDataTable != null) {
			Iterator<String> vKeys = aEventDataTable.keySet().iterator();
			while (vKeys.hasNext()) {
				String vKey = vKeys.next();
				String vValue = escapeEventDataValue(aEventDataTable.get(vKey));
				vDat = vDat.concat(vKey + "(" + vValue + ")");
				if (vKeys.hasNext()) vDat = vDat.concat(" ");
			}
			vDat = " DAT(" + vDat + ")";
		}
		vInputToAs400 = vInputToAs400 + vDat + ")" ; 
						
						
		//Nuovo FUN
		int i = vFun.indexOf("INPUT(");
		vFun = vFun.substring(0, i + 6) + vInputToAs400 + ")";

		return vFun;
	}
	
	
	/**
	 * A null value stays null, so the builders concatenate it as the text null. Example: a(b)
	 * becomes _$_STXT_$_a(b)_$_ETXT_$_, while abc is unchanged.
	 */
	private String escapeEventDataValue(String aValue) {
		String vRet = aValue;
		if (aValue != null) {
			//Quando all'interno viene trovata una parentesi di apertura o di chiusura il valore da trasmettere su AS
			// viene racchiuso tra jolly word.
			if (aValue.indexOf("(") > -1 || aValue.indexOf(")") > -1) vRet = FREE_TEXT_START.concat(aValue).concat(FREE_TEXT_END);
		}
		
		return vRet;
	}

	/**
	 * Sends the full command text, not the 500-character log excerpt, to the resource manager as a
	 * MAP payload.
	 */
	private String getFileService(FUN fun) {
		
		
		String funString = fun.toString();
		String typeFun = fun.getFunzione();
		typeFun = typeFun.trim();
		String funString500 = funString;
		if (funString500.length() > 500)
			funString500 = funString500.substring(0, 500);
		logInfo("Invoke RESOURCE-MANAGER - begin: " + funString500.trim());
		
		
		Map<String,String> parameters = new HashMap<String,String>();
		parameters.put("FUN.EXEC", funString);
		
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("RESOURCE-MANAGER.in");
		PayloadObject responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(parameters));
		gtwMessage.setPayload(responsePayload);
		 
		// Uses the request overload with an explicit 300000 argument, unlike the other calls here,
		// which use the one-argument form.
		GtwMessage response = request(gtwMessage, 300000L);

		// The reply value is returned as it arrives; manageFunRequest trims it before building the
		// TXT payload.
		String xml = response.getPayload().getValue();

		logInfo("Invoke RESOURCE-MANAGER - end: " + funString500.trim());
		return xml;
	}
	
	
}
