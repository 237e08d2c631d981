/*
 * Exposes the JA_00_52 service functions, each taking a FUN request and returning a grid, a tree
 * or, for sendPayload, an object. send and sendPayload parse the FUN input into key/value pairs
 * and put the MSGOUT values and the fourth object's code into a K11Request. They send it as JSON
 * in a GtwMessage on routing key "A38-<third object code>.in" and wait on the injected service. A
 * JSON map-of-maps reply is rendered through a38Response. The section functions load the A38
 * configuration of the section named by the second object and render part of it through the
 * injected grid builders. pluginActiveTree prunes a tree fetched from AS down to the scripts that
 * appear in the A38 service list.
 */
package com.telbetix.gateway.telbetix.adapter.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.models.config.ConfigReaderInterface;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.config.Sez;
import com.telbetix.gateway.models.config.Sub;
import com.telbetix.gateway.models.constructors.K11Request;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.MessageType;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.telbetix.adapter.parser.AS400FunParser;
import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlGridA38Response;
import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlGridA38SubsezVar;
import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlGridConfig;
import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlGridSubsezCnf;
import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlGridSubsezMet;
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.Charsets;
import org.dom4j.Document;
import org.dom4j.Element;

@ServiceDescription("K11 service")
@Service("JA_00_52")
public class TelbetixAdapterFunJA52 {

	@Inject
	private XmlGridConfig gridConfig;

	@Inject
	private XmlGridSubsezMsg gridMsg;

	@Inject
	private XmlGridSubsezMet gridMet;

	@Inject
	private XmlGridSubsezCnf gridCnf;

	@Inject
	private XmlGridA38SubsezVar gridVar;

	@Inject
	public XmlUtils xmlUtils;

	@Inject
	private TelbetixAdapterFunUtils funUtils;

	/**
	 * Renders reply maps for send and sendPayload, as a table through getXml or as CDATA output
	 * through getCdata.
	 */
	@Inject
	XmlGridA38Response a38Response;

	@Inject
	private TelbetixAdapterService service;

	/**
	 * Source of the A38 section configurations read by every section and sub-section function.
	 */
	@Inject
	private ConfigReaderInterface configReader;

	/**
	 * Function l'inizializzazione
	 * 
	 * @param fun
	 * @return TelbetixTable
	 */
	@FunctionDescription("Inizializzazione")
	@Function("FMK.INI")
	public TelbetixTable init(FUN fun) {

		// Reads nothing from fun; the result is always a one-entry grid keyed *OK.
		Map<String, String> mapValues = new HashMap<>();

		// Output
		mapValues.put("*OK", "Inizializzazione interfaccia con i webservices effettuata");

		return xmlUtils.getSimpleGrid(mapValues);
	}

	/**
	 * Function per recuperare il tree degli script attivi
	 * 
	 * @param fun
	 * @return TelbetixTreeNode
	 */
	@FunctionDescription("Tree of active plugin")
	@Function("NTW.TRE")
	public TelbetixTreeNode pluginActiveTree(FUN fun) {
		TelbetixTreeNode tree = new TelbetixTreeNode();
		// Lista degli SE con almeno un MicroServizio attivo
		List<String> mapSE = getScriptId(service.getAxxServiceList("A38.LIST"));
		// Fetches the AS tree as XML text through a fixed FUN string; if it cannot be turned into
		// a Document, the empty tree is returned at once.
		String xml = funUtils
				.getXmlFunFromAS(service,
						"F(TRE;LOA07_SE;LIS.EXP) 1(;GRU;) 2(;;) P(Scp(LOA38_) AuEx(1)  FGr() FSe() FSu()  Sscp(1))",
						null, null);
		// Tolgo da quelli presi dal tree di AS tutti quelli che non hanno MS attivi
		Document vTreeDoc = funUtils.convertStringToDocument(service, xml);
		if (vTreeDoc == null) {
			return tree;
		}
		// Walks a copy of the Oggetto children, so detach(), which removes an element from its
		// parent, does not change the list being iterated.
		ArrayList<Element> vGroupElList = new ArrayList<Element>(vTreeDoc.getRootElement().elements("Oggetto"));
		Iterator<Element> vIterator = vGroupElList.iterator();

		while (vIterator.hasNext()) {
			Element vElement = vIterator.next();

			// A missing Codice attribute reads as "" and is pruned unless "" is in mapSE. Example:
			// service keys A38-ABC.X and A38-ABC.Y give mapSE [ABC], so only the Oggetto with
			// Codice ABC is kept.
			if (!mapSE.contains(vElement.attributeValue("Codice", ""))) {
				vElement.detach();
			}

		}
		// Re-serialises the pruned document so the tree is built from the filtered XML, not the
		// original text.
		xml = vTreeDoc.asXML();
		// Converto l'XML nel tree
		Reader r = new StringReader(xml);
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Turns off external entity support so the StAX reader does not resolve external entities
		// declared in the returned XML.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try {
			XMLEventReader reader = factory.createXMLEventReader(r);
			// A parse failure is only logged, and the tree is returned with whatever it holds at
			// that point.
			XMLToTelbetixTreeNode.completeNoService(tree, reader);
		} catch (XMLStreamException e) {
			service.logError(e);

		}
		return tree;
	}

	/**
	 * Function per l'invio delle richieste K11
	 * 
	 * @param fun
	 * @return TelbetixTable
	 */
	@FunctionDescription("Invio richiesta K11")
	@Function("SND.OUT")
	public TelbetixTable send(FUN fun) {

		TelbetixTable table = new TelbetixTableImpl();
		Map<String, String> mapValues = new HashMap<>();

		AS400FunParser funParser = new AS400FunParser();
		// Only MSGOUT is read from the parsed input; its value is itself parsed the same way to
		// form the request data.
		HashMap<String, String> mapValuesInput = funParser.getValues(fun.getInput());
		// Objects are indexed from zero: index 2 is the third object, used in the routing key, and
		// index 3 the fourth, used as the method; both are trimmed before use.
		String codice3 = fun.getTelbetixObjs(2).getCodice();
		String codice4 = fun.getTelbetixObjs(3).getCodice();

		// Parametri elencati su A38
		String msgout = mapValuesInput.get("MSGOUT");

		K11Request k11Request = new K11Request();
		k11Request.setMethod(codice4.trim());
		k11Request.setData(funParser.getValues(msgout));

		// Creo il messaggio
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		// Example: a third object code "ABC " gives routing key A38-ABC.in.
		gtwMessage.setRoutingKey("A38-" + codice3.trim() + ".in");

		// Payload
		PayloadObject responsePayload = new PayloadObject(PayloadType.K11, new Gson().toJson(k11Request));
		gtwMessage.setPayload(responsePayload);
		// Uses the request overload without the explicit timeout that sendPayload passes.
		GtwMessage response = service.request(gtwMessage);

		// A REF reply puts its getMessage() text into an *ERROR sub-grid, while a null reply gets
		// a fixed *ERROR text; neither reaches the JSON parsing below.
		if (response != null && response.getMessageType() == MessageType.REF) {
			service.logError("Response null");
			mapValues.clear();
			mapValues.put("*ERROR", response.getMessage());
			table = xmlUtils.getSubGrid(mapValues);
		} else if (response == null) {
			service.logError("Response null");
			mapValues.clear();
			mapValues.put("*ERROR", "Response null");
			table = xmlUtils.getSubGrid(mapValues);
		} else {
			String mapAs = null;
			if (response != null && response.getPayload() != null) {
				mapAs = response.getPayload().getValue();

				// The reply payload is JSON for a map of maps. If it is empty or missing, the
				// method returns the empty TelbetixTableImpl created at the start.
				if (mapAs != null && mapAs.length() > 0) {
					Type typeOfHashMap = new TypeToken<Map<String, Map<String, String>>>() {
					}.getType();
					// From Body to Map
					Map<String, Map<String, String>> responseValues;
					responseValues = new Gson().fromJson(mapAs, typeOfHashMap);
					// The outer map's entries, each an inner map of strings, become the table
					// returned to the caller.
					table = a38Response.getXml(responseValues);
				}
			}
		}

		return table;
	}

	/**
	 * Function per l'invio delle richieste K11
	 * 
	 * @param fun
	 * @return XML
	 */
	@FunctionDescription("Invio richiesta K11 with payload")
	@Function("SND.PAY")
	public Object sendPayload(FUN fun) {

		// Reused as the error row in each failure branch below.
		Map<String, String> mapValues = new HashMap<>();

		AS400FunParser funParser = new AS400FunParser();
		HashMap<String, String> mapValuesInput = funParser.getValues(fun.getInput());

		// Parametri elencati su A38
		String msgout = mapValuesInput.get("MSGOUT");
		String payload = mapValuesInput.get("PAYLOAD");
		String md5 = mapValuesInput.get("MD5");
		// DEBUG is true only when its value is "1"; a missing value or any other value gives
		// false.
		boolean debug = mapValuesInput.get("DEBUG") != null ? "1".equalsIgnoreCase(mapValuesInput.get("DEBUG")) : false;
		String decodePayload = "";
		boolean md5OK = false;
		// the listener takes object 6 (its answer key) out of the FUN before forwarding it
		String keyId = fun.getTelbetixObjs(5) == null ? "" : fun.getTelbetixObjs(5).getCodice();

		String codice3 = fun.getTelbetixObjs(2).getCodice();
		String codice4 = fun.getTelbetixObjs(3).getCodice();

		byte[] bytesOfMessage = null;

		try {
			if (payload != null) {
				// PAYLOAD is Base64 text. The decoded bytes feed the MD5 check, and the String
				// built from them uses the platform default charset.
				bytesOfMessage = Base64.decodeBase64(payload.getBytes("UTF-8"));
				decodePayload = new String(bytesOfMessage);

			}

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// An absent or empty MD5 parameter skips verification and counts as a pass.
		if (md5 != null && !md5.isEmpty()) {

			MessageDigest md = null;
			String md5Payload = "";

			try {
				md = MessageDigest.getInstance("MD5");
				md.update(bytesOfMessage);
				byte[] digest = md.digest();
				// printHexBinary gives upper-case hex; the comparison below ignores case, so a
				// lower-case MD5 from the caller still matches.
				md5Payload = DatatypeConverter.printHexBinary(digest);

			} catch (Exception e) {
				service.logError(e);
			}

			// If the digest throws, md5Payload stays "" and cannot equal the non-empty MD5, so the
			// check fails.
			if (md5Payload != null && !md5Payload.equalsIgnoreCase(md5)) {
				service.logDebug("MD5 calcolato: " + md5Payload);
				md5OK = false;
			} else {
				md5OK = true;
			}

		} else {
			md5OK = true;
		}

		// On a failed check an *ERROR sub-grid is returned before any message is built or sent.
		if (!md5OK) {
			service.logError("Verifica MD5 del PAYLOAD fallita");
			mapValues.put("*ERROR", "Verifica MD5 del PAYLOAD fallita");
			return xmlUtils.getSubGrid(mapValues);
		}

		K11Request k11Request = new K11Request();
		k11Request.setMethod(codice4.trim());
		k11Request.setData(funParser.getValues(msgout));
		// The decoded payload is added as a Payload entry beside the MSGOUT values and replaces
		// any MSGOUT key with that name.
		k11Request.getData().put("Payload", decodePayload);

		service.logDebug("PAYLOAD decodificato " + decodePayload);

		// Dump file names include keyId and files are opened without append, so calls with the
		// same key overwrite earlier dumps. An absent sixth object gives names such as
		// encoded_payload_.txt.
		if (debug) {
			File encodedDumpFile = createTempFile(service, "encoded_payload_" + keyId + ".txt", payload);
			File decodedDumpFile = createTempFile(service, "decoded_payload_" + keyId + ".txt", decodePayload);
			service.logDebug(
					"Abilitata modalità *DEBUG sulla chiamata, creati file di dump del PAYLOAD: " + encodedDumpFile.getAbsolutePath());
			service.logDebug("Abilitata modalità *DEBUG sulla chiamata, creati file di dump del PAYLOAD decodificato: "
					+ decodedDumpFile.getAbsolutePath());
		}

		// Creo il messaggio
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("A38-" + codice3.trim() + ".in");

		// Payload
		PayloadObject responsePayload = new PayloadObject(PayloadType.K11, new Gson().toJson(k11Request));
		gtwMessage.setPayload(responsePayload);
		// Passes 300000 (5 * 60 * 1000) as the timeout argument.
		GtwMessage response = service.request(gtwMessage, 5 * 60 * 1000L);
		Map<String, Map<String, String>> responseValues = new HashMap<>();
		// Unlike send, errors here are rendered by getXml as one row keyed "0" holding Status
		// *ERROR and a Value text.
		if (response != null && response.getMessageType() == MessageType.REF) {
			service.logError("Response null");
			responseValues.clear();
			mapValues.clear();
			mapValues.put("Status", "*ERROR");
			mapValues.put("Value", response.getMessage());
			responseValues.put("0", mapValues);
			return a38Response.getXml(responseValues);
		} else if (response == null) {
			service.logError("Response null");
			mapValues.clear();
			responseValues.clear();

			mapValues.put("Status", "*ERROR");
			mapValues.put("Value", "Response null");
			responseValues.put("0", mapValues);

			return a38Response.getXml(responseValues);
		} else {
			String mapAs = null;
			if (response != null && response.getPayload() != null) {
				mapAs = response.getPayload().getValue();

				if (mapAs != null && mapAs.length() > 0) {
					Type typeOfHashMap = new TypeToken<Map<String, Map<String, String>>>() {
					}.getType();
					// From Body to Map
					responseValues = new Gson().fromJson(mapAs, typeOfHashMap);
					// A successful reply is rendered by getCdata rather than getXml, so the result
					// type differs from send's table.
					return a38Response.getCdata(responseValues);
				}
			}
		}
		// Reached when the reply has no payload or an empty one; the caller then receives null.
		return null;
	}

	/**
	 * Function per l'attivazione della sezione
	 * 
	 * @param fun
	 * @return TelbetixTable
	 */
	@FunctionDescription("Section data")
	@Function("SEZ.ATR")
	public TelbetixTable dataSection(FUN fun) {

		// A section is described only when the part of the second code before the first dot equals
		// the first code. Example: codice1 ABC and codice2 ABC.X give script ABC, a match; codice2
		// DEF.X falls through to the empty listing.
		String codice1 = fun.getTelbetixObjs(0).getCodice();
		String codice2 = fun.getTelbetixObjs(1).getCodice();

		String[] splits = codice2.trim().split("\\.");
		String script = splits[0];

		if (codice1.trim().equals(script)) {
			// Looks up the untrimmed codice2, whereas the sub-section functions trim it first.
			GtwMicroserviceConfig config = getPluginConfig(service, codice2);
			Map<String, String> mapConfig = new HashMap<>();
			mapConfig.put("configSez", config.getSez().getId());
			mapConfig.put("configName", config.getSez().getName());
			mapConfig.put("configClass", config.getSez().getPluginClass());
			// configType is fixed to "0"; every other entry is copied from the section definition.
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

			return gridConfig.getlistConfig(mapConfig, config.getSez().getConf().getPropertyTable());

		}
		// Without a match, both maps are empty, so gridConfig renders an empty listing.
		Map<String, String> mapConfig = new HashMap<>();

		return gridConfig.getlistConfig(mapConfig, new HashMap<>());
	}

	/**
	 * Function per l'attivazione della sottosezione delle variabili
	 * 
	 * @param fun
	 * @return TelbetixTable
	 */
	@FunctionDescription("Subsection variables")
	@Function("SUB.VAR")
	public TelbetixTable subsectionVariables(FUN fun) {

		Map<String, String> mapValues = new HashMap<>();
		String codice2 = fun.getTelbetixObjs(1).getCodice();
		String codice3 = fun.getTelbetixObjs(2).getCodice();

		// A blank third code returns a generic *ERROR grid. Otherwise the second code names the
		// section and the third names the key in its sub-section table.
		if (!codice3.trim().isEmpty()) {

			GtwMicroserviceConfig config = getPluginConfig(service, codice2.trim());
			Sub sub = config.getSez().getSubTable().get(codice3.trim());

			return gridVar.getlistSubsez(sub.getConf().getConfTable());
		}
		mapValues.put("*ERROR", "La funzione ha generato errore");
		return xmlUtils.getSubGrid(mapValues);
	}

	/**
	 * Function per l'attivazione della sottosezione dei messaggi
	 * 
	 * @param fun
	 * @return TelbetixTable
	 */
	@FunctionDescription("Subsection messages")
	@Function("SUB.MSG")
	public TelbetixTable subsectionMessages(FUN fun) {
		Map<String, String> mapValues = new HashMap<>();

		String codice2 = fun.getTelbetixObjs(1).getCodice();
		String codice3 = fun.getTelbetixObjs(2).getCodice();

		// Same section and sub-section lookup as subsectionVariables, rendering the sub-section's
		// message table instead.
		if (!codice3.trim().isEmpty()) {

			GtwMicroserviceConfig config = getPluginConfig(service, codice2.trim());
			Sub sub = config.getSez().getSubTable().get(codice3.trim());

			return gridMsg.getXmlSubsezProviderGrid(sub.getMessage().getConfTable());
		}
		mapValues.put("*ERROR", "La funzione ha generato errore");
		return xmlUtils.getSubGrid(mapValues);
	}

	/**
	 * Function per l'attivazione della sottosezione di configurazione
	 * 
	 * @param fun
	 * @return TelbetixTable
	 */
	@FunctionDescription("Section configuration")
	@Function("SEZ.CNF")
	public TelbetixTable configurationSection(FUN fun) {

		Map<String, String> mapValues = new HashMap<>();
		String codice2 = fun.getTelbetixObjs(1).getCodice();
		String codice3 = fun.getTelbetixObjs(2).getCodice();

		// The third code only has to be non-blank; the section's own conf is rendered, whichever
		// sub-section was named.
		if (!codice3.trim().isEmpty()) {
			GtwMicroserviceConfig config = getPluginConfig(service, codice2.trim());
			Sez sez = config.getSez();

			return gridCnf.getlistSubsez(sez.getConf());
		}
		mapValues.put("*ERROR", "La funzione ha generato errore");
		return xmlUtils.getSubGrid(mapValues);
	}

	/**
	 * Function per l'attivazione della sottosezione del metodo
	 * 
	 * @param fun
	 * @return TelbetixTable
	 */
	@FunctionDescription("Subsection method")
	@Function("SUB.MET")
	public TelbetixTable subsectionMethod(FUN fun) {
		Map<String, String> mapValues = new HashMap<>();

		String codice2 = fun.getTelbetixObjs(1).getCodice();
		String codice3 = fun.getTelbetixObjs(2).getCodice();

		// Same lookup as the other sub-section functions, rendering the sub-section's method
		// table.
		if (!codice3.trim().isEmpty()) {
			GtwMicroserviceConfig config = getPluginConfig(service, codice2.trim());
			Sub sub = config.getSez().getSubTable().get(codice3.trim());

			return gridMet.getListSubsezMet(sub.getMethod().getMetTable());
		}
		mapValues.put("*ERROR", "La funzione ha generato errore");
		return xmlUtils.getSubGrid(mapValues);
	}

	/*******************************************************************
	 ************************* PRIVATE METHOD **************************
	 *******************************************************************/
	/**
	 * Recupero la lista degli script
	 * 
	 * @param mapSez
	 * @return
	 */
	private List<String> getScriptId(Map<String, GtwMicroserviceDef> mapSez) {

		// Collects distinct script ids from the map keys in iteration order; an empty map gives an
		// empty list.
		List<String> se = new ArrayList<String>();

		if (mapSez.isEmpty()) {
			return se;
		}

		for (Map.Entry<String, GtwMicroserviceDef> sez : mapSez.entrySet()) {
			// Removes every "A38-" occurrence, then keeps the text before the first dot:
			// A38-ABC.DEF yields ABC, and a later A38-ABC.GHI adds nothing new.
			String temp = sez.getKey().replaceAll("A38-", "");
			String[] splits = temp.trim().split("\\.");
			String script = splits[0];
			if (!se.contains(script)) {
				se.add(script);
			}
		}

		return se;
	}

	/**
	 * Recupero la configurazione in base alla sezione
	 * 
	 * @param service
	 * @param section
	 * @return
	 */
	private GtwMicroserviceConfig getPluginConfig(TelbetixAdapterService service, String section) {
		return configReader.getConfig(ConfigType.A38, section);
	}

	/**
	 * Function che crea un file temporaneo
	 * 
	 * @param service
	 * @param fileName
	 * @param data
	 * @return
	 */
	private File createTempFile(TelbetixAdapterService service, String fileName, String data) {
		// mkdir creates only the last directory level, and the base path is joined to the file
		// name by plain concatenation.
		File tempBaseDir = new File(ConfigHelper.CONFIG_PAYLOADBASEPATH);
		if (!tempBaseDir.exists()) {
			tempBaseDir.mkdir();
		}
		File tempFile = new File(ConfigHelper.CONFIG_PAYLOADBASEPATH + fileName);
		try {
			// Compares the canonical parent of a dummy child of the base path with that of the
			// target file. A name that resolves elsewhere, for example one containing ../, makes
			// them differ and nothing is written.
			File targetDir = new File(ConfigHelper.CONFIG_PAYLOADBASEPATH + "_").getCanonicalFile().getParentFile();
			File tempParent = tempFile.getCanonicalFile().getParentFile();
			if (targetDir == null || !targetDir.equals(tempParent)) {
				service.logError("Nome file non valido: " + fileName);
				return tempFile;
			}
			OutputStream vOut = new FileOutputStream(tempFile, false);
			Writer vWriter = null;

			try {
				// Writes the data as UTF-8 and truncates any existing file because append is
				// false.
				vWriter = new BufferedWriter(new OutputStreamWriter(vOut, Charsets.UTF_8));
				vWriter.write(data);
				vWriter.flush();
			} finally {

				if (vWriter != null) {
					vWriter.close();
				}
			}
		} catch (Exception e) {
			// I/O errors are only logged; the File is returned whether or not it was written.
			service.logError(e);
		}
		return tempFile;
	}

}
