/*
 * Answers FUN requests for the service registered as JA_00_51, with one annotated method per
 * function code, each returning a grid table or a tree. The section and subsection methods read
 * A37 plugin configuration through the config reader and turn it into grids. The send and
 * statistics methods build a GtwMessage, pass it to service.request, and turn the reply, or its
 * absence, into a grid. The tree method fetches an XML tree from the AS side and keeps only the
 * objects whose code matches the script of a currently listed A37 service.
 */
package com.telbetix.gateway.telbetix.adapter.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.transformer.DataTransformer;
import com.telbetix.gateway.models.config.ConfigReaderInterface;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.config.Sub;
import com.telbetix.gateway.models.constructors.K10Request;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.MessageType;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.telbetix.adapter.parser.AS400FunParser;
import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlGridA37SubsezVar;
import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlGridConfig;
import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlGridSubsezMsg;
import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlUtils;
import com.telbetix.service.Function;
import com.telbetix.service.FunctionDescription;
import com.telbetix.service.Service;
import com.telbetix.service.ServiceDescription;
import com.telbetix.telbetix.connector.fun.FUN;

import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;
import it.smea.transformer.tree.TelbetixTreeNode;
import it.smea.transformer.tree.XMLToTelbetixTreeNode;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.dom4j.Document;
import org.dom4j.Element;

@ServiceDescription("K10 service")
@Service("JA_00_51")
public class TelbetixAdapterFunJA51 {

	@Inject
	private XmlGridConfig gridConfig;
	
	@Inject
	private XmlGridSubsezMsg gridMsg;
	
	@Inject
	private XmlGridA37SubsezVar gridVar;

	@Inject
	public XmlUtils xmlUtils;

	@Inject
	private TelbetixAdapterFunUtils funUtils;

	@Inject
	private TelbetixAdapterService service;

	@Inject
	private ConfigReaderInterface configReader;

	@Inject
	private DataTransformer transformer;
	
	@FunctionDescription("Inizializzazione")
	@Function(value = "FMK.INI")
	public TelbetixTable init(FUN fun) {
		// The one-row grid carries the *OK key with a confirmation text; the incoming FUN is not
		// read.
		Map<String, String> mapValues = new HashMap<>();
		mapValues.put("*OK", "Inizializzazione interfaccia col campo effettuata");
		
		return xmlUtils.getSimpleGrid(mapValues);
	}
	
	/* 
	 * Richiesta FUN per esplorazione e gestione risorsa
	 */
	@FunctionDescription("Tree of active plugin")
	@Function(value = "NTW.TRE")
	public TelbetixTreeNode pluginActiveTree(FUN vFun) {
		TelbetixTreeNode vTree = new TelbetixTreeNode();
		
		// vado a leggere la lista di tutti i plugin attivi
		List<String> mapSE = getScriptId(service.getAxxServiceList("A37.LIST"));
		
		// Asks the AS side for the explorer tree as XML. The returned string is parsed into a
		// dom4j Document, which is null when nothing usable comes back.
		String vXml = funUtils.getXmlFunFromAS(service, "F(TRE;LOA07_SE;LIS.EXP) 1(;GRU;) 2(;;) P(Scp(LOA37_) AuEx(1)  FGr() FSe() FSu()  Sscp(1))", null, null);
		Document vTreeDoc = funUtils.convertStringToDocument(service, vXml);		
		if(vTreeDoc!=null){
			// Iterating over a copy lets detach() remove elements from the root without changing
			// the list being walked.
			ArrayList<Element> vGroupElList = new ArrayList<Element>(vTreeDoc.getRootElement().elements("Oggetto"));
			Iterator<Element> vIterator = vGroupElList.iterator();
			while(vIterator.hasNext()){	
				Element vElement = vIterator.next();
				// An Oggetto without a Codice attribute is checked as the empty string, so it is
				// removed unless getScriptId produced an empty script.
				if(!mapSE.contains(vElement.attributeValue("Codice", ""))) {
					vElement.detach();
				}
			}
		}
	
		// With no document the caller gets an empty, unfilled tree rather than null.
		if(vTreeDoc==null){
			return vTree;
		}
		vXml = vTreeDoc.asXML();
		
		Reader r = new StringReader(vXml);
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// The StAX parser is told not to resolve external entities while re-reading the filtered
		// XML.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try {
			XMLEventReader reader = factory.createXMLEventReader(r);
			// Fills vTree from the event stream. On XMLStreamException the error is logged and
			// whatever the tree holds at that point is returned.
			XMLToTelbetixTreeNode.completeNoService(vTree, reader);
		} catch (XMLStreamException e) {
			service.logError(e);
		}

		return vTree;
	}
	
	@FunctionDescription("Invio richiesta K10")
	@Function(value = "SND.OUT")
	public TelbetixTable send(FUN fun) {
		TelbetixTable table = new TelbetixTableImpl();
		Map<String, String> mapValues = new HashMap<>();
		
		// The third object code names the target subsection. It is trimmed only for the routing
		// key, so " S01 " routes to "A37-S01.in" while K10Request.subId keeps the spaces.
		String codice3 = fun.getTelbetixObjs(2).getCodice();
		AS400FunParser funParser = new AS400FunParser();
		// Drops the first seven characters of the raw input and the last character of its trimmed
		// form; a 20-character input yields characters 7 to 18. The rest is parsed into key/value
		// pairs for the K10 payload.
		String values = fun.getInput().substring(7, fun.getInput().trim().length()-1);
		HashMap<String, String> map = funParser.getValues(values);
		
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("A37-"+codice3.trim()+".in");
		
		K10Request k10 = new K10Request();
		k10.setSubId(codice3);
		k10.setData(map);

		PayloadObject responsePayload = new PayloadObject(PayloadType.K10, new Gson().toJson(k10));
		gtwMessage.setPayload(responsePayload);
		
		// The reply leads to one of three grids: an error for no reply, an error naming the
		// section for a REF reply, or the values returned by the plugin.
		GtwMessage response = service.request(gtwMessage);
		
		if(response == null) {
			service.logError("Response null");
			mapValues.clear();
			mapValues.put("*ERROR","Response null");
			table = xmlUtils.getSimpleGrid(mapValues);
		}
		
		else if(response != null && response.getMessageType() == MessageType.REF) {
			mapValues.clear();
			// The refusal text from the reply is prefixed with the section code, e.g. "Sezione S01
			// " followed by the message.
			mapValues.put("*ERROR","Sezione "+codice3+" "+response.getMessage());
			table = xmlUtils.getSimpleGrid(mapValues);
			
		} else {
			String mapAs = null;
			mapValues.clear();
			// An empty grid is the default when a non-REF reply has no payload or an empty payload
			// value.
			table = xmlUtils.getSimpleGrid(mapValues);
			if(response != null && response.getPayload() != null) {
				mapAs = response.getPayload().getValue();
				
				if(mapAs != null && mapAs.length() > 0) {
					Type typeOfHashMap = new TypeToken<Map<String, String>>() {}.getType();
					// The payload is read as a flat JSON object of strings, so {"*OK":"done"}
					// becomes a one-entry grid.
					Map<String, String> responseValues = (Map<String, String>) new Gson().fromJson(mapAs, typeOfHashMap);
					table = xmlUtils.getSimpleGrid(responseValues);
				}
			}
		}
		return table;
	}
	
	@FunctionDescription("Section data")
	@Function(value = "SEZ.ATR")
	public TelbetixTable dataSection(FUN fun) {
		
		String codice1 = fun.getTelbetixObjs(0).getCodice();
		String codice2 = fun.getTelbetixObjs(1).getCodice();
		// Only the part of the second code before its first dot counts as the script, so "S01.X"
		// gives "S01", which must equal the trimmed first code.
		String[] splits = codice2.trim().split("\\.");
		String script= splits[0];
		if(codice1.trim().equals(script)){
			// The untrimmed second code is passed as the section to look up.
			GtwMicroserviceConfig config = getPluginConfig(service, codice2);
			Map<String, String> mapConfig = new HashMap<>();

			mapConfig.put("configSez", config.getSez().getId());
			mapConfig.put("configName", config.getSez().getName());
			mapConfig.put("configClass", config.getSez().getPluginClass());
			// configType is fixed at "0" for every section.
			mapConfig.put("configType", "0");
			mapConfig.put("configTOgg", config.getSez().getTOgg());
			mapConfig.put("configOgg", config.getSez().getOgg());
			mapConfig.put("configPgm", config.getSez().getPgm());
			mapConfig.put("configConnectorGroup", config.getSez().getPluginGroup());
			mapConfig.put("configConnectorArtifact", config.getSez().getPluginArtifact());
			mapConfig.put("configConnectorVersion", config.getSez().getPluginVersion());
			mapConfig.put("configPluginExternal", config.getSez().getPluginExternal());
			mapConfig.put("configPluginUrl", config.getSez().getPluginUrl());
			mapConfig.put("configPluginPort", config.getSez().getPluginPort());
	        // The section's property table is passed beside the attribute map for the same grid.
	        return gridConfig.getlistConfig(mapConfig, config.getSez().getConf().getPropertyTable());
		} else { // non appartiene alla sezione richiesta
			Map<String, String> mapConfig = new HashMap<>();
	        // A section that does not belong to the requested script gets a grid built from two
	        // empty maps.
	        return gridConfig.getlistConfig(mapConfig,new HashMap<String, String>());
		}
	}
	
	/*
	 * Ritorna la griglia delle variabili della sottosezione
	 */
	@FunctionDescription("Subsection variables")
	@Function(value="SUB.VAR")
	public TelbetixTable subsectionVariables(FUN fun) {
		
		Map<String, String> mapValues = new HashMap<>();

		// 1) recupero la sotto sezione
		String codice2 = fun.getTelbetixObjs(1).getCodice();
		String codice3 = fun.getTelbetixObjs(2).getCodice();
		// A blank third code means no subsection was chosen, and the error grid is returned
		// instead of a lookup.
		if(!codice3.trim().isEmpty())	{
			GtwMicroserviceConfig config = getPluginConfig(service, codice2.trim());
			// The configuration is read by the trimmed second code, and the subsection is then
			// found by the trimmed third code in its sub table.
			Sub sub = config.getSez().getSubTable().get(codice3.trim());
			return gridVar.getlistSubsez(sub.getConf().getConfTable());
			
		} else {
	        mapValues.put("*ERROR","La funzione ha generato errore");
	        return xmlUtils.getSubGrid(mapValues);
		}
	}
	
	/*
	 * Ritorna la griglia dei messaggi della sottosezione
	 */
	@FunctionDescription("Subsection messages")
	@Function(value="SUB.MSG")
	public TelbetixTable subsectionMessages(FUN fun) {
		
		Map<String, String> mapValues = new HashMap<>();

		// 1) recupero la sotto sezione
		String codice2 = fun.getTelbetixObjs(1).getCodice();
		String codice3 = fun.getTelbetixObjs(2).getCodice();
		if(!codice3.trim().isEmpty())	{
			GtwMicroserviceConfig config = getPluginConfig(service, codice2.trim());
			// Same lookup as SUB.VAR, but the grid is built from the subsection's message
			// configuration rather than its variables.
			Sub sub = config.getSez().getSubTable().get(codice3.trim());
			
			return gridMsg.getXmlSubsezProviderGrid(sub.getMessage().getConfTable());
		} else {
	        mapValues.put("*ERROR","La funzione ha generato errore");
	        return xmlUtils.getSubGrid(mapValues);
		}
	}
	
	/*
	 * Richiesta delle statistiche
	 */
	@FunctionDescription("Statistic history")
	@Function(value="STA.HST")
	public TelbetixTable statisticHistory(FUN fun) {
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		// Statistics are requested from the hub with the FUN payload "STATISTICS"; STA.NOW differs
		// only in asking for "STATISTICS.NOW".
		gtwMessage.setRoutingKey("HUB.in");

		PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, "STATISTICS");
		gtwMessage.setPayload(responsePayload);

		GtwMessage message = service.request(gtwMessage);
		if(message == null || message.getPayload() == null) {
			return responseNullGrid();
		}
		String json = message.getPayload().getValue();
		
		JsonObject jsonObject = null;
		// An empty or missing payload value leaves jsonObject null, and it is still handed to the
		// transformer.
		if(json != null && json.length() > 0) {
			Type typeOfHashMap = new TypeToken<JsonObject>() {}.getType();
			jsonObject = (JsonObject) new Gson().fromJson(json, typeOfHashMap);
		}
		TelbetixTable table = transformer.JsonToTelbetixTable(jsonObject);
		// Attaches the originating FUN to the table built from the hub's JSON.
		table.setFun(fun);
	
		return table;
	}
	
	@FunctionDescription("Statistic now")
	@Function(value="STA.NOW")
	public TelbetixTable statisticNow(FUN fun) {
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("HUB.in");

		PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, "STATISTICS.NOW");
		gtwMessage.setPayload(responsePayload);

		GtwMessage message = service.request(gtwMessage);
		// No reply, or a reply without payload, ends in the shared error grid, which is also
		// logged.
		if(message == null || message.getPayload() == null) {
			return responseNullGrid();
		}
		String json = message.getPayload().getValue();
		
		JsonObject jsonObject = null;
		if(json != null && json.length() > 0) {
			Type typeOfHashMap = new TypeToken<JsonObject>() {}.getType();
			jsonObject = (JsonObject) new Gson().fromJson(json, typeOfHashMap);
		}
		TelbetixTable table = transformer.JsonToTelbetixTable(jsonObject);
		table.setFun(fun);
	
		return table;
	}
	
	/**
	 * The error grid of a hub request that gives no reply or a reply without payload.
	 */
	private TelbetixTable responseNullGrid() {
		// Logs the missing reply before building the one-row *ERROR grid.
		service.logError("Response null");
		Map<String, String> mapValues = new HashMap<>();
		mapValues.put("*ERROR","Response null");
		return xmlUtils.getSimpleGrid(mapValues);
	}
	
	/**
	 * Ritorna la lista degli script delle sezioni caricate
	 * @param mapSez
	 */
	private List<String> getScriptId(Map<String, GtwMicroserviceDef> mapSez){
		List<String> se = new ArrayList<>();

		// An empty service map gives an empty list, so pluginActiveTree then detaches every
		// Oggetto carrying a Codice.
		if(mapSez.isEmpty())
			return se;

		for(Map.Entry<String, GtwMicroserviceDef> sez: mapSez.entrySet()){
			// Removes every "A37-" occurrence from the key and keeps the text before the first
			// dot. Keys "A37-S01.X" and "A37-S01.Y" both give "S01", which is added only once, in
			// first-seen order.
			String temp = sez.getKey().replaceAll("A37-", "");
			String[] splits = temp.trim().split("\\.");
			String script = splits[0];
			if(!se.contains(script)){
				se.add(script);
			}
		}
		return se;		
	}
	
	
	/**
	 * Lettura configurazione
	 * @param section
	 * @return GtwMicroserviceConfig
	 */
	private GtwMicroserviceConfig getPluginConfig(TelbetixAdapterService service, String section) {
		
		// Reads the A37-typed configuration for the given section from the injected config reader.
		return configReader.getConfig(ConfigType.A37, section);
	}
	
}
